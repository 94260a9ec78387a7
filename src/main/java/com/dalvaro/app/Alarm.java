/*
 * Plays a looping alarm-usage ringtone and a repeating vibration until stop() runs or 45 seconds
 * pass. start() always calls stop() first, so a second start restarts the sound, vibration and
 * timeout instead of stacking them. Both methods are synchronized on the class and share tone and
 * the single STOP runnable posted to the main looper.
 */
package com.dalvaro.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Loud in-app alarm — plays with alarm usage, looping, vibrates until stopped,
 * auto-stops after 45s. start()/stop() are called from the JS bridge via runOnUiThread.
 */
final class Alarm {

    /**
     * Read only when stop() is passed null, which is how the STOP timeout calls it; if this is
     * also null, stop() skips the vibrator.
     */
    static Context appContext; // fallback context for stop() when none is passed
    private static Ringtone tone;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Runnable STOP = () -> stop(null);

    private Alarm() {}

    static synchronized void start(Context ctx) {
        stop(ctx);

        // sound — completely guarded so it can NEVER throw
        try {
            tone = RingtoneManager.getRingtone(ctx.getApplicationContext(), Reminders.alarmSound());
            if (tone != null) {
                tone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                // Looping needs API 28, so on older devices the ringtone plays once while the
                // vibration keeps repeating.
                if (Build.VERSION.SDK_INT >= 28) tone.setLooping(true);
                tone.play();
            }
        } catch (Throwable ignored) {}

        // vibration — guarded separately
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Alternating off/on durations in ms, starting with a 0 ms wait; repeat index 0
            // replays the whole 4400 ms cycle (three 800 ms buzzes) until cancel().
            long[] pattern = {0, 800, 400, 800, 400, 800, 1200};
            if (v != null && v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    v.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    v.vibrate(pattern, 0);
                }
            }
        } catch (Throwable ignored) {}

        HANDLER.postDelayed(STOP, 45000);
    }

    static synchronized void stop(Context ctx) {
        // Removing the pending timeout first keeps an old 45 s callback from cutting a later alarm
        // short.
        HANDLER.removeCallbacks(STOP);
        try { if (tone != null) tone.stop(); } catch (Throwable ignored) {}
        tone = null;
        try {
            Context c = ctx != null ? ctx : appContext;
            if (c != null) {
                Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) v.cancel();
            }
        } catch (Throwable ignored) {}
    }
}
