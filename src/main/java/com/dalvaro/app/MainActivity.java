/*
 * The shop's page in a full-screen WebView, with Bridge attached as "Android". Bridge posts the
 * view and activity work here; shareFile and versionName run on the bridge thread. A reminder's
 * tap arrives with open=customers, through onNewIntent when the activity is already running.
 */
package com.dalvaro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

/** The POS web app with the native bridge. */
public class MainActivity extends Activity {
    private static final int RC_PICK = 1, RC_NOTIFY = 2;

    WebView web;
    /** The page's pending file input, answered in onActivityResult. */
    private ValueCallback<Uri[]> picked;
    /** Where the camera, if chosen, writes its photo. */
    private Uri photo;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Alarm.appContext = getApplicationContext(); // lets the 45 s timeout cancel the vibration
        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The session cookie is also what Reminders.refreshFromServer sends.
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient()); // links stay inside the app
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return pickFiles(callback, params.createIntent());
            }
        });
        web.addJavascriptInterface(new Bridge(this), "Android");
        load(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    /** Leaving the app arms a check a minute out, beside the slot alarm. */
    @Override protected void onStop() {
        super.onStop();
        Reminders.soon(this);
    }

    /** The server's page, or its customers when a reminder was tapped. */
    private void load(Intent intent) {
        String url = Reminders.server(this);
        if ("customers".equals(intent.getStringExtra("open"))) url += "?open=customers";
        web.loadUrl(url);
    }

    void askServer() {
        EditText field = new EditText(this);
        field.setText(Reminders.server(this));
        new AlertDialog.Builder(this)
            .setTitle("Server")
            .setView(field)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                String url = field.getText().toString().trim();
                if (url.isEmpty()) return; // keep the old address
                if (!url.endsWith("/")) url += "/";
                Reminders.prefs(this).edit().putString("server", url).apply();
                web.loadUrl(url);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    void printPage(String title) {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        pm.print(title, web.createPrintDocumentAdapter(title), null);
    }

    void openExternal(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Runs on the bridge thread: writes the page's file to cache/shared and sends it. */
    void shareFile(String name, String mime, String b64, String title, String text, boolean auto) {
        File f = new File(Files.folder(this, "shared"), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Base64.decode(b64, Base64.DEFAULT));
        } catch (Exception e) { return; }
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, Files.uriFor(this, f))
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(auto ? send : Intent.createChooser(send, title));
    }

    String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    /** The page's picker, with the camera offered beside it; its photo goes to cache/photos. */
    private boolean pickFiles(ValueCallback<Uri[]> callback, Intent pick) {
        picked = callback;
        photo = Files.uriFor(this, new File(Files.folder(this, "photos"), "photo-" + System.currentTimeMillis() + ".jpg"));
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, photo)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(pick, null)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        startActivityForResult(chooser, RC_PICK); // the system's chooser is always there
        return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_PICK || picked == null) return;
        Uri[] result = null; // a cancel hands back none
        if (resultCode == RESULT_OK) {
            // A picked file comes as the result's data; the camera leaves it empty.
            result = new Uri[] { data != null && data.getData() != null ? data.getData() : photo };
        }
        picked.onReceiveValue(result);
        picked = null;
    }

    /** Asks for POST_NOTIFICATIONS the first time reminders are turned on, never again. */
    void askNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences p = Reminders.prefs(this);
        if (p.getBoolean("notify_asked", false)) return;
        p.edit().putBoolean("notify_asked", true).apply();
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, RC_NOTIFY);
    }

    void openNotificationSettings() {
        start(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    void openBatterySettings() {
        start(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getPackageName())));
    }

    /** An intent that no app takes does nothing. */
    private void start(Intent i) {
        try { startActivity(i); } catch (ActivityNotFoundException ignored) {}
    }
}
