/*
 * Robolectric tests of the reminder flow, driven from two sides: the page's calls through the
 * Bridge, and alarms fired from the shadowed AlarmManager. An activity built through a controller
 * supplies the bridge and allows lifecycle steps such as newIntent and stop. Results are read from
 * scheduled alarms, posted notifications and the reminder preferences. One test stands up a local
 * HttpServer as the shop's API to check that the refresh carries the WebView session cookie.
 * Because the receiver finishes on its own thread, waitFor polls for results.
 */
package com.dalvaro.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 10 to 13, 15 and 16: the reminders as the page and the alarms drive them. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * The ids under which the due reminder and the test ping are looked up in the notification
     * shadow.
     */
    private static final int NOTE_ID = 7001, NOTE_TEST = 7002;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller rather than just the activity, so tests can send newIntent or run pause
     * and stop.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final Bridge bridge = (Bridge) shadowOf(activity.web).getJavascriptInterface("Android");
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final String today = day(0);
    /**
     * One debt of 12.5 promised for today, written with single quotes, which org.json's parser
     * accepts.
     */
    private final String dueToday = "[{'name':'Amina','date':'" + today + "','owed':12.5}]";

    /**
     * Formats the local date the given number of days from now as yyyy-MM-dd, for example 1 for
     * tomorrow. The US locale keeps the digits ASCII.
     */
    private static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test public void setRemindersArmsTheNextSlotAsksPermissionOnceAndOffCancels() {
        // Turning reminders on stores the items verbatim under rem_items and schedules one slot
        // alarm.
        bridge.setReminders(true, dueToday, "en");
        assertEquals(dueToday, Reminders.prefs(app).getString("rem_items", null));
        Calendar slot = Calendar.getInstance();
        slot.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(slot.getTimeInMillis() > System.currentTimeMillis());
        // The slot is later than now, within a day, and falls on one of Reminders.HOURS.
        assertTrue(slot.getTimeInMillis() < System.currentTimeMillis() + 24 * 3600 * 1000);
        assertTrue(Arrays.stream(Reminders.HOURS).anyMatch(h -> h == slot.get(Calendar.HOUR_OF_DAY)));
        // Minutes times 60 plus seconds equals 5 only at minute 0, second 5, so the slot is five
        // seconds past the hour.
        assertEquals(5, slot.get(Calendar.MINUTE) * 60 + slot.get(Calendar.SECOND));
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A second activity shares the same preferences, where notify_asked is already set, so it
        // makes no permission request.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Bridge) shadowOf(later.web).getJavascriptInterface("Android")).setReminders(true, dueToday, "en");
        assertNull(shadowOf(later).getLastRequestedPermission());

        // Turning reminders off cancels every scheduled alarm.
        bridge.setReminders(false, dueToday, "en");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void slotAlarmRefreshesWithTheSessionRingsForTheDueRearmsAndObeysOff() throws Exception {
        // One-element arrays let the handler lambda read a reply the test changes later and record
        // the cookie it saw.
        String[] reply = { "{'ok':true,'on':true,'items':" + dueToday + "}" }, cookie = new String[1];
        // Port 0 lets the system choose a free port, which is read back when the address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", ex -> {
            if ("action=reminders".equals(ex.getRequestURI().getQuery())) cookie[0] = ex.getRequestHeaders().getFirst("Cookie");
            // Single quotes become double quotes so the reply is plain JSON.
            byte[] body = reply[0].replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Reminders.prefs(app).edit().putString("server", address).apply();
            // The session cookie is stored for the server's address, and the refresh is expected
            // to send it back.
            CookieManager.getInstance().setCookie(address, "session=s1");
            shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
            // Turned on with no items, so anything due afterwards must come from the server.
            bridge.setReminders(true, "[]", "en");

            fire(alarms.peekNextScheduledAlarm());
            // Waits for both the notification and a re-armed alarm.
            waitFor(() -> notes.getNotification(NOTE_ID) != null && !alarms.getScheduledAlarms().isEmpty());
            assertEquals("session=s1", cookie[0]);
            assertTrue(Reminders.prefs(app).getString("rem_items", "").contains("Amina"));
            Notification n = notes.getNotification(NOTE_ID);
            assertEquals("Pay-back due today", n.extras.getString(Notification.EXTRA_TITLE));
            // For English text, 12.5 is shown with a dollar sign and two decimals as $12.50.
            assertEquals("Amina should pay $12.50", n.extras.getString(Notification.EXTRA_TEXT));

            // A reply with on false makes the next refresh turn reminders off.
            reply[0] = "{'ok':true,'on':false}";
            fire(alarms.peekNextScheduledAlarm());
            waitFor(() -> !Reminders.isOn(app));
        } finally {
            server.stop(0);
        }
    }

    @Test public void testReminderIsFalseWhenBlockedElseItsAlarmPostsTheTestPing() throws Exception {
        // Without the permission, the test reminder is refused.
        assertFalse(bridge.testReminder());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        notes.setNotificationsEnabled(false);
        assertFalse(bridge.testReminder());
        // A refused test schedules nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        notes.setNotificationsEnabled(true);
        assertTrue(bridge.testReminder());
        ShadowAlarmManager.ScheduledAlarm ping = alarms.peekNextScheduledAlarm();
        // The ping is armed a minute out, allowing two seconds either way for time spent in the
        // test.
        assertEquals(60000, ping.triggerAtTime - System.currentTimeMillis(), 2000);
        fire(ping);
        waitFor(() -> notes.getNotification(NOTE_TEST) != null);
        // Only the test notification is posted, not the due reminder.
        assertNull(notes.getNotification(NOTE_ID));
    }

    @Test public void seenQuietsTheNextHourAndClearStopsEverything() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        bridge.setReminders(true, dueToday, "en");
        Reminders.check(app);
        assertNotNull(notes.getNotification(NOTE_ID));

        // Marking the reminder seen cancels it and keeps the next check quiet.
        bridge.reminderSeen();
        assertNull(notes.getNotification(NOTE_ID));
        Reminders.check(app);
        assertNull(notes.getNotification(NOTE_ID));
        // Moving the seen time back 61 minutes ends the quiet spell, so the next check posts
        // again.
        Reminders.prefs(app).edit().putLong("rem_seen_at", System.currentTimeMillis() - 61 * 60 * 1000).apply();
        Reminders.check(app);
        assertNotNull(notes.getNotification(NOTE_ID));

        // Clearing removes the notification, the on flag, the stored items and all alarms.
        bridge.clearReminders();
        assertNull(notes.getNotification(NOTE_ID));
        assertFalse(Reminders.isOn(app));
        assertTrue(Reminders.dueItems(app).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void dueItemsKeepsDatedDebtsOfACentOrMoreDueByToday() {
        // A (today, 1) and B (long past, exactly 0.01) stay. C (tomorrow), D (0.004, under a cent)
        // and E (no date) are dropped. The items are saved with on false, yet dueItems still
        // returns them, in their saved order.
        Reminders.save(app, false, "[{'name':'A','date':'" + today + "','owed':1}, {'name':'B','date':'2020-01-01','owed':0.01},"
            + " {'name':'C','date':'" + day(1) + "','owed':5}, {'name':'D','date':'" + today + "','owed':0.004}, {'name':'E','owed':5}]", "en");
        List<String> names = new ArrayList<>();
        for (JSONObject it : Reminders.dueItems(app)) names.add(it.optString("name"));
        assertEquals(Arrays.asList("A", "B"), names);
    }

    @Test public void tappingTheReminderOpensCustomersInTheRunningOrANewActivity() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        bridge.setReminders(true, dueToday, "en");
        Reminders.check(app);
        // The PendingIntent's saved intent is what a tap would send.
        Intent tap = shadowOf(notes.getNotification(NOTE_ID).contentIntent).getSavedIntent();
        // The running activity receives it through onNewIntent.
        controller.newIntent(tap);
        assertEquals("https://server.example/?open=customers", shadowOf(activity.web).getLastLoadedUrl());
        // The same intent starting a new activity goes through onCreate instead.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://server.example/?open=customers", shadowOf(started.web).getLastLoadedUrl());
    }

    @Test public void leavingTheAppArmsACheckAMinuteOutBesideTheSlot() {
        bridge.setReminders(true, dueToday, "en");
        // Stopping runs onStop, which adds a check a minute out beside the slot alarm, giving two
        // alarms.
        controller.pause().stop();
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The minute check is the earliest alarm scheduled.
        assertEquals(60000, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 2000);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the fired broadcast be delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ReminderReceiver works on a thread of its own. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, then asserts, so a timeout fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }
}
