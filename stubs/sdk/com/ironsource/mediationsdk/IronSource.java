/*
 * Stand-in for IronSource LevelPlay (com.ironsource.mediationsdk.IronSource, API of mediation-sdk
 * 8.10.0), the ad network these machines cannot reach. It is an ad network with fill: after init a
 * rewarded video is available, loadInterstitial makes an interstitial ready, a show opens, shows
 * and closes the ad (a rewarded video also rewards) and uses it up, and a show with nothing ready
 * fails. Listener calls come on the main thread, in that order. It keeps the user id, consent,
 * segment and listeners as given and logs each setting, init, lifecycle, load and show call under
 * the tag "IronSource".
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.SegmentListener;

import java.util.Arrays;

/**
 * Ads come without any network, and every listener call is posted to the main looper. A show takes
 * the stored AdInfo and clears it, so each init or load yields at most one show.
 */
public class IronSource
{
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private static final String TAG = "IronSource";

    private static LogListener logListener;
    private static SegmentListener segmentListener;
    private static LevelPlayInterstitialListener interstitialListener;
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static String userId;
    private static boolean consent;
    private static IronSourceSegment segment;
    private static boolean initialized;
    private static AdInfo interstitial;
    private static AdInfo rewardedVideo;

    public static void setLogListener(LogListener listener)
    {
        logListener = listener;
    }

    public static void setSegmentListener(SegmentListener listener)
    {
        segmentListener = listener;
    }

    public static void setAdaptersDebug(boolean enabled)
    {
        log("setAdaptersDebug " + enabled);
    }

    public static void setConsent(boolean consent)
    {
        IronSource.consent = consent;
        log("setConsent " + consent);
    }

    public static void setUserId(String userId)
    {
        IronSource.userId = userId;
        log("setUserId " + userId);
    }

    public static void setSegment(IronSourceSegment segment)
    {
        IronSource.segment = segment;
        log("setSegment " + segment);
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener)
    {
        interstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener)
    {
        rewardedVideoListener = listener;
    }

    /** A second init is ignored, as the SDK starts once per process. */
    public static synchronized void init(Activity activity, String appKey, AD_UNIT... adUnits)
    {
        log("init " + appKey + " " + Arrays.toString(adUnits) + " user " + userId + " consent " + consent);
        if (initialized)
            return;
        initialized = true;
        if (segment != null && segmentListener != null)
            postToMain(() -> segmentListener.onSegmentReceived(segment.toString()));
        if (Arrays.asList(adUnits).contains(AD_UNIT.REWARDED_VIDEO))
        {
            rewardedVideo = new AdInfo(AD_UNIT.REWARDED_VIDEO.name());
            postToMain(() -> { if (rewardedVideoListener != null) rewardedVideoListener.onAdAvailable(rewardedVideo); });
        }
    }

    /**
     * Lifecycle calls only log here.
     */
    public static void onPause(Activity activity)
    {
        log("onPause");
    }

    public static void onResume(Activity activity)
    {
        log("onResume");
    }

    /**
     * Only logs, where the real SDK opens its integration test suite screen.
     */
    public static void launchTestSuite(Context context)
    {
        log("launchTestSuite");
    }

    public static synchronized void loadInterstitial()
    {
        log("loadInterstitial");
        // Before init the load fails with ERROR_CODE_INIT_FAILED. After init every load is ready
        // at once, even with no listener set, unlike a real network that may have no fill.
        AdInfo ad = initialized ? new AdInfo(AD_UNIT.INTERSTITIAL.name()) : null;
        interstitial = ad;
        LevelPlayInterstitialListener listener = interstitialListener;
        if (listener == null)
            return;
        if (ad == null)
            postToMain(() -> listener.onAdLoadFailed(new IronSourceError(IronSourceError.ERROR_CODE_INIT_FAILED, "Init was not called")));
        else
            postToMain(() -> listener.onAdReady(ad));
    }

    public static synchronized boolean isInterstitialReady()
    {
        return interstitial != null;
    }

    public static void showInterstitial()
    {
        showInterstitial(null);
    }

    public static synchronized void showInterstitial(String placementName)
    {
        log("showInterstitial " + placementName);
        LevelPlayInterstitialListener listener = interstitialListener;
        AdInfo ad = interstitial;
        interstitial = null;
        if (listener == null)
            return;
        if (ad == null)
        {
            postToMain(() -> listener.onAdShowFailed(noAdsToShow(), new AdInfo(AD_UNIT.INTERSTITIAL.name())));
            return;
        }
        postToMain(() -> {
            listener.onAdOpened(ad);
            listener.onAdShowSucceeded(ad);
            listener.onAdClosed(ad);
        });
    }

    public static synchronized boolean isRewardedVideoAvailable()
    {
        return rewardedVideo != null;
    }

    public static void showRewardedVideo()
    {
        showRewardedVideo(null);
    }

    public static synchronized void showRewardedVideo(String placementName)
    {
        log("showRewardedVideo " + placementName);
        LevelPlayRewardedVideoListener listener = rewardedVideoListener;
        AdInfo ad = rewardedVideo;
        rewardedVideo = null;
        if (listener == null)
            return;
        if (ad == null)
        {
            postToMain(() -> listener.onAdShowFailed(noAdsToShow(), new AdInfo(AD_UNIT.REWARDED_VIDEO.name())));
            return;
        }
        postToMain(() -> {
            listener.onAdOpened(ad);
            // A null placement name becomes DefaultRewardedVideo. Only init supplies a rewarded
            // video and init runs once, so after one show no rewarded video is available again in
            // this process.
            listener.onAdRewarded(new Placement(placementName == null ? "DefaultRewardedVideo" : placementName), ad);
            listener.onAdClosed(ad);
            listener.onAdUnavailable();
        });
    }

    private static IronSourceError noAdsToShow()
    {
        return new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show");
    }

    private static void postToMain(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static void log(String message)
    {
        Log.i(TAG, message);
        LogListener listener = logListener;
        if (listener != null)
            listener.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
    }
}
