/*
 * Checks that opening MainActivity starts EveeLocationService, and that the service, built from
 * that intent and created, enters the foreground with notification id 2001 and the ic_stat_evee
 * small icon.
 */
package com.teldelor.familia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsServiceWithForegroundNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EveeLocationService.class.getName(), started.getComponent().getClassName());

        // Only onCreate runs here, so the foreground notification is expected from onCreate, not
        // from onStartCommand.
        EveeLocationService service = Robolectric.buildService(EveeLocationService.class, started).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(2001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_stat_evee, n.getSmallIcon().getResId());
    }
}
