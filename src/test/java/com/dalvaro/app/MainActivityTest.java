/*
 * Robolectric tests that drive MainActivity the way its page would, through the Bridge object the
 * activity registers on its WebView under the name "Android". The field initializers build a fresh
 * activity from the package's launch intent for each test and pull that bridge back out of the
 * WebView's shadow, so every test starts from onCreate's state. Each action is then checked where
 * it leaves the app: the started intent, the WebView's last loaded URL, the latest dialog, the
 * file provider read through the content resolver, or the shadowed vibrator and print manager.
 */
package com.dalvaro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 9 and 14: the page's actions through the Bridge that MainActivity attached. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The launch intent carries no open extra, so load uses the plain server address with no
     * customers query.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalvaro.app")).setup().get();
    /**
     * This is the same Bridge instance MainActivity passed to addJavascriptInterface, so calls
     * made here reach this activity.
     */
    private final Bridge bridge = (Bridge) shadowOf(activity.web).getJavascriptInterface("Android");
    private final ContentResolver resolver = activity.getContentResolver();

    @Test public void startShowsTheSavedServerWithTheBridge() {
        // Nothing is saved by this test, so this is the address Reminders.server returns before
        // any change.
        assertEquals("https://server.example/", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals("Damal POS", activity.getTitle().toString());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        assertTrue(bridge.canPickFiles());
        // onCreate sets this before creating the WebView.
        assertSame(activity.getApplicationContext(), Alarm.appContext);
    }

    @Test public void changeServerSavesTheAddressWithASlashAndIgnoresAnEmptyOne() {
        // An empty answer hits the early return in the OK handler, so the stored address stays as
        // it was. The helper returns what the field offered, which is the current address.
        assertEquals("https://server.example/", answerServer(""));
        assertEquals("https://server.example/", Reminders.server(activity));
        // Surrounding spaces are trimmed and a trailing slash is added before the address is saved
        // and loaded, so the two checks below see the same string.
        answerServer("  http://shop.test:8080 ");
        assertEquals("http://shop.test:8080/", Reminders.server(activity));
        assertEquals("http://shop.test:8080/", shadowOf(activity.web).getLastLoadedUrl());
    }

    /** Answers the server dialog with text; returns the address it offered. */
    private String answerServer(String text) {
        // The bridge call shows the server dialog, and ShadowAlertDialog hands back the most
        // recent one.
        bridge.changeServer();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText that askServer prefilled with the current
        // address.
        EditText field = (EditText) shadowOf(dialog).getView();
        String offered = field.getText().toString();
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper, so the save and the load are
        // finished before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return offered;
    }

    /** Robolectric has no print service, so the job is caught where the code hands it to the system. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static because Robolectric creates the shadow itself; the test reads the last printed
         * title from here. Returning null is enough because printPage never uses the returned job.
         */
        static String job;
        @Implementation protected PrintJob print(String title, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = title;
            return null;
        }
    }

    /**
     * Installs the print shadow for this one test only.
     */
    @Config(shadows = ShadowPrintManager.class)
    @Test public void printHandsAJobUnderTheTitleToTheSystem() {
        bridge.print("Receipt 12");
        assertEquals("Receipt 12", ShadowPrintManager.job);
    }

    @Test public void openUrlStartsTheBrowserAndSurvivesNoApp() {
        bridge.openUrl("https://shop.test/receipt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.test/receipt", view.getDataString());
        // From here on Robolectric throws ActivityNotFoundException for an intent that no activity
        // resolves. MainActivity.start swallows it, so nothing is recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.openUrl("nothing:here");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * With auto true the ACTION_SEND intent is started directly. The decoded bytes land under the
     * provider's shared path and are read back through the resolver.
     */
    @Test public void shareFileSendsItsBytesThroughTheProvider() throws Exception {
        byte[] receipt = "paid 12.50".getBytes(StandardCharsets.UTF_8);
        bridge.shareFile("receipt.txt", "text/plain", Base64.encodeToString(receipt, Base64.DEFAULT), "Receipt", "Thanks", true);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Receipt", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thanks", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The name the page gave becomes the last path segment under shared, with no renaming.
        assertEquals("content://com.dalvaro.app.files/shared/receipt.txt", uri.toString());
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(receipt, in.readAllBytes()); }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("receipt.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size column is the count of bytes written, which is 10 for this text.
            assertEquals(receipt.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // With auto false the same send intent is wrapped in a system chooser titled with the
        // share title.
        bridge.shareFile("receipt.txt", "text/plain", Base64.encodeToString(receipt, Base64.DEFAULT), "Receipt", "Thanks", false);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Receipt", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test public void filesRefusesOtherFoldersAndHiddenNamesAndTypesUnknownFilesAsBytes() throws Exception {
        // Called first so the shared folder exists before the hidden file is created inside it.
        Files.folder(activity, "shared");
        new java.io.File(activity.getCacheDir(), "shared/.secret").createNewFile();
        // Each path is refused both ways, with query giving null and open throwing
        // FileNotFoundException: a folder other than shared, a dot-file, a parent segment, and the
        // bare folder.
        for (String path : new String[] { "other/a.txt", "shared/.secret", "shared/..", "shared" }) {
            Uri uri = Uri.parse("content://com.dalvaro.app.files/" + path);
            assertNull(path, resolver.query(uri, null, null, null, null));
            try { resolver.openInputStream(uri); fail(path); } catch (FileNotFoundException expected) {}
        }
        // A name with no extension falls back to the generic byte type.
        assertEquals("application/octet-stream", resolver.getType(Uri.parse("content://com.dalvaro.app.files/shared/notes")));
    }

    @Test public void fileInputGetsThePickedFileThePhotoOrNothing() throws Exception {
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://gallery/7");

        // Three rounds run on one chrome client, each answered through onActivityResult: a gallery
        // pick, a camera shot, and a cancel. The answers list records what each callback received,
        // in order.
        assertTrue(chrome.onShowFileChooser(activity.web, answers::add, new Picker()));
        // The page's own intent from Picker.createIntent rides inside the chooser as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        chrome.onShowFileChooser(activity.web, answers::add, new Picker());
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera is the single extra initial intent, and it carries the photo URI as its
        // output.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = resolver.openOutputStream(photo)) { out.write(1); } // the camera app's part
        // Null data means the camera path, so the answer falls back to the stored photo URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        chrome.onShowFileChooser(activity.web, answers::add, new Picker());
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[] { picked }, answers.get(0));
        assertArrayEquals(new Uri[] { photo }, answers.get(1));
        // The photo URI points into the provider's photos folder, and the byte written above reads
        // back from it.
        assertEquals("photos", photo.getPathSegments().get(0));
        try (InputStream in = resolver.openInputStream(photo)) { assertEquals(1, in.read()); }
        // A cancel answers with null rather than an empty array.
        assertNull(answers.get(2));
    }

    /** The page's file input, as the WebView describes it. */
    private static class Picker extends WebChromeClient.FileChooserParams {
        /**
         * MainActivity uses only createIntent; the other answers just satisfy the abstract class.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test public void appVersionIsTheManifestsVersionName() {
        // Read from the package info, so it follows the manifest of the build under test.
        assertEquals("1.0", bridge.appVersion());
    }

    @Test public void alarmVibratesUntilStoppedOrFortyFiveSecondsPass() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        bridge.alarm();
        assertTrue(shadowOf(vibrator).isVibrating());
        bridge.stopAlarm();
        assertFalse(shadowOf(vibrator).isVibrating());
        bridge.alarm();
        // At 44 seconds the timeout has not yet run; one more second reaches 45 and stops the
        // vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test public void settingsOpenThisAppsSystemScreens() {
        // Both settings intents name this package, one as an extra and the other as a package:
        // URI.
        bridge.openNotificationSettings();
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.dalvaro.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        bridge.openBatterySettings();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.dalvaro.app", battery.getDataString());
    }
}
