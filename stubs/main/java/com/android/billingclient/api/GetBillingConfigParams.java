package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient). */
public final class GetBillingConfigParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public GetBillingConfigParams build() {
      return new GetBillingConfigParams();
    }
  }
}
