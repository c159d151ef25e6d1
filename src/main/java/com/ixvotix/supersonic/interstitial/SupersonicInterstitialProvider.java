/*
 * Runs a single asynchronous interstitial request through SupersonicInterstitialWrapper and
 * reports the result to native code on the game thread. request sets m_requestIsActive and
 * registers this object with the wrapper. The first success or failure response clears the flag
 * and unregisters via cleanUp before posting a native notify, so later responses hit the guard,
 * are logged and are ignored. On success a new SupersonicInterstitial is built on the game thread
 * and handed over, and cancel turns an open request into a failure report.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.zf3.core.ZLog;

import app.ActivityHolder;

import threading.GameThreadRunner;

public class SupersonicInterstitialProvider
        implements
            SupersonicRequestListener
{
    protected static final String TAG = "SupersonicStaticPrv";

    protected final ZAdContext m_zadContext;

    /**
     * True from request until the first response, cancel or cleanUp; it rejects a second request
     * and filters out responses nobody is waiting for.
     */
    protected boolean   m_requestIsActive = false;


    private SupersonicInterstitialProvider(ZAdContext context) {
        m_zadContext = context;
    }

    /**
     * Returns null when ActivityHolder has no ZAdContext, so callers must check the result before
     * using it.
     */
    public static SupersonicInterstitialProvider create()   {
        ZAdContext context = ActivityHolder.getInstance().getService(ZAdContext.class);

            // Cannot create provider if zad context is not set.
        if(context != null)
            return new SupersonicInterstitialProvider(context);

        return null;
    }

    public void cancel()    {
        if(m_requestIsActive)
            onInterstitialRequestFailed(new IronSourceError(510, "Request cancelled."));

        // Runs even with no active request, so a repeated cancel just clears the flag and
        // unregisters again.
        cleanUp();
    }

    protected void cleanUp()   {
        m_requestIsActive = false;
        SupersonicInterstitialWrapper.getInstance().removeRequestListener(this);
    }

    @Override
    public void onInterstitialRequestFailed(IronSourceError error)   {
            // Didn't expect call.
        if(!m_requestIsActive)  {
            ZLog.warning(TAG, "Received successful response from Supersonic, but wasn't waiting for it.");
            return;
        }

        // Cleared before notifying so that a second response from the wrapper is stopped by the
        // guard above.
        cleanUp();

        GameThreadRunner threadRunner = ActivityHolder.getInstance().getService(GameThreadRunner.class);
        // With no runner the request is already closed but native code receives no notification.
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
                    // The interstitial is constructed on the game thread; if construction throws,
                    // the success is reported to native code as a failure instead.
                    notifyInterstitialRequestSucceeded(new SupersonicInterstitial(m_zadContext));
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
            ZLog.warning(TAG, "Tried to request new interstitial, but it already being requested.");
            return;
        }

        m_requestIsActive = true;
        // Registration follows the flag, so a response delivered during this call already finds
        // the request active.
        SupersonicInterstitialWrapper.getInstance().requestInterstitial(this);
    }

    protected native void notifyInterstitialRequestFailed();
    protected native void notifyInterstitialRequestSucceeded(SupersonicInterstitial supersonicInterstitial);
}
