/*
 * Drives the app by hand inside Robolectric and prints what happens, with no assertions. It writes
 * the server host and member id into the app's preferences, then takes one of two paths. The
 * drop-in path opens the call screen and reports the URL its WebView loaded, or the toast shown
 * instead. The location path opens MainActivity, builds the service from the intent it started,
 * and feeds it GPS fixes from a CSV file. After each fix, passar advances app time, fires due
 * alarms into the service as start commands, and prints notifications it has not printed before.
 */
package com.teldelor.familia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric, as the README shows; not part of the test run.
 * -Dhost=server URL, -Dmembro=member id, then -Dfixes=CSV of lat,lon,speed km/h,accuracy m, or -Ddropin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teldelor.familia")
public class AppLauncher {
    /**
     * Keyed by object identity: a notification prints when its object is new, so a repost under an
     * existing id with a fresh Notification prints again, while the same object seen on later
     * passes does not.
     */
    private final Set<Notification> mostradas = Collections.newSetFromMap(new IdentityHashMap<>());
    private Application app;

    @Test
    public void run() throws Exception {
        // Moves the shadow wall clock to the host's current time, so fix timestamps and the app's
        // time arithmetic work from a real date instead of the shadow's starting value.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        // Written with commit, which is synchronous, before any component is built, so the values
        // are in place when the app starts.
        app.getSharedPreferences("evee_fam_prefs", Context.MODE_PRIVATE).edit()
                .putString("host", System.getProperty("host", "http://127.0.0.1:8765"))
                .putString("membro", System.getProperty("membro", "renato")).commit();
        // -Ddropin with any value takes the drop-in path only, and no fixes are read.
        if (System.getProperty("dropin") != null) {
            dropIn();
            return;
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<EveeLocationService> service =
                Robolectric.buildService(EveeLocationService.class, shadowOf(app).getNextStartedService()).create();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String linha : Files.readAllLines(Paths.get(System.getProperty("fixes", "fixes.csv")))) {
            // Each line is lat,lon,speed,accuracy; a blank line splits into one empty field and is
            // skipped, and a non-numeric field, such as a header, throws NumberFormatException and
            // ends the run.
            String[] c = linha.trim().split(",");
            if (c.length < 4) continue;
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(Double.parseDouble(c[0]));
            loc.setLongitude(Double.parseDouble(c[1]));
            // Location speed is in m/s, so 36 km/h becomes 36 / 3.6 = 10 m/s.
            loc.setSpeed(Float.parseFloat(c[2]) / 3.6f);
            loc.setAccuracy(Float.parseFloat(c[3]));
            loc.setTime(ShadowSystem.currentTimeMillis());
            // Both times come from the shadow clocks, so the fix is current by the app's time.
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            System.out.println("fix " + linha.trim());
            shadowOf(lm).simulateLocation(loc);
            // Five seconds of app time pass between fixes, however long the real run takes.
            passar(service, 5);
        }
        // Eight more passes, 40 s of app time, let the timers and alarms due after the last fix
        // run.
        for (int i = 0; i < 8; i++) passar(service, 5);
    }

    /** Runs the clock on by the given seconds, fires the alarm when due, and prints new notifications. */
    private void passar(ServiceController<EveeLocationService> service, int segundos) throws InterruptedException {
        // Runs what is already queued, then gives background threads, such as network calls, 400
        // ms of real time to answer and post back, then advances the looper clock by segundos,
        // running each task due in that span.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(400);
        ShadowLooper.idleMainLooper(segundos, TimeUnit.SECONDS);
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarmes.getScheduledAlarms()) {
            // An alarm fires once its trigger time is not after the elapsed-realtime clock and it
            // has a PendingIntent; firing does not remove it from the scheduled list, so unless
            // the service cancels or replaces it, it fires again on every later pass.
            if (a.getTriggerAtMs() <= SystemClock.elapsedRealtime() && a.operation != null) {
                System.out.println("alarme");
                // The alarm's saved intent reaches the service through onStartCommand with startId
                // 1.
                service.withIntent(shadowOf(a.operation).getSavedIntent()).startCommand(0, 1);
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (mostradas.add(sbn.getNotification())) {
                System.out.println("notificação " + sbn.getId() + ": "
                        + shadowOf(sbn.getNotification()).getContentTitle() + " | "
                        + shadowOf(sbn.getNotification()).getContentText());
            }
        }
    }

    private void dropIn() throws Exception {
        ActivityController<DropInCallActivity> tela = Robolectric.buildActivity(DropInCallActivity.class).setup();
        String url = null;
        // Polls up to 400 times, 25 ms apart (about 10 s), stopping as soon as the WebView reports
        // a URL or a toast appears.
        for (int i = 0; i < 400 && url == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            android.view.ViewGroup content = tela.get().findViewById(android.R.id.content);
            // Expects the WebView to be the first child of the first view under the content frame;
            // any other layout makes this cast or getChildAt fail.
            url = shadowOf((android.webkit.WebView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0))
                    .getLastLoadedUrl();
        }
        System.out.println(url != null ? "WebView carregou " + url : "Toast: " + ShadowToast.getTextOfLatestToast());
        // Destroying the screen and then sleeping 500 ms leaves real time for work started by the
        // destroy, such as a request, before the run ends.
        tela.destroy();
        Thread.sleep(500);
    }
}
