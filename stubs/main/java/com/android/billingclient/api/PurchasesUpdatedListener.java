package com.android.billingclient.api;

import java.util.List;

/** Part of the Play Billing stand-in (see BillingClient); purchases aren't modelled. */
public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, List<?> purchases);
}
