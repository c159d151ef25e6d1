/*
 * Serves native code, which identifies each channel by a handle. The constructor opens the asset,
 * prepares synchronously and starts playback at once; on failure it logs and leaves the player
 * null, which every later method treats as nothing to do. Lifecycle events set suspended and the
 * caller sets paused, and resumePlayback restarts only when both are false. A non-looping sound
 * reports completion to native code and then releases itself.
 */
package com.zf3.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

/**
 * Plays one asset through its own MediaPlayer. Playback runs only while neither the app is
 * suspended nor the caller has paused. Lifecycle events arrive through the EventBus registration.
 */
public class AndroidSoundChannel
{
    @Subscribe
    public void onApplicationDidResume(GameActivityOnResumeCalled resume)
    {
        // Clears only the lifecycle flag, so a sound the caller paused stays paused.
        suspended = false;
        resumePlayback();
    }

    @Subscribe
    public void onApplicationWillSuspend(GameActivityOnPauseCalled pause)
    {
        suspended = true;
        pausePlayback();
    }

    @Subscribe
    public void onApplicationWillTerminate(GameActivityOnDestroyCalled dispose)
    {
        // Only stops event delivery; the player is not released here.
        EventBus.getDefault().unregister(this);
    }

    public AndroidSoundChannel(final long handle, final String fileName, final boolean loop)
    {
        this.handle = handle;
        // Registered before the asset is opened, so lifecycle events reach the channel from the
        // start.
        EventBus.getDefault().register(this);

        Context context = ServiceLocator.getInstance().getContext();
        AssetFileDescriptor descriptor;
        try
        {
            descriptor = context.getAssets().openFd(fileName);
        }
        catch (IOException e)
        {
            String message = String.format("Couldn't retrieve asset for filename \"%s\".", fileName);
            ZLog.warningWithStackTrace("Sound", message, e);
            // player stays null, so later calls do nothing and isPlaying returns false.
            return;
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The player keeps its own copy of the descriptor.
            descriptor.close();

            player.setLooping(loop);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    // A looping player restarts by itself, so completion is reported only for
                    // one-shot sounds.
                    if (!loop)
                    {
                        onFinished(handle);
                        release();
                    }
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
                {
                    String message = String.format("Error during playback of \"%s\", what: %d, extra: %d.",
                                                   fileName,
                                                   what,
                                                   extra);
                    ZLog.warning("Sound", message);
                    // Returning false makes MediaPlayer also call the completion listener, so a
                    // failed one-shot sound still reports finished and releases.
                    return false;
                }
            });

            // Synchronous prepare blocks the constructing thread until the asset is ready to play.
            player.prepare();
            player.start();
        }
        catch (IOException e)
        {
            String message = String.format("Couldn't play file \"%s\".", fileName);
            ZLog.warningWithStackTrace("Sound", message, e);
            // Also unregisters, so a channel that failed to start receives no lifecycle events.
            release();
        }
    }

    private void pausePlayback()
    {
        // Pausing does not check the flags; either kind of pause stops playback.
        if (null == player)
        {
            return;
        }

        try
        {
            player.pause();
        }
        catch (IllegalStateException e)
        {
            ZLog.warningWithStackTrace("Sound", "Couldn't pause playback.", e);
        }
    }

    private void resumePlayback()
    {
        if (null == player)
        {
            return;
        }

        try
        {
            // Both flags must be clear: for example, if the app resumes while the caller has
            // paused, playback stays stopped.
            if (!suspended && !paused)
            {
                player.start();
            }
        }
        catch (IllegalStateException e)
        {
            ZLog.warningWithStackTrace("Sound", "Couldn't resume playback.", e);
        }
    }

    public boolean isPlaying()
    {
        if (null == player)
        {
            return false;
        }

        try
        {
            return player.isPlaying();
        }
        catch (IllegalStateException e)
        {
            ZLog.warningWithStackTrace("Sound", "Couldn't retrieve isPlaying status.", e);
            return false;
        }
    }

    public void pause()
    {
        paused = true;
        pausePlayback();
    }

    public void release()
    {
        // Unregisters before the null check, so release also ends event delivery when the player
        // was never created; a second call ends at the null check.
        EventBus.getDefault().unregister(this);

        if (null == player)
        {
            return;
        }

        player.release();
        player = null;
    }

    public void resume()
    {
        paused = false;
        resumePlayback();
    }

    public void setVolume(float volume)
    {
        if (null == player)
        {
            return;
        }

        player.setVolume(volume, volume);
    }

    public void stop()
    {
        if (null == player)
        {
            return;
        }

        try
        {
            player.stop();
            // Reached only if stop succeeded; on an exception the player stays held.
            release();
        }
        catch (IllegalStateException e)
        {
            ZLog.warningWithStackTrace("Sound", "Couldn't stop playback.", e);
        }
    }

    private native void onFinished(long handle);

    private final long handle;
    private MediaPlayer player;
    /**
     * Both flags start false, matching the immediate start in the constructor.
     */
    private boolean suspended;
    private boolean paused;
}
