/*
 * Keeps pay-back reminder state in SharedPreferences and drives a wake, check and notify cycle.
 * The page calls save, clear and seen through the bridge. schedule arms one broadcast at the next
 * entry in HOURS, and ReminderReceiver runs check and then schedule again, so only one slot alarm
 * is pending at a time. check may refresh the cached list using the WebView's session cookie,
 * keeps the items due today or earlier, and ring posts an insistent alarm-category notification
 * unless the alarm was acknowledged within the last hour. rem_on gates every step, and the
 * server's reply can switch it off.
 */
package com.dalvaro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pay-back reminders. The web page syncs the debtors into SharedPreferences
 * (+ says if the owner turned reminders on/off). AlarmManager then wakes the
 * ReminderReceiver at fixed slots, which refreshes the list from the server and
 * posts an alarm notification for customers due today.
 */
public final class Reminders {
    private Reminders() {}

    static final String PREFS = "damal";
    /**
     * Channel sound and vibration can't be changed once the channel exists, and channel() returns
     * early if it does, so edits to those settings only apply under a new id.
     */
    static final String CHANNEL = "payback_alarm_v2";
    static final String ACTION_CHECK = "com.dalvaro.app.CHECK";
    static final String ACTION_TEST  = "com.dalvaro.app.TEST";
    /**
     * Separate ids keep a test ping from replacing a real alarm, and clear() and seen() cancel
     * only NOTE_ID.
     */
    private static final int NOTE_ID = 7001;
    private static final int NOTE_TEST = 7002;
    /**
     * Request codes keep the PendingIntents distinct even when the action is the same, so the slot
     * and soon alarms don't replace each other; cancelAll() leaves RC_TEST alone.
     */
    private static final int RC_SLOT = 1, RC_SOON = 2, RC_TEST = 3;

    // check slots, every two hours
    static final int[] HOURS = {8, 10, 12, 14, 16, 18, 20};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    /**
     * refreshFromServer appends "api?action=reminders" directly, so the stored value is expected
     * to end with a slash.
     */
    static String server(Context c) { return prefs(c).getString("server", "https://server.example/"); }
    static boolean isOn(Context c) { return prefs(c).getBoolean("rem_on", false); }
    /**
     * True for any language except exactly "en", including the unset default and a null lang saved
     * by save().
     */
    static boolean so(Context c) { return !"en".equals(prefs(c).getString("rem_lang", "so")); }

    // ── scheduling ─────────────────────────────────────────────────────────────

    static void save(Context c, boolean on, String itemsJson, String lang) {
        // apply() updates the in-memory values at once, so the isOn check inside schedule()
        // already sees the new flag.
        prefs(c).edit()
            .putBoolean("rem_on", on)
            .putString("rem_items", itemsJson == null ? "[]" : itemsJson)
            .putString("rem_lang", lang == null ? "so" : lang)
            .apply();
        if (on) schedule(c); else cancelAll(c);
    }

    /** "Today done" — clear the slate and stop everything scheduled. */
    static void clear(Context c) {
        // Unlike save(false), this also empties the cached list and removes a showing alarm
        // notification.
        prefs(c).edit().putBoolean("rem_on", false).putString("rem_items", "[]").apply();
        cancelAll(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTE_ID);
    }

    /** Acknowledged: the owner acted on, or dismissed, the alarm. */
    static void seen(Context c) {
        // check() compares against this time to keep quiet for the next hour.
        prefs(c).edit().putLong("rem_seen_at", System.currentTimeMillis()).apply();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTE_ID);
    }

    /** Can this device actually show a reminder — notification grant + channel not blocked? */
    static boolean allowed(Context c) {
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            // A channel that doesn't exist yet counts as allowed, because ring() creates it before
            // posting.
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    private static PendingIntent pi(Context c, int rc, String action) {
        Intent i = new Intent(c, ReminderReceiver.class).setAction(action);
        // With the same request code and action, FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent, so re-arming replaces the earlier alarm instead of adding another;
        // FLAG_IMMUTABLE is required from API 31.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, rc, i, flags);
    }

    /** Exact where possible, inexact fallback if exact alarms aren't granted (never crash). */
    private static void setAlarm(Context c, long triggerAt, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            // From API 31, exact alarms need a special grant; without it the inexact call may fire
            // late, and a SecurityException falls back the same way.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                return;
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /** Arm the next check slot (today if a slot is still ahead, else tomorrow's first). */
    static void schedule(Context c) {
        // Example: at 13:30 today's 8, 10 and 12 o'clock slots are past, so 14:00:05 is chosen; at
        // 20:30 every slot today is past, so day 1 gives 08:00:05 tomorrow.
        if (!isOn(c)) return;
        Calendar now = Calendar.getInstance();
        Calendar next = null;
        for (int day = 0; day < 2 && next == null; day++) {
            for (int h : HOURS) {
                Calendar s = Calendar.getInstance();
                s.add(Calendar.DAY_OF_YEAR, day);
                s.set(Calendar.HOUR_OF_DAY, h);
                s.set(Calendar.MINUTE, 0); s.set(Calendar.SECOND, 5); s.set(Calendar.MILLISECOND, 0);
                if (s.after(now)) { next = s; break; }
            }
        }
        // Because tomorrow's first slot is always ahead of now, next is always found here.
        if (next != null) setAlarm(c, next.getTimeInMillis(), pi(c, RC_SLOT, ACTION_CHECK));
    }

    /** Run a check 60s from now. */
    static void soon(Context c) {
        if (!isOn(c)) return;
        // Uses the check action under RC_SOON, so it runs alongside the slot alarm instead of
        // replacing it.
        setAlarm(c, System.currentTimeMillis() + 60000, pi(c, RC_SOON, ACTION_CHECK));
    }

    /** Test ping a minute out — proves the whole wake-and-ring pipeline. */
    static boolean test(Context c) {
        if (!allowed(c)) return false;
        setAlarm(c, System.currentTimeMillis() + 60000, pi(c, RC_TEST, ACTION_TEST));
        return true;
    }

    static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // cancel() matches on request code and intent, so these rebuilt PendingIntents find the
        // armed ones.
        am.cancel(pi(c, RC_SLOT, ACTION_CHECK));
        am.cancel(pi(c, RC_SOON, ACTION_CHECK));
    }

    // ── the check: refresh from the server, ring if anyone is due ──────────────

    static void check(Context c) {
        if (!isOn(c)) return;

        // 1) best effort: fresh server copy (needs the cached login session)
        try { refreshFromServer(c); } catch (Throwable ignored) {}
        // refreshFromServer may have cleared rem_on from the server's reply.
        if (!isOn(c)) return; // the server said reminders are OFF

        // 2) anyone due? then ring — unless the alarm was acknowledged within the last hour
        List<JSONObject> due = dueItems(c);
        if (due.isEmpty()) return;
        long seenAt = prefs(c).getLong("rem_seen_at", 0);
        // Example: if seen at 9:10, the 10:00 check is only 50 minutes later and stays quiet, but
        // 12:00 rings; the default of 0 never suppresses.
        if (System.currentTimeMillis() - seenAt < 60 * 60 * 1000) return;

        ring(c, due, false);
    }

    private static void refreshFromServer(Context c) throws Exception {
        String server = server(c);
        String cookie = null;
        try { cookie = CookieManager.getInstance().getCookie(server); } catch (Throwable t) {}
        // Without a WebView session cookie, the request is skipped and the cached list is kept.
        if (cookie == null || cookie.isEmpty()) return; // not logged in via the app — keep cached copy

        HttpURLConnection con = (HttpURLConnection) new URL(server + "api?action=reminders").openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        con.setRequestProperty("Cookie", cookie);
        con.setRequestProperty("Accept", "application/json");
        try {
            if (con.getResponseCode() != 200) return; // keep cache
            InputStream in = con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192]; int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            JSONObject j = new JSONObject(buf.toString("UTF-8"));
            // ok false leaves the cache unchanged, on false turns reminders off, and a missing
            // items array keeps the old list.
            if (!j.optBoolean("ok")) return;
            if (!j.optBoolean("on")) {
                prefs(c).edit().putBoolean("rem_on", false).apply();
                cancelAll(c);
                return;
            }
            JSONArray items = j.optJSONArray("items");
            if (items != null) prefs(c).edit().putString("rem_items", items.toString()).apply();
        } finally { con.disconnect(); }
    }

    /** Cached debtors whose promised date is today or earlier (owed ≥ $0.01). */
    static List<JSONObject> dueItems(Context c) {
        List<JSONObject> out = new ArrayList<>();
        // Local-time yyyy-MM-dd is zero-padded and fixed-width, so comparing the strings orders
        // them the same way as the dates; earlier or equal dates count as due.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        try {
            JSONArray a = new JSONArray(prefs(c).getString("rem_items", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                if (it == null) continue;
                String d = it.optString("date", "");
                if (d.isEmpty() || d.compareTo(today) > 0) continue;
                // Missing or sub-cent owed amounts are skipped.
                if (it.optDouble("owed", 0) < 0.01) continue;
                out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ── notification ───────────────────────────────────────────────────────────

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once, so its name and description keep the language in use
        // at that moment.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        boolean so = so(c);
        NotificationChannel ch = new NotificationChannel(CHANNEL,
            so ? "Ballamaha bixinta" : "Pay-back reminders",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(so ? "Macaamiisha maanta lacag bixinaya" : "Customers who promised to pay today");
        ch.setSound(alarmSound(), new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{ 0, 800, 400, 800, 400, 800 });
        ch.setBypassDnd(true); // ring through Do Not Disturb like a real alarm
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    static Uri alarmSound() {
        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Falls back to the ringtone and then the notification default; the result may still be
        // null.
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return u;
    }

    /** @param test true = round-trip test ping instead of the due-customers list. */
    static void ring(Context c, List<JSONObject> due, boolean test) {
        // When test is false, due must be non-empty because get(0) is read below; check() returns
        // early on an empty list.
        if (!allowed(c)) return;
        channel(c);
        boolean so = so(c);
        String title, text;
        Notification.InboxStyle inbox = new Notification.InboxStyle();
        if (test) {
            title = so ? "Tijaabo: Ballamaha bixinta" : "Test: Pay-back reminders";
            text  = so ? "Taleefankan wuu dhawaaqi karaa marka app-ka xiran yahay ✔"
                       : "This phone can ring while the app is closed ✔";
        } else {
            JSONObject first = due.get(0);
            if (due.size() == 1) {
                title = so ? "Maanta waa ballanta bixinta" : "Pay-back due today";
            } else {
                title = so ? ("Ballamaha bixinta: " + due.size() + " macmiil")
                           : ("Pay-back due: " + due.size() + " customers");
            }
            text = line(first, so);
            for (JSONObject it : due) inbox.addLine(line(it, so));
            inbox.setSummaryText(so ? "Tabo si aad u furto Damal POS" : "Tap to open Damal POS");
        }

        // Tapping opens MainActivity with the extra open=customers; CLEAR_TOP reuses an existing
        // instance rather than stacking a new one.
        Intent open = new Intent(c, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("open", "customers");
        int pf = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent tap = PendingIntent.getActivity(c, 10, open, pf);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notify)
         .setContentTitle(title)
         .setContentText(text)
         .setContentIntent(tap)
         .setAutoCancel(true)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setColor(0xFF0B2D5B);
        if (!test) b.setStyle(inbox);
        if (Build.VERSION.SDK_INT < 26) {
            // pre-O ignores channels: sound + heads-up + vibration come from the builder
            b.setPriority(Notification.PRIORITY_MAX)
             .setSound(alarmSound(), new AudioAttributes.Builder()
                 .setUsage(AudioAttributes.USAGE_ALARM).build())
             .setVibrate(new long[]{ 0, 800, 400, 800, 400, 800 });
        }
        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT; // repeat the sound until the notification is handled
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test ping posts under its own id, so it can't replace a real alarm.
        if (nm != null) nm.notify(test ? NOTE_TEST : NOTE_ID, n);
    }

    private static String line(JSONObject it, boolean so) {
        String name = it.optString("name", "?");
        String owed = it.optString("owed_text", "");
        // The server's owed_text is preferred; otherwise owed is formatted, so 12.5 becomes
        // "$12.50", and a missing name shows "?".
        if (owed.isEmpty()) owed = String.format(Locale.US, "$%.2f", it.optDouble("owed", 0));
        return so ? (name + " waa inuu bixiyaa " + owed)
                  : (name + " should pay " + owed);
    }
}
