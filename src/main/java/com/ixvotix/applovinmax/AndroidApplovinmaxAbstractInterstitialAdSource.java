/*
 * Turns AppLovin MAX interstitial listener callbacks into calls on the
 * AndroidAbstractInterstitialAdSource base. Each callback logs through ZLog and then calls the
 * matching base method (onLoaded, onError, onWasClosed and others). The ...Native declarations
 * override hooks in that base with native implementations. Request-start and creative-id events
 * are only logged.
 */
package com.ixvotix.applovinmax;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;

public abstract class AndroidApplovinmaxAbstractInterstitialAdSource
        extends AndroidAbstractInterstitialAdSource<MaxAd, MaxReward>
        implements MaxRewardedAdListener, MaxAdRevenueListener,
        MaxAdRequestListener, MaxAdExpirationListener, MaxAdReviewListener
{
    /**
     * TAG is protected and not final, so a subclass can reassign it to change the tag on every
     * message logged here.
     */
    protected String TAG = "AndroidApplovinmaxAbstractInterstitialAdSource";

    @Override
    protected native void onErrorNative(String message, MaxAd ad);

    @Override
    protected native void onLoadFailedNative(String message);

    @Override
    protected native void onLoadedNative(MaxAd ad);

    @Override
    protected native void onRevenueReceivedNative(MaxAd ad);

    @Override
    protected native void onRewardedNative(MaxReward reward, MaxAd ad);

    @Override
    protected native void onWasClosedNative(boolean rewarded, MaxAd ad);

    @Override
    protected native void onWasPressedNative(MaxAd ad);

    @Override
    protected native void onWillBeShownNative(MaxAd ad);

    @Override
    public void onAdClicked(MaxAd ad) {
        ZLog.verbose(TAG, "Interstitial ad has been clicked.");
        onWasPressed(ad);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        ZLog.error(TAG, "Interstitial display has encountered an error. " +
                "[" + ad.getNetworkName() + "]");
        ZLog.error(TAG, "[" + error.getCode() + "] " + error.getMessage());
        String mediatedMessage = error.getMediatedNetworkErrorMessage();
        if (mediatedMessage != null && !mediatedMessage.isEmpty()) {
            ZLog.error(TAG, "[" + error.getMediatedNetworkErrorCode() + "] " +
                    error.getMediatedNetworkErrorMessage());
        }
        onError(error.getMessage(), ad);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        ZLog.verbose(TAG, "Interstitial has been shown successfully. " +
                "[" + ad.getNetworkName() + ", " + ad.getCreativeId() + "]");
        onWillBeShown(ad);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        ZLog.verbose(TAG, "Interstitial has been closed.");
        // Closing is always reported as a completed view.
        onWasClosed(true, ad);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        ZLog.error(TAG, "Interstitial is no longer available. " +
                "[" + adUnitId + "]");
        ZLog.error(TAG, "[" + error.getCode() + "] " + error.getMessage());
        onLoadFailed("Applovinmax interstitial is no longer available.");
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        ZLog.verbose(TAG, "Interstitial is now ready to be shown on the screen. " +
                "[" + ad.getNetworkName() + ", $" + ad.getRevenue() + "]");
        onLoaded(ad);
    }

    @Override
    public void onAdRequestStarted(String adUnitId) {
        ZLog.verbose(TAG, "Started interstitial ad request. [" + adUnitId + "]");
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        ZLog.verbose(TAG, "Interstitial revenue received. [" + ad.getRevenue() + "]");
        onRevenueReceived(ad);
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        ZLog.verbose(TAG, "Generated creative id for interstitial ad. [" + creativeId + "]");
    }

    @Override
    public void onExpiredAdReloaded(MaxAd oldAd, MaxAd newAd) {
        ZLog.verbose(TAG, "Interstitial ad was reloaded. " +
                "[$" + oldAd.getRevenue() + "] -> [$" + newAd.getRevenue() + "]");
        onLoaded(newAd);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        ZLog.verbose(TAG, "Received a reward for watched video. " +
                "[" + reward.getLabel() + " : " + reward.getAmount() + "]");
        onRewarded(reward, ad);
    }
}
