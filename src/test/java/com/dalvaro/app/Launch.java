/*
 * Starts the app under Robolectric, as the launcher would: mvn -B test -Dtest=Launch -Dserver=http://127.0.0.1:8080/
 * Its name keeps it out of the plain test run.
 */
package com.dalvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        if (server != null) Reminders.prefs(app).edit().putString("server", server).apply();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Loaded: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("Title: " + a.getTitle());
    }
}
