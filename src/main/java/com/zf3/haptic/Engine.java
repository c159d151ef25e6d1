/*
 * Plays vibrations through the Android Vibrator and reports what the device's vibrator can do.
 * Each method fetches the Vibrator again from the ServiceLocator's context rather than keeping it
 * in a field. Both play methods return without vibrating while the ringer is in silent mode. On
 * Android O and later they build a VibrationEffect that carries amplitudes. Older platforms get
 * plain durations or an on/off timing array, so amplitude is lost there.
 */
package com.zf3.haptic;

import android.content.Context;
import android.media.AudioManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.zf3.core.ZLog;

import services.ServiceLocator;

public class Engine {

    /**
     * Only logs whether a vibrator is present and whether it supports amplitude control; no state
     * is kept.
     */
    public Engine () {
        Vibrator vibrator = getVibrator();
        boolean hasAmplitudeControl = hasAmplitudeControl();
        ZLog.debug("Haptic", String.format("Haptic supported: %b, amplitude control: %b", vibrator.hasVibrator(), hasAmplitudeControl));
    }

    private static Vibrator getVibrator() {
        Context context = ServiceLocator.getInstance().getContext();
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Only silent mode blocks playback; vibrate and normal modes pass. A missing AudioManager
     * counts as audible.
     */
    private boolean isRingerAudible() {
        AudioManager audioManager = (AudioManager) ServiceLocator.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Amplitude control cannot be queried before Android O, so it is reported as absent there.
     */
    public boolean hasAmplitudeControl() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return getVibrator().hasAmplitudeControl();
        }

        return false;
    }

    public boolean isSupported() {
        return getVibrator().hasVibrator();
    }

    /**
     * On Android O and later, amplitude is passed to VibrationEffect.createOneShot. Older devices
     * vibrate for timeMs at their fixed strength.
     */
    public void playEvent(long timeMs, int amplitude) {
        if (!isRingerAudible()) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getVibrator().vibrate(VibrationEffect.createOneShot(timeMs, amplitude));
        } else {
            getVibrator().vibrate(timeMs);
        }
    }

    public void playPattern(long[] times, int[] amplitudes)
    {
        // An empty array produces no vibration and no call to the Vibrator.
        if (times.length == 0 || amplitudes.length == 0) {
            return;
        }

        if (!isRingerAudible()) {
            return;
        }

        // A repeat index of -1 plays the waveform once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getVibrator().vibrate(VibrationEffect.createWaveform(times, amplitudes, -1));
        } else {
            // On older platforms we can just use the on/off part to generate a pattern.
            // This will not respect the amplitude argument.
            long[] pattern = new long[times.length + 1];

            // The legacy pattern starts with an off wait and then alternates on and off. Runs of
            // entries with the same on/off state merge into one slot. For example, times
            // [100,50,200] with amplitudes [255,0,128] gives [0,100,50,200]. Unused trailing slots
            // stay 0.
            int state = 0; // 1 when the current part is on.
            long partLength = 0;
            int partIndex = 0;
            // The extra pass at i == times.length forces state 0, which flushes the last run into
            // the array.
            for (int i = 0; i <= times.length; ++i) {
                int nextState = i < times.length && amplitudes[i] > 0 ? 1 : 0;
                if ((state ^ nextState) != 0) {
                    // New part!
                    pattern[partIndex++] = partLength;
                    partLength = 0;
                    state = nextState;
                }

                if (i < times.length) {
                    partLength += times[i];
                }
            }

            // Repeat -1 plays the pattern once.
            getVibrator().vibrate(pattern, -1);
        }
    }
}
