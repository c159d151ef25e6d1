/*
 * Receives the billing-config reply requested by detectStoreLocale. On an OK result with a config
 * it passes the country code to native on the game thread; otherwise it logs the error text and
 * asks for the locale again.
 */
package com.zf3.billing.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;
import com.zf3.core.ZLog;

import com.android.billingclient.api.BillingConfigResponseListener;

class StoreLocaleListener implements BillingConfigResponseListener {
    final GoogleIapManager owner;

    StoreLocaleListener(GoogleIapManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
            owner.threadManager.runOnGameThread(() -> {
                owner.onStoreLocaleDetected(billingConfig.getCountryCode());
            });
        } else {
            ZLog.error(GoogleIapManager.TAG, GoogleIapManager.formatErrorResult(billingResult));
            // Uses the owner's shared back-off delay, the same one every other retry uses.
            owner.scheduleRetry(() -> {
                owner.detectStoreLocale();
            });
        }
    }
}
