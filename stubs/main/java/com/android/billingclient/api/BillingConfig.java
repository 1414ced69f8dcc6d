package com.android.billingclient.api;

/** Part of the Play Billing stand-in (see BillingClient). */
public final class BillingConfig {
  private final String countryCode;

  BillingConfig(String countryCode) {
    this.countryCode = countryCode;
  }

  public String getCountryCode() {
    return countryCode;
  }
}
