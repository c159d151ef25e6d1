package com.zf3.billing.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;
import com.zf3.core.ZLog;

import com.android.billingclient.api.BillingConfigResponseListener;

/**
 * Forwards the store country code to the manager.
 */
class StoreLocaleListener implements BillingConfigResponseListener {
    final GoogleIapManager owner;

    StoreLocaleListener(GoogleIapManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBillingConfigResponse(BillingResult responseCode, BillingConfig response) {
        // A null config counts as failure even when the code is OK.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && response != null) {
            owner.threadManager.runOnGameThread(() -> {
                owner.onStoreLocaleDetected(response.getCountryCode());
            });
        } else {
            ZLog.error(GoogleIapManager.TAG, GoogleIapManager.formatErrorResult(responseCode));
            // Retried with the manager's shared backoff until a config arrives.
            owner.scheduleRetry(() -> {
                owner.detectStoreLocale();
            });
        }
    }
}
