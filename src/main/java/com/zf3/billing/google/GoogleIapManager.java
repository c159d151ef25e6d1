/*
 * Connects to the Play Billing client, loads product details, runs the purchase, acknowledge and
 * consume flows, and reports each outcome to native methods, most of them posted to the game
 * thread. A purchase goes from purchase through ensureNotOwned and queryPurchaseForSku to
 * launchPurchaseFlow. The store's answer comes back in onPurchasesUpdated, then processPurchases,
 * then handlePurchaseSucceeded or handleRestoredPurchase. A non-consumable that is not yet
 * acknowledged is acknowledged first and then queried again before it is reported. Product,
 * history and owned-purchase batches keep one result per type in a map, where a null value means a
 * reply is still awaited. Shared state is guarded by synchronized methods, and every retry shares
 * retryDelayMs and the main-looper handler.
 */
package com.zf3.billing.google;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import services.ServiceLocator;

import threading.ThreadManager;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Builds its own BillingClient with itself as both the connection listener and the purchases
 * listener, so setup, disconnect and purchase updates all arrive in this object.
 */
public class GoogleIapManager implements BillingClientStateListener, PurchasesUpdatedListener {
    static final String TAG = "Billing";

    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";

    /**
     * Every retry and the periodic product refresh are posted to this main-looper handler. Because
     * it is static, the removeCallbacksAndMessages(null) in cleanup clears everything posted to
     * it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Looked up once when the object is built and may be null, which is why init and
     * ensureConnected check it before doing anything.
     */
    final ThreadManager threadManager = ServiceLocator.getInstance().getService(ThreadManager.class);

    /**
     * Built lazily in ensureConnected, and replaced by a new client whenever the current one is
     * found CLOSED or DISCONNECTED.
     */
    private BillingClient billingClient = null;

    /**
     * Holds one entry per product type ("inapp", "subs") for the batch in flight. A null value
     * means that reply is still awaited, and an empty map means no request is in progress.
     */
    private final Map<String, BillingResult> productsResponses = new HashMap<>();
    /**
     * Refilled on every requestProductsData call. Only SKUs listed here skip acknowledgement when
     * a purchase is handled.
     */
    private final Set<String> consumableSkus = new HashSet<>();
    /**
     * Keyed by SKU. launchPurchaseFlow and queryPurchaseForSku need an entry here, so purchases
     * and lookups fail until product details have loaded.
     */
    private final Map<String, SkuDetails> skuDetailsCache = new HashMap<>();
    /**
     * Rebuilt on each requestProductsData call with that call's arrays. It is used both for the
     * retry after a failure and for the four-hourly refresh after a success.
     */
    private Runnable productsRetryTask = null;

    /**
     * Kept in insertion order so that onPurchasesUpdated can blame the oldest launched SKU when a
     * failed result names no SKU.
     */
    private final Set<String> pendingSkus = new LinkedHashSet<>();
    /**
     * Set when the billing flow is launched, so the resume that follows the store's purchase
     * screen does not start a second purchases query on top of onPurchasesUpdated.
     */
    private boolean skipNextResume = false;

    /**
     * Holds the tokens with an acknowledge request in flight. A second request for the same token
     * is dropped until onAcknowledgeResult removes it.
     */
    private final Set<String> acknowledgingTokens = new HashSet<>();
    /**
     * Holds the tokens with a consume request in flight. A second request for the same token is
     * dropped until onConsumeResult removes it.
     */
    private final Set<String> consumingTokens = new HashSet<>();

    private final Map<String, BillingResult> restoreResponses = new HashMap<>();
    /**
     * Kept as a single instance so that removeCallbacks in scheduleRetry replaces an earlier post
     * of this task instead of stacking another one.
     */
    private final Runnable retryRestoreTask = this::restorePurchases;

    private final Map<String, BillingResult> purchaseResponses = new HashMap<>();
    /**
     * Kept as a single instance for the same reason: a repeated scheduleRetry replaces the earlier
     * queued query rather than adding another.
     */
    private final Runnable retryQueryTask = this::queryPurchases;

    private final Runnable retryConnectTask = () -> ensureConnected();

    /**
     * Back-off delay for scheduleRetry. It starts at 1 s, doubles with each scheduled retry up to
     * 15 minutes, and success paths set it back to 1 s.
     */
    private long retryDelayMs = 1_000;

    /**
     * Set only by cleanup. After that, ensureConnected returns false and scheduleRetry posts
     * nothing, so teardown cannot be undone by a late callback.
     */
    private boolean disposed = false;

    /**
     * Sends one cancel callback per list entry on the game thread, so a SKU listed twice is
     * reported twice.
     */
    private void notifyPurchasesCanceled(List<String> canceledSkus) {
        threadManager.runOnGameThread(() -> {
            for (String sku : canceledSkus) {
                onPurchaseCanceled(sku);
            }
        });
    }

    /**
     * Reports one failure per unit, meaning every SKU times the quantity. For example, a purchase
     * with 2 SKUs and quantity 3 produces 6 onPurchaseFailed calls.
     */
    private void notifyPurchaseFailedForAll(@NonNull Purchase purchase, @NonNull String errorDescription) {
        threadManager.runOnGameThread(() -> {
            for (String sku : purchase.getSkus()) {
                for (int i = 0; i < purchase.getQuantity(); i++) {
                    onPurchaseFailed(sku, errorDescription);
                }
            }
        });
    }

    private void failPurchase(@NonNull String sku, @NonNull String errorDescription) {
        threadManager.runOnGameThread(() -> onPurchaseFailed(sku, errorDescription));
    }

    private void failPurchases(List<String> failedSkus, @NonNull String errorDescription) {
        threadManager.runOnGameThread(() -> {
            for (String sku : failedSkus) {
                onPurchaseFailed(sku, errorDescription);
            }
        });
    }

    /**
     * Passed to queryPurchaseForSku, which hands it null when no owned purchase of the SKU's type
     * contains that SKU.
     */
    private interface PurchaseCallback {
        void onPurchase(Purchase purchase);
    }

    /**
     * Passed to queryPurchaseForSku and called instead of PurchaseCallback when the lookup cannot
     * be made or the store answers with an error.
     */
    private interface ErrorCallback {
        void onError(String errorDescription);
    }

    /**
     * Starts the store purchase screen for a SKU that has cached details and a live connection. An
     * OK result only means the screen was shown; the real outcome arrives later in
     * onPurchasesUpdated, which removes the SKU from pendingSkus.
     */
    private synchronized void launchPurchaseFlow(@NonNull String sku) {
        // A second call for a SKU already in flight is dropped with no callback, because the first
        // flow will still report its outcome.
        if (pendingSkus.contains(sku)) {
            ZLog.warning(TAG, sku + ": already purchasing");
            return;
        }

        SkuDetails skuDetails = skuDetailsCache.get(sku);
        if (skuDetails == null) {
            String failReason = sku + ": not available";
            ZLog.error(TAG, failReason);
            failPurchase(sku, failReason);
            return;
        }

        // ensureConnected returns false while a connection is still starting, so a purchase made
        // then fails at once instead of waiting.
        if (!ensureConnected()) {
            failPurchase(sku, "Connection to store failed.");
            return;
        }

        // The SKU is recorded before the flow is posted, so that even a result that arrives
        // quickly can be matched to it in onPurchasesUpdated.
        pendingSkus.add(sku);
        skipNextResume = true;
        // Posted to the UI thread because the flow needs the current Activity.
        threadManager.runOnUIThread(() -> {
            Activity currentActivity = ServiceLocator.getInstance().getActivity();

            BillingResult billingResult;
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            try {
                billingResult = billingClient.launchBillingFlow(currentActivity, purchaseParams);
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to launchBillingFlow().");
                billingResult = createErrorResult("Failed to launchBillingFlow().");
            }

            // Only a launch failure is handled here. The SKU leaves pendingSkus so it can be
            // bought again, and native receives onPurchaseFailed.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                ZLog.error(TAG, "purchase failed:\n\tsku:" + sku + describeResponseCode(billingResult));
                pendingSkus.remove(sku);
                failPurchase(sku, formatErrorResult(billingResult));
            }
        });
    }

    /**
     * Handles a purchase found already owned. If it contains a consumable or is already
     * acknowledged, it is reported as restored once per SKU per unit. Otherwise it is acknowledged
     * first, and acknowledgeSucceeded then re-queries it and reports it through
     * handlePurchaseSucceeded rather than as restored.
     */
    private void handleRestoredPurchase(@NonNull Purchase purchase) {
        // Consumables are not acknowledged here; they are left for native code to call consume on.
        if (containsConsumable(purchase) || purchase.isAcknowledged()) {
            threadManager.runOnGameThread(() -> {
                String purchaseData = buildPurchaseData(purchase);
                for (String sku : purchase.getSkus()) {
                    for (int i = 0; i < purchase.getQuantity(); i++) {
                        onPurchaseRestored(sku, purchase.getOrderId(), purchaseData);
                    }
                }
            });
        } else {
            acknowledgePurchase(purchase);
        }
        resetRetryDelay();
    }

    /**
     * Reports a new purchase once per SKU per unit with its order id and purchase data. An
     * unacknowledged non-consumable is acknowledged first, and acknowledgeSucceeded calls this
     * method again with the re-queried purchase.
     */
    private void handlePurchaseSucceeded(@NonNull Purchase purchase) {
        if (containsConsumable(purchase) || purchase.isAcknowledged()) {
            threadManager.runOnGameThread(() -> {
                String purchaseData = buildPurchaseData(purchase);
                for (String sku : purchase.getSkus()) {
                    for (int i = 0; i < purchase.getQuantity(); i++) {
                        onPurchaseSucceeded(sku, purchase.getOrderId(), purchaseData);
                    }
                }
            });
        } else {
            acknowledgePurchase(purchase);
        }
        resetRetryDelay();
    }

    /**
     * Finds the owned purchase for one SKU. The SKU's cached details supply its type, all owned
     * purchases of that type are queried, and the first purchase whose SKU list contains the SKU
     * is handed to purchaseCallback, or null if none does. Missing details, a failed connection, a
     * thrown exception or a non-OK reply go to errorCallback instead.
     */
    private void queryPurchaseForSku(
            @NonNull String sku,
            @NonNull PurchaseCallback purchaseCallback,
            @NonNull ErrorCallback errorCallback
    ) {
        SkuDetails skuDetails = skuDetailsCache.get(sku);
        if (skuDetails == null) {
            String failReason = sku + ": not available";
            ZLog.error(TAG, failReason);
            errorCallback.onError(failReason);
            return;
        }

        if (!ensureConnected()) {
            errorCallback.onError("Connection to store failed.");
            return;
        }

        try {
            billingClient.queryPurchasesAsync(
                    skuDetails.getType(),
                    (billingResult, purchases) -> {
                        boolean responseOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                        logResult(responseOk,
                                "onQueryPurchasesResponse: "
                                        + sku
                                        + describeResponseCode(billingResult)
                                        + "\n\t"
                                        + skuDetails.getType()
                                        + ": "
                                        + purchases.size()
                        );

                        if (!responseOk) {
                            errorCallback.onError(formatErrorResult(billingResult));
                        } else {
                            Purchase requestedPurchase = null;
                            // Only the first matching purchase is used; any later purchase that
                            // also contains the SKU is ignored.
                            for (Purchase purchase : purchases) {
                                if (purchase.getSkus().contains(sku)) {
                                    requestedPurchase = purchase;
                                    break;
                                }
                            }
                            purchaseCallback.onPurchase(requestedPurchase);
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            String failReason = "Failed to queryPurchasesAsync(" + sku + ").";
            ZLog.error(TAG, failReason);
            errorCallback.onError(failReason);
        }
    }

    /**
     * Called on success paths so that the next failure starts its back-off from 1 s again.
     */
    private synchronized void resetRetryDelay() {
        retryDelayMs = 1_000;
    }

    /**
     * Posts a task after the current delay and then doubles the delay, capped at 900,000 ms. From
     * 1 s the waits run 1, 2, 4 … 512 s, and after that stay at 900 s. removeCallbacks only drops
     * an earlier post of the same Runnable instance.
     */
    final synchronized void scheduleRetry(@NonNull Runnable retryTask) {
        if (disposed) {
            return;
        }

        ZLog.info(TAG, "Will retry in " + retryDelayMs / 1000 + " seconds.");

        // Removes an earlier queued copy of the same instance first, so repeated failures leave
        // one pending run of a field task rather than several.
        mainHandler.removeCallbacks(retryTask);
        mainHandler.postDelayed(retryTask, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60_000);
    }

    /**
     * Builds log text only, giving the numeric state followed by its constant name, or a null
     * marker when no client exists yet.
     */
    private static String describeConnectionState(BillingClient billingClient) {
        if (billingClient == null) {
            return "\n\tconnection state:" + null;
        }

        String state = "\n\tconnection state: [" + billingClient.getConnectionState() + "] ";

        switch (billingClient.getConnectionState()) {
            default:
                state += "UNKNOWN";
                break;
            case BillingClient.ConnectionState.CLOSED:
                state += "CLOSED";
                break;
            case BillingClient.ConnectionState.CONNECTED:
                state += "CONNECTED";
                break;
            case BillingClient.ConnectionState.CONNECTING:
                state += "CONNECTING";
                break;
            case BillingClient.ConnectionState.DISCONNECTED:
                state += "DISCONNECTED";
                break;
        }

        return state;
    }

    /**
     * Package-visible so StoreLocaleListener can log with it. It produces "Error" followed by the
     * tab-indented response code line and, when present, the debug message; this is the text
     * native error callbacks receive.
     */
    static String formatErrorResult(BillingResult billingResult) {
        return "Error"
                + describeResponseCode(billingResult);
    }

    /**
     * Log and error text showing the numeric response code in brackets, the constant's name, or
     * UNKNOWN for codes not listed, plus the store's debug message when it is non-empty.
     */
    private static String describeResponseCode(BillingResult billingResult) {
        String description = "\n\tresponse code: [" + billingResult.getResponseCode() + "] ";

        switch (billingResult.getResponseCode()) {
            default:
                description += "UNKNOWN";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                description += "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                description += "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                description += "ERROR";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                description += "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                description += "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                description += "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                description += "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                description += "NETWORK_ERROR";
                break;
            case BillingClient.BillingResponseCode.OK:
                description += "OK";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                description += "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                description += "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                description += "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                description += "USER_CANCELED";
                break;
        }

        if (!billingResult.getDebugMessage().isEmpty()) {
            description += "\n\tmessage: " + billingResult.getDebugMessage();
        }

        return description;
    }

    /**
     * Acknowledges one purchase, with the guards in this order. A purchase that is not PURCHASED
     * fails and is retried. An already acknowledged one is treated as a success, which re-queries
     * it. A token already in flight is dropped silently. No connection means failure. The token is
     * recorded before the async call and cleared in onAcknowledgeResult, which the exception path
     * also calls at once.
     */
    private synchronized void acknowledgePurchase(@NonNull Purchase purchase) {
        ZLog.info(TAG, "acknowledge: " + purchase.getSkus().toString());

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            String failReason = purchase.getSkus().toString()
                    + ": purchase not confirmed";
            ZLog.error(TAG, failReason);
            acknowledgeFailed(purchase, failReason);
            return;
        }

        // Treated as a success rather than an error, so the purchase still reaches native through
        // the re-query in acknowledgeSucceeded.
        if (purchase.isAcknowledged()) {
            ZLog.warning(TAG, "already acknowledged: " + purchase.getPurchaseToken());
            acknowledgeSucceeded(purchase);
            return;
        }

        if (acknowledgingTokens.contains(purchase.getPurchaseToken())) {
            ZLog.warning(TAG, "already acknowledging: " + purchase.getPurchaseToken());
            return;
        }

        if (!ensureConnected()) {
            acknowledgeFailed(purchase, "Connection to store failed.");
            return;
        }

        acknowledgingTokens.add(purchase.getPurchaseToken());

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        try {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                onAcknowledgeResult(purchase, billingResult);
            });
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to acknowledgePurchase().");
            onAcknowledgeResult(purchase, createErrorResult("Failed to acknowledgePurchase()."));
        }
    }

    /**
     * Reports the acknowledge failure and also a purchase failure for each SKU and unit, then
     * schedules the same acknowledge again. The retry uses this captured Purchase object, not a
     * fresh query.
     */
    private void acknowledgeFailed(@NonNull Purchase purchase, @NonNull String errorDescription) {
        threadManager.runOnGameThread(() -> {
            for (String sku : purchase.getSkus()) {
                for (int i = 0; i < purchase.getQuantity(); i++) {
                    onAcknowledgeFailed(sku, errorDescription);
                }
            }
        });
        notifyPurchaseFailedForAll(purchase, errorDescription);
        scheduleRetry(() -> acknowledgePurchase(purchase));
    }

    /**
     * Used when the SKU lookup itself failed. It sends single callbacks per SKU, and its retry
     * goes through acknowledge(sku), which queries the purchase again.
     */
    private void acknowledgeSkuFailed(@NonNull String sku, @NonNull String errorDescription) {
        threadManager.runOnGameThread(() -> onAcknowledgeFailed(sku, errorDescription));
        failPurchase(sku, errorDescription);
        scheduleRetry(() -> acknowledge(sku));
    }

    /**
     * Reports the acknowledgement for each SKU and unit, then re-queries the purchase by its first
     * SKU. The fresh copy reports isAcknowledged, so handlePurchaseSucceeded takes its reporting
     * branch instead of acknowledging again.
     */
    private void acknowledgeSucceeded(@NonNull Purchase purchase) {
        threadManager.runOnGameThread(() -> {
            for (String sku : purchase.getSkus()) {
                for (int i = 0; i < purchase.getQuantity(); i++) {
                    onAcknowledgeSucceeded(sku);
                }
            }
        });

        // Only the first SKU is looked up; queryPurchaseForSku returns the first owned purchase
        // that contains it.
        queryPurchaseForSku(
                purchase.getSkus().iterator().next(),
                updatedPurchase -> {
                    if (updatedPurchase == null) {
                        String errorDescription = "purchase not found: " + purchase.getSkus().toString();
                        ZLog.error(TAG, errorDescription);
                        notifyPurchaseFailedForAll(purchase, errorDescription);
                    } else {
                        handlePurchaseSucceeded(updatedPurchase);
                    }
                },
                errorDescription -> {
                    notifyPurchaseFailedForAll(purchase, errorDescription);
                }
        );

        resetRetryDelay();
    }

    /**
     * Packs the data native needs in order to check the purchase: the signature as given, and the
     * original JSON as UTF-8 then Base64. NO_WRAP keeps the encoding on one line inside the quoted
     * value. If reading the JSON throws, an empty byte array is encoded instead.
     */
    @NonNull
    private String buildPurchaseData(@NonNull Purchase purchase) {
        byte[] data;
        try {
            data = purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            data = new byte[0];
        }
        String encodedData = Base64.encodeToString(data, Base64.NO_WRAP);
        return "{"
                + "\"signature\" : \"" + purchase.getSignature() + "\", "
                + "\"purchase-info\" : \"" + encodedData + "\""
                + "}";
    }

    /**
     * Returns true only when the client is ready or connected. While it is connecting, or just
     * after startConnection, it returns false, and the outcome arrives in onBillingSetupFinished.
     * Callers do not wait: they fail or skip, and rely on that callback or on scheduled retries.
     */
    private synchronized boolean ensureConnected() {
        ZLog.info(TAG, "checkConnection:" + describeConnectionState(billingClient));

        if (disposed) {
            ZLog.error(TAG, "Billing client was finalised.");
            return false;
        }

        if (threadManager == null) {
            ZLog.error(TAG, "Thread manager is absent.");
            return false;
        }

        // A new client is built instead of reusing one that is absent, closed or disconnected, and
        // that new client then falls through to startConnection below.
        if (billingClient == null
                || billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED
                || billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            Context context = ServiceLocator.getInstance().getContext();
            if (context == null) {
                ZLog.error(TAG, "Context is absent.");
                return false;
            }

            try {
                billingClient = BillingClient.newBuilder(context)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to BillingClient.build().");
                // A build failure is sent through the setup callback, so native is told setup
                // failed and a connect retry is scheduled.
                onBillingSetupFinished(createErrorResult("Failed to BillingClient.build()."));
                return false;
            }
        }

        if (billingClient.isReady()) {
            ZLog.info(TAG, "Billing client is ready.");
            return true;
        } else if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            ZLog.warning(TAG, "Billing client connected but not ready.");
            return true;
        } else if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
            ZLog.info(TAG, "Billing client already connecting.");
            return false;
        } else {
            ZLog.info(TAG, "Connecting.");
            try {
                billingClient.startConnection(this);
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to startConnection().");
                onBillingSetupFinished(createErrorResult("Failed to startConnection()."));
            }
            return false;
        }
    }

    /**
     * Runs the given action only when no owned purchase of the SKU is in a final state. A lookup
     * error fails the purchase, and an unspecified state lets the action go ahead.
     */
    private void ensureNotOwned(@NonNull String sku, @NonNull Runnable ownCheckPassedRunnable) {
        queryPurchaseForSku(
                sku,
                purchase -> {
                    if (purchase != null) {
                        switch (purchase.getPurchaseState()) {
                            case Purchase.PurchaseState.PURCHASED:
                                ZLog.warning(TAG, sku + ": already purchased");
                                // The SKU is already bought, so it is processed as a new success
                                // (handleAsRestored false) and no store flow is launched.
                                processPurchases(Collections.singletonList(purchase), false);
                                return;
                            case Purchase.PurchaseState.PENDING:
                                ZLog.warning(TAG, sku + ": pending user action");
                                // A pending purchase cannot complete here, so each of its units is
                                // reported as failed and no new flow is started.
                                notifyPurchaseFailedForAll(purchase, "purchase is pending user action");
                                return;
                            default:
                                ZLog.warning(TAG, sku + ": state is unspecified");
                                break;
                        }
                    }

                    ownCheckPassedRunnable.run();
                },
                errorDescription -> {
                    failPurchase(sku, errorDescription);
                }
        );
    }

    /**
     * Reports one consume failure per SKU per unit, then retries with the same captured Purchase.
     * Unlike acknowledge failures, no purchase failure is reported.
     */
    private void consumeFailed(@NonNull Purchase purchase, @NonNull String errorDescription) {
        threadManager.runOnGameThread(() -> {
            for (String sku : purchase.getSkus()) {
                for (int i = 0; i < purchase.getQuantity(); i++) {
                    onConsumeFailed(sku, errorDescription);
                }
            }
        });
        scheduleRetry(() -> consume(purchase));
    }

    /**
     * Used when the purchase lookup failed. Its retry goes through consume(sku), which queries the
     * purchase again before consuming.
     */
    private void consumeSkuFailed(@NonNull String sku, @NonNull String errorDescription) {
        threadManager.runOnGameThread(() -> onConsumeFailed(sku, errorDescription));
        scheduleRetry(() -> consume(sku));
    }

    private void consumeSucceeded(@NonNull Purchase purchase) {
        threadManager.runOnGameThread(() -> {
            for (String sku : purchase.getSkus()) {
                for (int i = 0; i < purchase.getQuantity(); i++) {
                    onConsumeSucceeded(sku);
                }
            }
        });
        resetRetryDelay();
    }

    /**
     * Called after setup succeeds. The reply is handled by StoreLocaleListener, which passes the
     * country code to onStoreLocaleDetected on the game thread or schedules this call again.
     */
    final void detectStoreLocale() {
        billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), new StoreLocaleListener(this));
    }

    final native void onStoreLocaleDetected(@NonNull String locale);

    /**
     * Turns a thrown exception into an ERROR result, so it follows the same logging, failure and
     * retry path as an error from the store.
     */
    private BillingResult createErrorResult(@NonNull String errorMessage) {
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage(errorMessage)
                .build();
    }

    /**
     * Handles one product type's details reply. On success each detail is cached and passed to
     * native directly on the calling thread, not through the game thread. The store's own result
     * is then recorded, so an OK code with a null list still counts as OK in
     * checkProductsComplete.
     */
    private synchronized void onSkuDetailsResult(
            @NonNull String type,
            BillingResult billingResult,
            List<SkuDetails> skuDetailsList
    ) {
        boolean responseOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null;
        logResult(responseOk,
                "onSkuDetailsResponse: "
                        + type
                        + describeResponseCode(billingResult)
                        + "\n\t"
                        + type
                        + ": "
                        + (skuDetailsList != null ? skuDetailsList.size() : null)
        );

        if (responseOk) {
            for (SkuDetails skuDetails : skuDetailsList) {
                ZLog.info(TAG, skuDetails.toString());
                skuDetailsCache.put(skuDetails.getSku(), skuDetails);
                onSkuDetailsReceived(skuDetails);
            }
        }

        productsResponses.put(type, billingResult);
        checkProductsComplete();
    }

    /**
     * Acts only once every requested type has replied. Any non-OK result clears the batch, reports
     * failure with that result's text and schedules productsRetryTask. Otherwise it reports
     * success, resets the back-off and queues a refresh in 4 × 60 × 60,000 = 14,400,000 ms.
     */
    private synchronized void checkProductsComplete() {
        if (productsResponses.containsValue(null)) {
            return;
        }

        for (BillingResult billingResult : productsResponses.values()) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // The map is cleared before the retry is queued, because requestProductsData
                // refuses to start while the map is non-empty.
                productsResponses.clear();
                threadManager.runOnGameThread(() -> onRequestProductsFailed(formatErrorResult(billingResult)));
                scheduleRetry(productsRetryTask);
                return;
            }
        }

        productsResponses.clear();
        threadManager.runOnGameThread(this::onRequestProductsSucceeded);
        resetRetryDelay();
        if (productsRetryTask != null) {
            mainHandler.removeCallbacks(productsRetryTask);
            mainHandler.postDelayed(productsRetryTask, 4 * 60 * 60_000);
        }
    }

    /**
     * Handles one type's owned-purchases reply. It passes the purchases through
     * onPurchasesUpdated, then records the unmodified result so that checkPurchasesComplete judges
     * the query by the store's real code.
     */
    private synchronized void onPurchasesQueried(
            @NonNull String type,
            BillingResult billingResult,
            List<Purchase> purchases
    ) {
        boolean responseOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null;
        logResult(responseOk,
                "onQueryPurchasesResponse: "
                        + type
                        + describeResponseCode(billingResult)
                        + "\n\t"
                        + type
                        + ": "
                        + (purchases != null ? purchases.size() : null)
        );

        // Owned purchases found by a query are passed on as already owned, so they are handled as restored.
        BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        resultBuilder
                .setResponseCode(billingResult.getResponseCode())
                .setDebugMessage(billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            resultBuilder.setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        }

        onPurchasesUpdated(resultBuilder.build(), purchases);
        purchaseResponses.put(type, billingResult);
        checkPurchasesComplete();
    }

    /**
     * Same completion check as for products. A failure is reported as a restore failure and
     * retryQueryTask is scheduled. Success reports the restore as finished without resetting the
     * back-off.
     */
    private synchronized void checkPurchasesComplete() {
        if (purchaseResponses.containsValue(null)) {
            return;
        }

        for (BillingResult billingResult : purchaseResponses.values()) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                purchaseResponses.clear();
                threadManager.runOnGameThread(() -> onRestorePurchasesFailed(formatErrorResult(billingResult)));
                scheduleRetry(retryQueryTask);
                return;
            }
        }

        purchaseResponses.clear();
        threadManager.runOnGameThread(this::onRestorePurchasesSucceeded);
    }

    /**
     * History records are only counted for the log and never processed. Completing the history
     * batch leads to queryPurchases, which is what actually reports owned items.
     */
    private synchronized void onPurchaseHistoryQueried(
            @NonNull String type,
            BillingResult billingResult,
            List<PurchaseHistoryRecord> purchaseHistory
    ) {
        logResult(
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistory != null,
                "onRestorePurchasesResponse: "
                        + type
                        + describeResponseCode(billingResult)
                        + "\n\t"
                        + type
                        + ": "
                        + (purchaseHistory != null ? purchaseHistory.size() : null)
        );

        restoreResponses.put(type, billingResult);
        checkRestoreComplete();
    }

    /**
     * A restore is two stages. Once every history reply is OK, queryPurchases runs, and its own
     * completion check sends the final restore success or failure to native.
     */
    private synchronized void checkRestoreComplete() {
        if (restoreResponses.containsValue(null)) {
            return;
        }

        for (BillingResult billingResult : restoreResponses.values()) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                restoreResponses.clear();
                threadManager.runOnGameThread(() -> onRestorePurchasesFailed(formatErrorResult(billingResult)));
                scheduleRetry(retryRestoreTask);
                return;
            }
        }

        restoreResponses.clear();
        queryPurchases();
    }

    /**
     * Returns true when a SKU is consumable and no non-consumable follows a consumable. For [c1,
     * p1] (c1 consumable, p1 not) the check reaches p1 with the flag set, logs an error and
     * returns false. All-consumable lists give true, and all-non-consumable lists give false.
     */
    private boolean containsConsumable(@NonNull Purchase purchase) {
        boolean containsConsumable = false;
        for (String sku : purchase.getSkus()) {
            if (consumableSkus.contains(sku)) {
                containsConsumable = true;
            } else if (containsConsumable) {
                ZLog.error(TAG, "Purchase cannot contain a mixture of consumable"
                        + "and non-consumable items: " + purchase.getSkus().toString());
                return false;
            }
        }
        return containsConsumable;
    }

    private boolean hasValidSignature(@NonNull Purchase purchase) {
        return SignatureVerifier.verify(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Asks the client directly, so it needs a built client. The answer decides whether "subs"
     * entries join a batch.
     */
    private boolean isSubscriptionSupported() {
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    private static void logResult(boolean success, String message) {
        if (success) {
            ZLog.info(TAG, message);
        } else {
            ZLog.error(TAG, message);
        }
    }

    /**
     * Reached from the client and also directly from ensureConnected when building or starting
     * fails. Success resets the back-off, starts a restore and asks for the store locale. Failure
     * queues a reconnect through ensureConnected.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        boolean responseOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        logResult(responseOk,
                "onBillingSetupFinished:"
                        + describeResponseCode(billingResult)
                        + describeConnectionState(billingClient)
        );

        threadManager.runOnGameThread(() -> onSetupFinished(responseOk));

        if (responseOk) {
            resetRetryDelay();
            restorePurchases();
            detectStoreLocale();
        } else {
            scheduleRetry(retryConnectTask);
        }
    }

    /**
     * Tells native that billing is no longer set up and queues a reconnect. ensureConnected then
     * rebuilds the client or restarts its connection.
     */
    @Override
    public void onBillingServiceDisconnected() {
        ZLog.warning(TAG, "onBillingServiceDisconnected:" + describeConnectionState(billingClient));

        threadManager.runOnGameThread(() -> onSetupFinished(false));
        scheduleRetry(retryConnectTask);
    }

    /**
     * Handles both live store updates and replies forwarded from onPurchasesQueried. An OK or
     * ITEM_ALREADY_OWNED result with a list goes to processPurchases, and only ITEM_ALREADY_OWNED
     * marks the purchases as restored. Every other result is blamed on SKUs and reported as owned,
     * canceled or failed.
     */
    @Override
    public synchronized void onPurchasesUpdated(
            @NonNull BillingResult billingResult,
            @Nullable List<Purchase> purchases
    ) {
        boolean responseOk = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                && purchases != null;
        StringBuilder message = new StringBuilder(
                "onPurchasesUpdated:"
                        + describeResponseCode(billingResult)
                        + "\n\tpurchases count: "
                        + (purchases != null ? purchases.size() : null)
        );
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                message.append("\n\tskus: [");
                message.append(purchase.getSkus().size());
                message.append("] ");
                message.append(purchase.getSkus().toString());
            }
        }
        logResult(responseOk, message.toString());

        if (responseOk) {
            ZLog.info(TAG, "onPurchasesUpdated: purchase initiated successfully");
            processPurchases(purchases,
                    billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
            return;
        }

        // Collects the SKUs named by the failing result's purchases, if it carried any.
        List<String> affectedSkus = new ArrayList<>();

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                affectedSkus.addAll(purchase.getSkus());
            }
        }

        // With no SKUs in the result, exactly one pending SKU can be blamed without doubt. With
        // zero or several, a warning is logged, and of several the oldest is still blamed.
        if (affectedSkus.isEmpty() && pendingSkus.size() != 1) {
            ZLog.warning(TAG, "onPurchasesUpdated: ambiguous purchase result");
        }

        if (affectedSkus.isEmpty() && !pendingSkus.isEmpty()) {
            affectedSkus.add(pendingSkus.iterator().next());
        }

        // Blamed SKUs leave the pending set, so a new purchase of them is accepted.
        pendingSkus.removeAll(affectedSkus);

        // The store says the item is owned but gave no usable list, so each SKU is looked up. If
        // an owned purchase is found, ensureNotOwned processes it as a success; otherwise the SKU
        // fails.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            ZLog.error(TAG, "onPurchasesUpdated: item already owned " + affectedSkus.toString());
            for (String sku : affectedSkus) {
                ensureNotOwned(sku, () -> {
                    failPurchase(sku, sku + ": owned purchase was not found");
                });
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            ZLog.info(TAG, "onPurchasesUpdated: user canceled purchase " + affectedSkus.toString());
            notifyPurchasesCanceled(affectedSkus);
        } else {
            ZLog.error(TAG, "onPurchasesUpdated: purchase failed " + affectedSkus.toString());
            failPurchases(affectedSkus, formatErrorResult(billingResult));
        }
    }

    /**
     * Routes each purchase by its state. PURCHASED purchases leave pendingSkus, need a valid
     * signature, and are then handled as restored or new. PENDING purchases cancel any flow still
     * waiting on their SKUs. Other states are only logged.
     */
    private synchronized void processPurchases(
            @NonNull List<Purchase> purchases,
            boolean handleAsRestored
    ) {
        for (Purchase purchase : purchases) {
            ZLog.info(TAG, purchase.toString());

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    // Cleared before the signature check, so even a rejected purchase frees its
                    // SKU for another attempt.
                    pendingSkus.removeAll(purchase.getSkus());

                    if (!hasValidSignature(purchase)) {
                        ZLog.error(TAG, "processPurchases: invalid signature " + purchase.getSkus().toString());
                        notifyPurchaseFailedForAll(purchase, "invalid signature");
                    } else if (handleAsRestored) {
                        handleRestoredPurchase(purchase);
                    } else {
                        handlePurchaseSucceeded(purchase);
                    }
                    break;
                case Purchase.PurchaseState.PENDING:
                    ZLog.info(TAG, "processPurchases: pending "
                            + purchase.getSkus().toString());

                    // Each SKU is canceled at most once: after the first removal the contains
                    // check fails for the remaining units. For a quantity of 3 there is one
                    // cancel. A pending purchase found by a query, with no flow waiting on it,
                    // produces no callback.
                    List<String> canceledSkus = new ArrayList<>();
                    for (String sku : purchase.getSkus()) {
                        for (int i = 0; i < purchase.getQuantity(); i++) {
                            if (pendingSkus.contains(sku)) {
                                pendingSkus.remove(sku);
                                canceledSkus.add(sku);
                            }
                        }
                    }
                    notifyPurchasesCanceled(canceledSkus);
                    break;
                default:
                    ZLog.info(TAG, "processPurchases: not purchased "
                            + purchase.getSkus().toString());
                    break;
            }
        }
    }

    /**
     * Clears the in-flight token before dispatching the result, so that a retry queued by
     * acknowledgeFailed can send the request again.
     */
    private synchronized void onAcknowledgeResult(
            @NonNull Purchase purchase,
            BillingResult billingResult
    ) {
        boolean responseOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        logResult(responseOk,
                "onAcknowledgePurchaseResponse:"
                        + describeResponseCode(billingResult)
                        + "\n\ttoken: " + purchase.getPurchaseToken()
                        + "\n\tskus: " + purchase.getSkus().toString()
        );

        acknowledgingTokens.remove(purchase.getPurchaseToken());

        if (responseOk) {
            acknowledgeSucceeded(purchase);
        } else {
            acknowledgeFailed(purchase, formatErrorResult(billingResult));
        }
    }

    /**
     * A mismatch between the requested and returned token is only logged. The requested token is
     * the one cleared, so the same purchase can be consumed again after a failure.
     */
    private synchronized void onConsumeResult(
            @NonNull Purchase purchase,
            BillingResult billingResult,
            String token
    ) {
        boolean responseOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        logResult(responseOk,
                "onConsumeResponse:"
                        + describeResponseCode(billingResult)
                        + "\n\ttoken: " + purchase.getPurchaseToken()
                        + "\n\tskus: " + purchase.getSkus().toString()
        );

        if (!purchase.getPurchaseToken().equals(token)) {
            ZLog.warningWithoutTag("Inconsistent consume purchase token:"
                    + "\n\trequested:" +
                    purchase.getPurchaseToken() +
                    "\n\tresponded:" +
                    token);
        }

        consumingTokens.remove(purchase.getPurchaseToken());

        if (responseOk) {
            consumeSucceeded(purchase);
        } else {
            consumeFailed(purchase, formatErrorResult(billingResult));
        }
    }

    /**
     * Registers for activity events, then starts connecting; the result reaches native later
     * through onSetupFinished. If the thread manager is missing, native is told at once on the
     * calling thread and nothing is registered.
     */
    public void init() {
        ZLog.info(TAG, "init");
        if (threadManager == null) {
            ZLog.error(TAG, "Failed to initialise billing:"
                    + " thread manager is absent.");
            onSetupFinished(false);
            return;
        }

        ServiceLocator.getInstance().getEventBus().register(this);
        ensureConnected();
    }

    /**
     * Sets disposed first so that callbacks arriving during or after endConnection cannot
     * reconnect or queue retries. It then unregisters from events and drops every task on the
     * shared handler.
     */
    public void cleanup() {
        ZLog.info(TAG, "cleanup: disconnecting");
        disposed = true;
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to endConnection().");
        }
        ServiceLocator.getInstance().getEventBus().unregister(this);
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onActivityDestroy(@NonNull GameActivityOnDestroyCalled event) {
        ZLog.info(TAG, "onActivityDestroy");
        cleanup();
    }

    /**
     * On each resume except the one right after a purchase flow, the back-off is reset and owned
     * purchases are queried again.
     */
    @Subscribe
    public void onActivityResume(@NonNull GameActivityOnResumeCalled event) {
        ZLog.info(TAG, "onActivityResume: "
                + (skipNextResume ? "skip" : "query purchases"));
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            resetRetryDelay();
            queryPurchases();
        }
    }

    /**
     * Replaces the product catalogue. A call is refused while a batch is in flight. Otherwise the
     * retry task is rebuilt, the consumable set and details cache are cleared, and one details
     * query is sent per type that has SKUs. Subscriptions are skipped, with a log line, when the
     * client does not support them.
     */
    public synchronized void requestProductsData(
            @NonNull String[] consumables,
            @NonNull String[] permanent,
            @NonNull String[] subscriptions
    ) {
        ZLog.info(TAG, "requestProductsData:"
                + "\n\tinapp: " + (consumables.length + permanent.length)
                + "\n\tsubs: " + subscriptions.length);

        if (!productsResponses.isEmpty()) {
            ZLog.warning(TAG, "requestProductsData: already in progress");
            return;
        }

        if (productsRetryTask != null) {
            mainHandler.removeCallbacks(productsRetryTask);
        }

        productsRetryTask = () -> {
            requestProductsData(consumables, permanent, subscriptions);
        };

        consumableSkus.clear();
        consumableSkus.addAll(Arrays.asList(consumables));

        skuDetailsCache.clear();

        // Every expected entry is added before any query is sent. If the in-app reply arrived
        // first, or threw synchronously, before the subs entry existed, the batch would look
        // complete after one reply.
        if (consumables.length > 0 || permanent.length > 0) {
            productsResponses.put(INAPP, null);
        }

        boolean subscriptionsSupported = isSubscriptionSupported();
        if (subscriptions.length > 0 && subscriptionsSupported) {
            productsResponses.put(SUBS, null);
        }

        // With nothing to ask for, success is reported at once and no refresh task is queued.
        if (productsResponses.isEmpty()) {
            ZLog.info(TAG, "No products requested.");
            threadManager.runOnGameThread(() -> {
                onRequestProductsSucceeded();
            });
            return;
        }

        // The map is cleared so the retry just scheduled can start a new batch.
        if (!ensureConnected()) {
            productsResponses.clear();
            threadManager.runOnGameThread(() -> {
                onRequestProductsFailed("Connection to store failed.");
            });
            scheduleRetry(productsRetryTask);
            return;
        }

        if (consumables.length > 0 || permanent.length > 0) {
            List<String> skusList = new ArrayList<>();
            skusList.addAll(Arrays.asList(consumables));
            skusList.addAll(Arrays.asList(permanent));
            try {
                SkuDetailsParams.Builder inappQueryParams = SkuDetailsParams.newBuilder()
                        .setSkusList(skusList)
                        .setType(INAPP);
                billingClient.querySkuDetailsAsync(inappQueryParams.build(), (billingResult, skuDetailsList) -> {
                    onSkuDetailsResult(INAPP, billingResult, skuDetailsList);
                });
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to querySkuDetailsAsync(" + INAPP + ").");
                onSkuDetailsResult(INAPP, createErrorResult("Failed to querySkuDetailsAsync(" + INAPP + ")."), null);
            }
        }

        if (subscriptions.length > 0) {
            if (subscriptionsSupported) {
                try {
                    SkuDetailsParams.Builder subsQueryParams = SkuDetailsParams.newBuilder()
                            .setSkusList(Arrays.asList(subscriptions))
                            .setType(SUBS);
                    billingClient.querySkuDetailsAsync(subsQueryParams.build(), (billingResult, skuDetailsList) -> {
                        onSkuDetailsResult(SUBS, billingResult, skuDetailsList);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.error(TAG, "Failed to querySkuDetailsAsync(" + SUBS + ").");
                    onSkuDetailsResult(SUBS, createErrorResult("Failed to querySkuDetailsAsync(" + SUBS + ")."), null);
                }
            } else {
                ZLog.warning(TAG, BillingClient.FeatureType.SUBSCRIPTIONS + " not supported:"
                        + describeResponseCode(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)));
            }
        }
    }

    /**
     * Starts a restore, beginning with purchase-history queries. Unlike the product request, a
     * connection failure queues no retry here, because the connection that ensureConnected starts
     * calls this again from onBillingSetupFinished when it succeeds.
     */
    public synchronized void restorePurchases() {
        ZLog.info(TAG, "restorePurchases:");

        if (!restoreResponses.isEmpty()) {
            ZLog.warning(TAG, "restorePurchases: is in progress");
            return;
        }

        if (!ensureConnected()) {
            threadManager.runOnGameThread(() -> {
                onRestorePurchasesFailed("Connection to store failed.");
            });
            return;
        }

        // The in-app entry is added before the subs entry and before either query, so
        // checkRestoreComplete cannot finish after the first reply alone.
        restoreResponses.put(INAPP, null);

        boolean subscriptionsSupported = isSubscriptionSupported();
        if (subscriptionsSupported) {
            restoreResponses.put(SUBS, null);
        }

        try {
            billingClient.queryPurchaseHistoryAsync(INAPP, (billingResult, purchaseHistory) -> {
                onPurchaseHistoryQueried(INAPP, billingResult, purchaseHistory);
            });
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to queryPurchaseHistoryAsync(" + INAPP + ").");
            onPurchaseHistoryQueried(INAPP, createErrorResult("Failed to queryPurchaseHistoryAsync(" + INAPP + ")."), null);
        }

        if (subscriptionsSupported) {
            try {
                billingClient.queryPurchaseHistoryAsync(SUBS, (billingResult, purchaseHistory) -> {
                    onPurchaseHistoryQueried(SUBS, billingResult, purchaseHistory);
                });
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to queryPurchaseHistoryAsync(" + SUBS + ").");
                onPurchaseHistoryQueried(SUBS, createErrorResult("Failed to queryPurchaseHistoryAsync(" + SUBS + ")."), null);
            }
        }
    }

    /**
     * Resets the back-off, then launches the flow only when the SKU has no purchase that is
     * already owned or pending.
     */
    public void purchase(@NonNull String sku) {
        ZLog.info(TAG, "purchase: " + sku);

        resetRetryDelay();

        ensureNotOwned(sku, () -> {
            launchPurchaseFlow(sku);
        });
    }

    /**
     * Queries owned purchases for each supported type and feeds them through onPurchasesQueried as
     * already owned. It is reached from resume, from a finished history restore and from
     * retryQueryTask, and a call made while a query is in progress is dropped.
     */
    public synchronized void queryPurchases() {
        ZLog.info(TAG, "queryPurchases:");

        if (!purchaseResponses.isEmpty()) {
            ZLog.warning(TAG, "queryPurchases: is in progress");
            return;
        }

        if (!ensureConnected()) {
            threadManager.runOnGameThread(() -> {
                onRestorePurchasesFailed("Connection to store failed.");
            });
            return;
        }

        purchaseResponses.put(INAPP, null);

        boolean subscriptionsSupported = isSubscriptionSupported();
        if (subscriptionsSupported) {
            purchaseResponses.put(SUBS, null);
        }

        try {
            billingClient.queryPurchasesAsync(INAPP, (billingResult, purchases) -> {
                onPurchasesQueried(INAPP, billingResult, purchases);
            });
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to queryPurchasesAsync(" + INAPP + ").");
            onPurchasesQueried(INAPP, createErrorResult("Failed to queryPurchasesAsync(" + INAPP + ")."), null);
        }

        if (subscriptionsSupported) {
            try {
                billingClient.queryPurchasesAsync(SUBS, (billingResult, purchases) -> {
                    onPurchasesQueried(SUBS, billingResult, purchases);
                });
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to queryPurchasesAsync(" + SUBS + ").");
                onPurchasesQueried(SUBS, createErrorResult("Failed to queryPurchasesAsync(" + SUBS + ")."), null);
            }
        }
    }

    /**
     * Consumes one purchase. A purchase that is not PURCHASED, or a failed connection, reports a
     * failure and retries. A token already in flight is dropped. The token is cleared in
     * onConsumeResult, which the exception path calls at once with the requested token.
     */
    public synchronized void consume(@NonNull Purchase purchase) {
        ZLog.info(TAG, "consume: " + purchase.getSkus().toString());

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            String failReason = purchase.getSkus().toString()
                    + ": purchase not confirmed";
            ZLog.error(TAG, failReason);
            consumeFailed(purchase, failReason);
            return;
        }

        if (consumingTokens.contains(purchase.getPurchaseToken())) {
            ZLog.warning(TAG, "already consuming: " + purchase.getPurchaseToken());
            return;
        }

        if (!ensureConnected()) {
            consumeFailed(purchase, "Connection to store failed.");
            return;
        }

        consumingTokens.add(purchase.getPurchaseToken());

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        try {
            billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                onConsumeResult(purchase, billingResult, outToken);
            });
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to consumeAsync().");
            onConsumeResult(purchase, createErrorResult("Failed to consumeAsync()."), purchase.getPurchaseToken());
        }
    }

    /**
     * Finds the owned purchase for the SKU and consumes it. A SKU not marked consumable only gets
     * a warning and is still consumed. A missing purchase or failed lookup reports a consume
     * failure and retries through this method.
     */
    public synchronized void consume(@NonNull String sku) {
        ZLog.info(TAG, "consume: " + sku);

        if (!consumableSkus.contains(sku)) {
            ZLog.warning(TAG, sku + ": attempt to consume non-consumable purchase");
        }

        queryPurchaseForSku(
                sku,
                purchase -> {
                    if (purchase == null) {
                        String errorDescription = "consume: " + sku + ": purchase not found";
                        ZLog.error(TAG, errorDescription);
                        consumeSkuFailed(sku, errorDescription);
                        return;
                    }

                    consume(purchase);
                },
                errorDescription -> {
                    consumeSkuFailed(sku, errorDescription);
                }
        );
    }

    /**
     * Finds the owned purchase for the SKU and acknowledges it. A consumable SKU only gets a
     * warning. A missing purchase or failed lookup reports an acknowledge failure and a purchase
     * failure, then retries through this method.
     */
    public synchronized void acknowledge(@NonNull String sku) {
        ZLog.info(TAG, "acknowledge: " + sku);

        if (consumableSkus.contains(sku)) {
            ZLog.warning(TAG, sku + ": acknowledging consumable inapp");
        }

        queryPurchaseForSku(
                sku,
                purchase -> {
                    if (purchase == null) {
                        String errorDescription = "acknowledge: " + sku + ": purchase not found";
                        ZLog.error(TAG, errorDescription);
                        acknowledgeSkuFailed(sku, errorDescription);
                        return;
                    }

                    acknowledgePurchase(purchase);
                },
                errorDescription -> {
                    acknowledgeSkuFailed(sku, errorDescription);
                }
        );
    }

    /**
     * Native callbacks. The Java side invokes them through runOnGameThread, except the direct
     * onSetupFinished in init() and onSkuDetailsReceived in onSkuDetailsResult.
     */
    private native void onConsumeSucceeded(@NonNull String sku);

    private native void onConsumeFailed(@NonNull String sku, @NonNull String error);

    private native void onAcknowledgeSucceeded(@NonNull String sku);

    private native void onAcknowledgeFailed(@NonNull String sku, @NonNull String error);

    private native void onRequestProductsSucceeded();

    private native void onRequestProductsFailed(@NonNull String error);

    private native void onSetupFinished(boolean status);

    private native void onSkuDetailsReceived(@NonNull SkuDetails details);

    private native void onRestorePurchasesSucceeded();

    private native void onRestorePurchasesFailed(@NonNull String error);

    private native void onPurchaseSucceeded(@NonNull String sku, @Nullable String orderId, @NonNull String data);

    private native void onPurchaseRestored(@NonNull String sku, @Nullable String orderId, @NonNull String data);

    private native void onPurchaseCanceled(@NonNull String sku);

    private native void onPurchaseFailed(@NonNull String sku, @NonNull String error);
}
