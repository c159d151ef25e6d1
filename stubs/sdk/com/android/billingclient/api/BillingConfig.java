/*
 * Stand-in for Play Billing (com.android.billingclient.api, API of billing 7.1.1): the Play Store
 * billing service is absent here. See BillingClient.
 */
package com.android.billingclient.api;

/** The store account's billing settings: its country. */
public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
