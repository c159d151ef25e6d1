/*
 * Connects one native object, identified by nativePointer, to the Play Games service. Constructing
 * it subscribes to the default EventBus, and each PlayGamesSignInCompleted event is passed to
 * native code along with the pointer. Calls to sign in, sign out, check sign-in state or read the
 * player ID look up the PlayGamesAccessPoint service registered by PlayGamesAccessPoint.init and
 * forward to it. cleanup unsubscribes and sets the pointer to zero.
 */
package com.zf3.googleplayservices;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;

import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

@Keep
@SuppressWarnings("unused")
public class PlayGamesAccessPointAccessor
{
    protected long nativePointer;

    public PlayGamesAccessPointAccessor(long nativePointer)
    {
        this.nativePointer = nativePointer;
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters before zeroing the pointer, so events delivered after cleanup returns no longer
     * reach native code.
     */
    public final synchronized void cleanup()
    {
        EventBus.getDefault().unregister(this);
        nativePointer = 0;
    }

    /**
     * Receives every sign-in result posted on the default bus, whichever caller started the
     * sign-in.
     */
    @Subscribe
    public final void onSignInCompleted(PlayGamesSignInCompleted eventArgs)
    {
        onSignInCompleted(nativePointer, eventArgs.success);
    }

    /**
     * The real work happens later on the UI thread, so this returns before sign-in completes, and
     * the outcome arrives through onSignInCompleted.
     */
    @SuppressWarnings("unused")
    public final void signIn()
    {
        PlayGamesAccessPoint playGamesAccessPoint = ServiceLocator.getInstance().getService(PlayGamesAccessPoint.class);
        playGamesAccessPoint.signIn();
    }

    @SuppressWarnings("unused")
    public final void signOut()
    {
        PlayGamesAccessPoint playGamesAccessPoint = ServiceLocator.getInstance().getService(PlayGamesAccessPoint.class);
        playGamesAccessPoint.signOut();
    }

    @AnyThread
    @SuppressWarnings("unused")
    public final boolean signedIn()
    {
        PlayGamesAccessPoint playGamesAccessPoint = ServiceLocator.getInstance().getService(PlayGamesAccessPoint.class);
        return playGamesAccessPoint.signedIn();
    }

    /**
     * Passes on PlayGamesAccessPoint's empty string when the player ID can't be read.
     */
    @AnyThread
    @SuppressWarnings("unused")
    public final String playerId()
    {
        PlayGamesAccessPoint playGamesAccessPoint = ServiceLocator.getInstance().getService(PlayGamesAccessPoint.class);
        return playGamesAccessPoint.playerId();
    }

    // region Native methods
    private native void onSignInCompleted(long pointer, boolean success);
    // endregion
}
