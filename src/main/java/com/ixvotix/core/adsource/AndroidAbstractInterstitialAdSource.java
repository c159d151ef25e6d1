/*
 * Gives interstitial ad sources one way to report their lifecycle to native code. Subclasses
 * implement cache, isReady, show and cleanup. They call the protected on* methods as an ad loads,
 * fails, is shown, pressed, rewarded or closed. Each on* method wraps the matching native method
 * in a Runnable and hands it to the ThreadManager, so native code receives it on the game thread
 * rather than on the caller's thread.
 */
package com.ixvotix.core.adsource;

import com.zf3.core.ZLog;

import services.ServiceLocator;

import threading.ThreadManager;

public abstract class AndroidAbstractInterstitialAdSource {
    private static final String TAG = "AndroidAdSource";

    public AndroidAbstractInterstitialAdSource() {}
    public abstract void cache();
    public abstract boolean isReady();
    public abstract void show();
    public abstract void cleanup();

    /**
     * The ThreadManager is looked up on every call; when none is registered, the callback is
     * dropped after logging and is not run on the current thread instead.
     */
    private void sendCallback(Runnable action) {
        ThreadManager threadManager = ServiceLocator.getInstance().getService(ThreadManager.class);
        if (threadManager == null) {
            ZLog.errorMessage(TAG, "Thread manager is absent! Can't send callbacks.");
            return;
        }

        threadManager.runOnGameThread(action);
    }

    protected void onLoaded(Object ad) {
        sendCallback(() -> this.onLoadedNative(ad));
    }
    protected void onError(String error, Object ad) {
        sendCallback(() -> this.onErrorNative(error, ad));
    }
    protected void onLoadFailed(String message) {
        sendCallback(() -> this.onLoadFailedNative(message));
    }
    protected void onWillBeShown(Object ad) {
        sendCallback(() -> this.onWillBeShownNative(ad));
    }
    protected void onRewarded(Object ad, Object reward) {
        sendCallback(() -> this.onRewardedNative(ad, reward));
    }
    protected void onWasPressed(Object ad) {
        sendCallback(() -> this.onWasPressedNative(ad));
    }
    protected void onWasClosed(boolean rewarded, Object ad) {
        sendCallback(() -> this.onWasClosedNative(rewarded, ad));
    }

    /**
     * Implemented natively and reached only through sendCallback, so these run only on the game
     * thread.
     */
    private native void onLoadedNative(Object ad);
    private native void onErrorNative(String msg, Object ad);
    private native void onLoadFailedNative(String msg);
    private native void onWillBeShownNative(Object ad);
    private native void onRewardedNative(Object ad, Object reward);
    private native void onWasPressedNative(Object ad);
    private native void onWasClosedNative(boolean rewarded, Object ad);

}
