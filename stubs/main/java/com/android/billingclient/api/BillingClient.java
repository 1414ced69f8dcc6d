package com.android.billingclient.api;

import android.content.Context;

/**
 * Stand-in for Play Billing's BillingClient, which isn't served here: only the members that
 * StoreInfo calls. No Play Store is here either, so setup answers BILLING_UNAVAILABLE until a
 * test's own call to setStore gives one.
 */
public class BillingClient {
  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private BillingResponseCode() {}
  }

  private static String storeCountryCode;
  private static int configResponseCode = BillingResponseCode.OK;

  /** For tests only: a store in countryCode (null: no store) whose config query answers configResponseCode. */
  public static void setStore(String countryCode, int configResponseCode) {
    storeCountryCode = countryCode;
    BillingClient.configResponseCode = configResponseCode;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  /**
   * Answers at once on the caller's thread, where Play Billing answers asynchronously; it never
   * reports a disconnect.
   */
  public void startConnection(BillingClientStateListener listener) {
    int responseCode = storeCountryCode == null ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK;
    listener.onBillingSetupFinished(new BillingResult(responseCode));
  }

  public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
    int responseCode = storeCountryCode == null ? BillingResponseCode.BILLING_UNAVAILABLE : configResponseCode;
    BillingConfig config = responseCode == BillingResponseCode.OK ? new BillingConfig(storeCountryCode) : null;
    listener.onBillingConfigResponse(new BillingResult(responseCode), config);
  }

  public static final class Builder {
    public Builder enablePendingPurchases() {
      return this;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      return this;
    }

    public BillingClient build() {
      return new BillingClient();
    }
  }
}
