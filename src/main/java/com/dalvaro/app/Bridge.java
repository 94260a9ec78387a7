/*
 * Exposes the activity to page JavaScript. Each @JavascriptInterface method is called on a WebView
 * background thread, so view and activity work is posted with runOnUiThread. Value-returning calls
 * and the Reminders storage calls run directly on that thread and answer JavaScript synchronously.
 */
package com.dalvaro.app;

import android.webkit.JavascriptInterface;

/** JS ↔ native bridge exposed to the web view. */
public class Bridge {
    private final MainActivity activity;
    Bridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface public void print(String jobTitle) {
        activity.runOnUiThread(() -> activity.printPage(jobTitle));
    }
    @JavascriptInterface public void changeServer() {
        activity.runOnUiThread(activity::askServer);
    }
    @JavascriptInterface public void openUrl(String url) {
        activity.runOnUiThread(() -> activity.openExternal(url));
    }
    /**
     * Unlike the other actions, this is not wrapped in runOnUiThread, so MainActivity.shareFile
     * runs on the bridge thread.
     */
    @JavascriptInterface public void shareFile(String name, String mime, String b64, String title, String text, boolean auto) {
        activity.shareFile(name, mime, b64, title, text, auto);
    }
    @JavascriptInterface public String appVersion() {
        return activity.versionName();
    }
    @JavascriptInterface public void alarm() {
        activity.runOnUiThread(() -> Alarm.start(activity));
    }
    @JavascriptInterface public void stopAlarm() {
        activity.runOnUiThread(() -> Alarm.stop(activity));
    }

    // ── Pay-back reminders ─────────────────────────────────────────────────────
    @JavascriptInterface public void setReminders(boolean on, String itemsJson, String lang) {
        Reminders.save(activity, on, itemsJson, lang);
        // Preferences are saved and alarms armed before the permission prompt is queued, so the
        // setting stays stored even if the prompt is refused; remindersAllowed() tells the page
        // whether anything will actually show.
        if (on) activity.runOnUiThread(activity::askNotificationPermissionOnce);
    }
    @JavascriptInterface public void clearReminders() {
        Reminders.clear(activity);
    }
    @JavascriptInterface public void reminderSeen() {
        Reminders.seen(activity);
    }
    @JavascriptInterface public boolean remindersAllowed() {
        return Reminders.allowed(activity);
    }
    @JavascriptInterface public void openNotificationSettings() {
        activity.runOnUiThread(activity::openNotificationSettings);
    }
    /**
     * Returns false without arming anything when notifications are blocked, so the page can tell
     * the user at once instead of waiting a minute for a ping that can't appear.
     */
    @JavascriptInterface public boolean testReminder() {
        return Reminders.test(activity);
    }
    @JavascriptInterface public void openBatterySettings() {
        activity.runOnUiThread(activity::openBatterySettings);
    }

    /** Lets the web side know file picking works. */
    @JavascriptInterface public boolean canPickFiles() { return true; }
}
