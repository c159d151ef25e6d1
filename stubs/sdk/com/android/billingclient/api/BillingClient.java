/*
 * Stand-in for Play Billing (com.android.billingclient.api, API of billing 7.1.1), whose work the
 * Play Store's billing service does; these machines have none. It answers unpaid, on the main
 * looper as the real client does: it connects; it lists details for every requested product id of
 * the requested type; a purchase flow ends with USER_CANCELED and no payment; the account owns
 * only the purchases a test has put in `owned`; acknowledge and consume act on owned purchases and
 * answer ITEM_NOT_OWNED otherwise; the store's country is the default locale's.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * The account's purchases by product type ("inapp", "subs"). Nothing in the stand-in adds one;
     * only a test puts purchases here.
     */
    static final Map<String, List<Purchase>> owned = new HashMap<>();
    /** Set to false by a test to take the store away: connections then fail. */
    static boolean storeAvailable = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        mainHandler.post(() -> {
            // endConnection came first: nothing is reported.
            if (connectionState != ConnectionState.CONNECTING) {
                return;
            }
            connectionState = storeAvailable ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            listener.onBillingSetupFinished(result(storeAvailable
                    ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        return readyResult();
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return readyResult();
        }
        // The purchase screen is left without paying.
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> {
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : isReady() ? params.getSkusList() : new ArrayList<String>()) {
                details.add(new SkuDetails(sku, params.getType()));
            }
            listener.onSkuDetailsResponse(readyResult(), details);
        });
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        mainHandler.post(() -> listener.onQueryPurchasesResponse(readyResult(), ownedPurchases(productType)));
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> {
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (Purchase purchase : ownedPurchases(productType)) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
            }
            listener.onPurchaseHistoryResponse(readyResult(), records);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(settle(params.getPurchaseToken(), false)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        mainHandler.post(() -> listener.onConsumeResponse(settle(params.getPurchaseToken(), true), params.getPurchaseToken()));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        mainHandler.post(() -> listener.onBillingConfigResponse(readyResult(),
                isReady() ? new BillingConfig(Locale.getDefault().getCountry()) : null));
    }

    private List<Purchase> ownedPurchases(String productType) {
        List<Purchase> purchases = owned.get(productType);
        return isReady() && purchases != null ? new ArrayList<>(purchases) : new ArrayList<>();
    }

    /** Consumes (removes) or acknowledges the owned purchase holding the token. */
    private BillingResult settle(String purchaseToken, boolean consume) {
        if (!isReady()) {
            return readyResult();
        }
        for (List<Purchase> purchases : owned.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                if (purchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                    try {
                        if (consume) {
                            purchases.remove(i);
                        } else {
                            purchases.set(i, purchases.get(i).acknowledged());
                        }
                    } catch (JSONException e) {
                        return result(BillingResponseCode.ERROR);
                    }
                    return result(BillingResponseCode.OK);
                }
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED);
    }

    private BillingResult readyResult() {
        return result(isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener purchasesListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(purchasesListener);
        }
    }
}
