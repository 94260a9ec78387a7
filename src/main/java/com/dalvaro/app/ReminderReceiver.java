/*
 * Handles the CHECK and TEST broadcasts on a new thread, because check may make a network request.
 * goAsync keeps the broadcast alive until that thread calls finish().
 */
package com.dalvaro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/** Fired by AlarmManager: runs the check (or a test ping) off the main thread. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String action = intent.getAction() == null ? "" : intent.getAction();
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                if (Reminders.ACTION_TEST.equals(action)) {
                    Reminders.ring(app, new ArrayList<>(), true); // round-trip proof
                } else if (Reminders.ACTION_CHECK.equals(action)) {
                    Reminders.check(app);
                }
                // Runs after a completed check or test ping, so the next slot stays armed;
                // schedule itself does nothing once reminders are off.
                Reminders.schedule(app); // re-arm the next slot
            } catch (Throwable ignored) {
            } finally {
                // Must run even when the work throws, or the pending broadcast would never be
                // released.
                pending.finish();
            }
        }).start();
    }
}
