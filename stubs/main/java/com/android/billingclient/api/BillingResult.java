package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient). */
public final class BillingResult {
  private final int responseCode;

  BillingResult(int responseCode) {
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
