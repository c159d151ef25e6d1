/*
 * Checks that the haptic Engine plays single vibrations and timed patterns on the device vibrator.
 * It plays nothing for an empty pattern or while the ringer is silent.
 */
package com.zf3.haptic;

import android.media.AudioManager;
import android.os.Vibrator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import services.ServiceLocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
    @Test
    public void playsOneShotsAndWaveformsUnlessSilentOrEmpty()
    {
        var context = ServiceLocator.getInstance().getContext();
        var vibrator = shadowOf(context.getSystemService(Vibrator.class));
        // Amplitude control is switched on so that hasAmplitudeControl can be checked as true.
        vibrator.setHasAmplitudeControl(true);
        Engine engine = new Engine();
        assertTrue(engine.isSupported());
        assertTrue(engine.hasAmplitudeControl());

        engine.playEvent(50, 128);
        assertEquals(50, vibrator.getMilliseconds());
        engine.playPattern(new long[] {10, 20, 30}, new int[] {0, 255, 0});
        assertArrayEquals(new long[] {10, 20, 30}, vibrator.getPattern());
        // A repeat index of -1 means the pattern plays once.
        assertEquals(-1, vibrator.getRepeat());

        engine.playPattern(new long[0], new int[0]);
        var audio = context.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        engine.playEvent(70, 128);
        engine.playPattern(new long[] {5}, new int[] {9});
        // The last pattern is unchanged, so neither the empty pattern nor the one sent in silent
        // mode was played.
        assertArrayEquals(new long[] {10, 20, 30}, vibrator.getPattern());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        engine.playEvent(70, 128);
        assertEquals(70, vibrator.getMilliseconds());
    }
}
