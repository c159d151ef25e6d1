/*
 * Bridges the IronSource LevelPlay rewarded-video API to the interstitial-style base class,
 * treating a rewarded video as a plain full-screen ad whose reward is ignored. Readiness lives in
 * an atomic flag that the availability callbacks set and clear, and that isReady refreshes by
 * posting an SDK query to the UI thread of the activity held by ServiceLocator. cache makes no
 * load call, so the flag changes only through those callbacks and that query. Open, click, close
 * and show failure are forwarded to the base class handlers, and show plays the video on the
 * stored placement or the default one.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

import services.ServiceLocator;

public class SupersonicVideoAdSource
        extends
            AndroidAbstractInterstitialAdSource
        implements
            LevelPlayRewardedVideoListener
{
	private static final String TAG = "SupersonicVideoAdSource";

        // Is ready.
    private AtomicBoolean   m_isReady    = new AtomicBoolean(false);
        // Placement.
    private String          m_placement  = null;

    // AndroidAbstractInterstitialAdSource
    SupersonicVideoAdSource()
    {
        IronSource.setLevelPlayRewardedVideoListener(this);
    }

    @Override
    public void cache()
    {
        // Deliberately empty: no load request is sent to the SDK from this class.
        return;
    }

    @Override
    public void cleanup()
    {
        // After this, availability callbacks stop reaching the object and m_isReady keeps its last
        // value apart from the isReady query.
        IronSource.setLevelPlayRewardedVideoListener(null);
    }

    @Override
    public boolean isReady() {
        // Off the UI thread, the SDK query is posted and the flag is read straight away, so the
        // result is whatever an earlier query or availability callback last stored. The flag is
        // atomic because those writers and this reader can be on different threads.
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_isReady.set(IronSource.isRewardedVideoAvailable());
            }
        });
        return m_isReady.get();
    }

    @Override
    public void onAdAvailable(AdInfo adInfo) {
        ZLog.verboseMessage(TAG, "Supersonic video became available.");
        m_isReady.set(true);
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo)  {
        ZLog.verboseMessage(TAG, "Supersonic video has been clicked.");
        onWasPressed(adInfo);
    }

    @Override
    public void onAdClosed(AdInfo adInfo)  {
        ZLog.verboseMessage(TAG, "Supersonic video has been closed.");
        onWasClosed(true, adInfo);
    }

    @Override
    public void onAdOpened(AdInfo adInfo)  {
        ZLog.verboseMessage(TAG, "Supersonic video has been opened.");
        // Unlike the interstitial source, will-be-shown is reported on open rather than on a
        // show-success callback.
        onWillBeShown(adInfo);
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo)  {
        // The reward is logged and dropped, so a finished and an abandoned video both end in the
        // same onWasClosed(true) call.
        ZLog.verboseMessage(TAG, "Supersonic video has a reward, but we don't use it.");
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo)  {
        ZLog.error(TAG, "There was an error while showing Supersonic video : " + ironSourceError);
        onError(ironSourceError.getErrorMessage(), adInfo);
    }

    @Override
    public void onAdUnavailable()   {
        ZLog.verboseMessage(TAG, "Supersonic video is no longer available.");
        m_isReady.set(false);
    }

    public void setPlacement(String placement) {
        // Null and empty both clear the placement; for example setPlacement("") leads show to call
        // showRewardedVideo() with no placement.
        if(placement == null || placement.isEmpty())
            m_placement = null;
        else
            m_placement = placement;
    }


    @Override
    public void show() {
        ZLog.debug(TAG, "Show rewarded video with placement: " + m_placement);

        if(m_placement != null)
            IronSource.showRewardedVideo(m_placement);
        else
            IronSource.showRewardedVideo();
    }
}
