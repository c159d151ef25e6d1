/*
 * Stand-in for Play Billing (com.android.billingclient.api, API of billing 7.1.1): the Play Store
 * billing service is absent here. See BillingClient.
 */
package com.android.billingclient.api;

/** A product's details as the store lists them: its id and its type. */
public final class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " (" + type + ")";
    }
}
