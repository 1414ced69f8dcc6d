package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient). */
public interface BillingConfigResponseListener {
  void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
