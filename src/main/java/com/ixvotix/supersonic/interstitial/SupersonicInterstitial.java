/*
 * Wraps one ready IronSource interstitial as an AndroidInterstitial that native code can show.
 * show checks, on the calling thread, the internet connection, validity and the GameThreadRunner
 * service, then posts the real show to the UI thread and returns at once. Outcomes come back
 * through the private listener passed to the wrapper with the show call, which turns click, end
 * and error into the base class's pressed, closed and error handlers. The native notify methods
 * are declared here and implemented through JNI.
 */
package com.ixvotix.supersonic.interstitial;

import android.opengl.GLSurfaceView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.zf3.core.ZLog;

import app.ActivityHolder;

import threading.GameThreadRunner;

public class SupersonicInterstitial extends AndroidInterstitial
{
    private static final String TAG = "SupersonicInterstitial";

    private final ZAdContext m_zadContext;
    private final SupersonicInternalListener m_listener = new SupersonicInternalListener();

    /**
     * Starts true and only invalidate clears it; once cleared it never becomes true again.
     */
    private boolean m_isValid = true;

    SupersonicInterstitial(ZAdContext context)  {
        // The surface comes from ActivityHolder and is cast, so a service of another type makes
        // construction throw, which the provider catches and reports as a failed request.
        super((GLSurfaceView) ActivityHolder.getInstance().getService(GLSurfaceView.class));
        m_zadContext = context;
    }

    public void invalidate()    {
        m_isValid = false;
    }

    public boolean isValid()    {
        // Both must hold: an invalidated object stays invalid even while the wrapper has an ad
        // ready, and a valid object reports false while the wrapper has none.
        return m_isValid && SupersonicInterstitialWrapper.getInstance().isReady();
    }

    protected boolean show()    {
        if(!m_zadContext.hasInternetConnection())   {
            ZLog.warning(TAG, "Tried to show interstitial, but there is no internet connection.");
            return false;
        }

        if(!isValid())  {
            ZLog.warning(TAG, "Tried to show interstitial, but it is no longer valid.");
            return false;
        }

        GameThreadRunner threadRunner = ActivityHolder.getInstance().getService(GameThreadRunner.class);
        if(threadRunner == null)  {
            ZLog.error(TAG, "Thread manager is not set.");

            return false;
        }

        ZLog.info(TAG, "Showing interstitial...");
        threadRunner.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SupersonicInterstitialWrapper.getInstance().showInterstitial(m_listener);
                    // Will-show is reported as soon as showInterstitial returns without throwing,
                    // before any SDK callback; an exception skips it and reports a show error
                    // instead.
                    onInterstitialWillShow();
                }
                catch (Exception error) {
                    onInterstitialShowError();
                    error.printStackTrace();
                }
            }
        });

        // True only means the show was scheduled; a failure on the UI thread arrives later as a
        // show error.
        return true;
    }

    @Override
    protected native void notifyInterstitialError();

    @Override
    protected native void notifyInterstitialWasClosed(boolean wasClosed);

    @Override
    protected native void notifyInterstitialWasPressed();

    @Override
    protected native void notifyInterstitialWillBeShown();

    private class SupersonicInternalListener implements SupersonicShowListener  {
        @Override
        public void onInterstitialClicked() {
            onInterstitialPressed();
        }

        @Override
        public void onInterstitialEnded() {
            onInterstitialClosed(true);
        }

        @Override
        public void onInterstitialError(IronSourceError error) {
            onInterstitialShowError();
        }

        @Override
        public void onInterstitialStarted() {

        }
    }
}
