/*
 * Bridges the IronSource LevelPlay interstitial API to the AndroidAbstractInterstitialAdSource
 * base class. The constructor registers this object as the SDK's interstitial listener, cache
 * starts a load, isReady asks the SDK directly, and show displays the ad on the stored placement
 * or the default one. Click, close, show-success and show-failure callbacks are forwarded to the
 * base class handlers, while load results, ready and open are only logged. After cleanup the SDK
 * no longer calls back into this object.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;

public class SupersonicInterstitialAdSource
        extends
            AndroidAbstractInterstitialAdSource
        implements
            LevelPlayInterstitialListener
{
	private static final String TAG = "SupersonicVideoAdSource";

        // Placement.
    private String m_placement = null;
     // AndroidAbstractInterstitialAdSource
    SupersonicInterstitialAdSource()
    {
        IronSource.setLevelPlayInterstitialListener(this);
    }

    @Override
    public void cache()
    {
        IronSource.loadInterstitial();
    }

    @Override
    public void cleanup()
    {
        // Unhooks the listener so the SDK stops calling into this object after cleanup.
        IronSource.setLevelPlayInterstitialListener(null);
    }

    @Override
    public boolean isReady()
    {
        return IronSource.isInterstitialReady();
    }

    @Override
    public void onAdClicked(AdInfo adInfo)  {
        ZLog.verboseMessage(TAG, "Supersonic interstitial clicked.");
        onWasPressed(adInfo);
    }

    @Override
    public void onAdClosed(AdInfo adInfo)  {
        ZLog.verboseMessage(TAG, "Supersonic interstitial close.");
        onWasClosed(true, adInfo);
    }

    @Override
    public void onAdLoadFailed(IronSourceError ironSourceError)  {
        // A load failure is only logged and no onError reaches the base class, so it shows up only
        // as isReady returning false.
        ZLog.error(TAG, "Supersonic interstitial failed to load: " + ironSourceError);
    }

    @Override
    public void onAdOpened(AdInfo adInfo)  {
        ZLog.verboseMessage(TAG, "Supersonic interstitial open.");
    }

    @Override
    public void onAdReady(AdInfo adInfo)  {
        ZLog.verboseMessage(TAG, "Supersonic interstitial ready.");
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo)  {
        ZLog.error(TAG, "Supersonic interstitial failed to show: " + ironSourceError);
        onError(ironSourceError.getErrorMessage(), adInfo);
    }

    @Override
    public void onAdShowSucceeded(AdInfo adInfo) {
        ZLog.verboseMessage(TAG, "Supersonic interstitial shown.");
        // The base class is told the ad will be shown only when the SDK reports the show
        // succeeded, not when it opens.
        onWillBeShown(adInfo);
    }

    public void setPlacement(String placement) {
        // Null and empty both clear the placement, so setPlacement("") makes show call the
        // no-argument overload and use the SDK's default placement.
        if(placement == null || placement.isEmpty())
            m_placement = null;
        else
            m_placement = placement;
    }

    @Override
    public void show() {
        ZLog.debug(TAG, "Show interstitial with placement: " + m_placement);

        // A non-null placement always has at least one character here, because setPlacement never
        // stores an empty string.
        if(m_placement != null)
            IronSource.showInterstitial(m_placement);
        else
            IronSource.showInterstitial();
    }
}
