/*
 * Runs a single asynchronous rewarded-video request through SupersonicVideoWrapper and reports the
 * result to native code on the game thread. request sets m_requestIsActive and posts registration
 * with the wrapper to the UI thread. The first response clears the flag and unregisters through
 * cleanUp before posting a native notify, so any later response is logged and dropped. Success
 * builds a SupersonicVideo on the game thread, and cancel turns an open request into a failure
 * report.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;
import com.zf3.core.ZLog;

import app.ActivityHolder;

import threading.GameThreadRunner;

public class SupersonicVideoProvider
        implements
            SupersonicRequestListener {
    protected static final String TAG = "SupersonicVideoPrv";

    protected final ZAdContext m_zadContext;

    /**
     * True from request until the first response, cancel or cleanUp; it blocks overlapping
     * requests and filters out stray responses.
     */
    protected boolean   m_requestIsActive = false;


    private SupersonicVideoProvider(ZAdContext context) {
        m_zadContext = context;
    }

    /**
     * Returns null without a registered ZAdContext, so the caller must check before requesting.
     */
    public static SupersonicVideoProvider create()   {
        ZAdContext context = ActivityHolder.getInstance().getService(ZAdContext.class);

            // Cannot create provider if zad context is not set.
        if(context != null)
            return new SupersonicVideoProvider(context);

        return null;
    }

    public void cancel()    {
        if(m_requestIsActive)
            onInterstitialRequestFailed(new IronSourceError(510, "Request cancelled."));

        // Runs whether or not a request was open, so repeated cancels only clear the flag and
        // unregister again.
        cleanUp();
    }

    protected void cleanUp()   {
        m_requestIsActive = false;
        SupersonicVideoWrapper.getInstance().removeRequestListener(this);
    }

    @Override
    public void onInterstitialRequestFailed(IronSourceError error)   {
            // Didn't expect call.
        if(!m_requestIsActive)  {
            ZLog.warning(TAG, "Received successful response from Supersonic, but wasn't waiting for it.");
            return;
        }

        // Unregistered before notifying so that any further response from the wrapper is stopped
        // by the guard.
        cleanUp();

        GameThreadRunner threadRunner = ActivityHolder.getInstance().getService(GameThreadRunner.class);
        // Here the request is already closed, but native code gets no notification.
        if(threadRunner == null)  {
            ZLog.error(TAG, "Thread manager is no set.");
            return;
        }

        threadRunner.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                notifyInterstitialRequestFailed();
            }
        });
    }

    @Override
    public void onInterstitialRequestSucceeded()    {
            // Didn't expect call.
        if(!m_requestIsActive)  {
            ZLog.warning(TAG, "Received successful response from Supersonic, but wasn't waiting for it.");
            return;
        }

        cleanUp();

        GameThreadRunner threadRunner = ActivityHolder.getInstance().getService(GameThreadRunner.class);
        if(threadRunner == null)  {
            ZLog.error(TAG, "Thread manager is no set.");
            return;
        }

        threadRunner.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Constructed on the game thread; if construction throws, native code receives
                    // a failure instead of the video.
                    notifyInterstitialRequestSucceeded(new SupersonicVideo(m_zadContext));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    notifyInterstitialRequestFailed();
                }
            }
        });
    }

    public void request()   {
        if(m_requestIsActive)   {
            ZLog.warning(TAG, "Tried to request new video, but it already being requested.");
            return;
        }

        // Unlike the interstitial provider, the runner is checked before the flag is set, so a
        // missing runner leaves no request open.
        GameThreadRunner threadRunner = ActivityHolder.getInstance().getService(GameThreadRunner.class);
        if(threadRunner == null)  {
            ZLog.error(TAG, "Thread manager is no set.");
            return;
        }

        // Set before the post so that a second request made before the UI-thread task runs is
        // rejected.
        m_requestIsActive = true;
        // Inside the anonymous Runnable, this refers to the Runnable, so the provider is captured
        // in a local first.
        final SupersonicVideoProvider listener = this;
        threadRunner.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The wrapper learns of this listener only when the UI-thread task runs, so no
                // response can reach the provider before then.
                SupersonicVideoWrapper.getInstance().requestInterstitial(listener);
            }
        });
    }

    protected native void notifyInterstitialRequestFailed();
    protected native void notifyInterstitialRequestSucceeded(SupersonicVideo supersonicVideo);
}
