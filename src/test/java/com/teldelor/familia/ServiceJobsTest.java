/*
 * Tests EveeLocationService end to end in Robolectric. setUp moves the shadow clock to today,
 * starts a FakeFamilyServer, grants location and stores its host with member renato. Each test
 * creates the service, pushes GPS fixes through the shadow LocationManager with fix, and moves app
 * time with avancar. It then reads the bodies the service posted or the notifications it raised.
 * Uploads run off the main thread, so results are read with blocking waits (upload, proximo,
 * notificada). Ids used: 2001 foreground, 2002 finished trip, 2012 server alert, 2010 also raised
 * from the alert reply, 2015 road hazard.
 */
package com.teldelor.familia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** The service's jobs through the LocationManager, with the app's clock under the test's control. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teldelor.familia")
public class ServiceJobsTest {
    private FakeFamilyServer server;
    private Application app;
    private ServiceController<EveeLocationService> controller;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // the app's clock starts at today's date, not near zero
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = new FakeFamilyServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("evee_fam_prefs", Context.MODE_PRIVATE).edit()
                .putString("host", server.url()).putString("membro", "renato").commit();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void iniciar() {
        // create() runs onCreate only; tests that need onStartCommand send it themselves through
        // the controller.
        controller = Robolectric.buildService(EveeLocationService.class).create();
    }

    /** A GPS fix at the app's current time, speed in km/h, accuracy in m; optional bearing. */
    private void fix(double lat, double lon, float kmh, float precisao, float... bearing) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // Location speed is in m/s: 36 km/h becomes 10 m/s.
        loc.setSpeed(kmh / 3.6f);
        loc.setAccuracy(precisao);
        // Bearing is in degrees, 0 north and 180 south; without it the fix carries no bearing.
        if (bearing.length > 0) loc.setBearing(bearing[0]);
        loc.setTime(ShadowSystem.currentTimeMillis());
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        // Idling here makes the location listener run before fix returns, so tests can check
        // main-thread effects right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void avancar(int segundos) {
        // Advances the shadow clock by segundos, running each main-looper task due in that span,
        // such as the service's timers.
        ShadowLooper.idleMainLooper(segundos, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The next upload whose body contains the given text, skipping others. */
    private JSONObject upload(String contendo) throws Exception {
        String b;
        // Skips location uploads until one contains the text; proximo returns null once 10 s pass
        // with none, which ends the loop with null.
        while ((b = server.proximo("/api/familia/localizacao")) != null) {
            if (b.contains(contendo)) return new JSONObject(b);
        }
        return null;
    }

    private boolean notificada(int id) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 s, because notifications that follow a server
        // reply come after the upload thread has its answer.
        for (int i = 0; i < 100; i++) {
            if (shadowOf(nm).getNotification(id) != null) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void fixIsUploadedWithMemberAndFields() throws Exception {
        iniciar();
        fix(-23.30, -51.90, 0, 10);
        // A lat of -23.30 is written in JSON as -23.3, so this text matches the upload carrying
        // this fix.
        JSONObject b = upload("-23.3");
        assertNotNull(b);
        assertEquals("renato", b.getString("membro_id"));
        assertEquals(-51.90, b.getDouble("lon"), 1e-9);
        assertEquals(10.0, b.getDouble("precisao"), 1e-6);
        assertTrue(b.has("bateria") && b.has("carregando") && b.has("em_deslocamento") && b.has("distancia_km"));
        assertEquals(false, b.getBoolean("wifi_casa"));
    }

    @Test
    public void failedUploadsAreQueuedAndSentAsBatchOffline() throws Exception {
        // The 500 reply makes the first upload fail, so its fix must be kept and resent.
        server.responder("/api/familia/localizacao", 500, "{}");
        iniciar();
        fix(-23.30, -51.90, 0, 10);
        assertNotNull(upload("-23.3"));
        Thread.sleep(300); // the upload thread queues the fix after the 500 reply
        server.responder("/api/familia/localizacao", 200, "{}");
        // Within these 21 s the service sends again, now with a 200 reply, and that body must
        // carry the kept fix, with its ts, in batch_offline.
        avancar(21);
        JSONObject b = upload("batch_offline");
        assertNotNull(b);
        JSONObject off = b.getJSONArray("batch_offline").getJSONObject(0);
        assertEquals(-23.30, off.getDouble("lat"), 1e-9);
        assertTrue(off.has("ts"));
    }

    @Test
    public void tripIsDetectedSentAndNotified() throws Exception {
        iniciar();
        double lat = -23.30;
        // Eight fixes 0.0009° of latitude apart (about 100 m) every 10 s match 36 km/h, about 700
        // m south in all.
        for (int i = 0; i < 8; i++) {
            fix(lat - i * 0.0009, -51.90, 36, 10);
            avancar(10);
        }
        // Movement at 36 km/h must be typed carro.
        assertEquals("carro", upload("\"em_deslocamento\":true").getString("tipo_atividade"));
        double fim = lat - 7 * 0.0009;
        // the first stopped reading still counts as the trip; the stop timer starts on the second.
        // Stopped fixes step 3 m, as the GPS listener skips moves under 2 m.
        fix(fim + 0.00003, -51.90, 0, 10);
        avancar(5);
        fix(fim, -51.90, 0, 10);
        // Together with the 5 s before, 56 s stopped; the next stopped fix must close the trip and
        // post its route.
        avancar(51);
        fix(fim + 0.00003, -51.90, 0, 10);
        String rota = server.proximo("/api/familia/percurso/finalizar");
        assertNotNull(rota);
        JSONObject r = new JSONObject(rota);
        // About 700 m were driven, so at least 0.4 km; the route's first [lat, lon] point is the
        // first fix of the trip.
        assertTrue(r.getDouble("km_total") >= 0.4);
        assertTrue(r.getJSONArray("pontos").length() >= 5);
        assertEquals(lat, r.getJSONArray("pontos").getJSONArray(0).getDouble(0), 1e-9);
        assertTrue(notificada(2002));
    }

    @Test
    public void serverAlertsAreRaisedOnceEach() throws Exception {
        server.responder("/api/familia/localizacao", 200,
                "{\"alerta_pendente\":{\"id\":\"a1\",\"tipo\":\"sos\",\"motivo\":\"Socorro\",\"membro_nome\":\"Ana\"},"
                        + "\"modo_baba_despertar\":{\"sessao_id\":\"s1\",\"lucas\":{\"hora\":\"07:10\",\"nome\":\"Lucas\"}}}");
        iniciar();
        fix(-23.30, -51.90, 0, 10);
        assertTrue(notificada(2012));
        assertTrue(notificada(2010));
        assertEquals("🚨 ALERTA: Ana", shadowOf(shadowOf(nm).getNotification(2012)).getContentTitle());
        // The same reply, with ids a1 and s1, keeps coming back; after cancelling what was shown,
        // the next upload must raise neither notification again.
        nm.cancelAll();
        avancar(21);
        fix(-23.30, -51.90, 0, 10);
        assertNotNull(upload("-23.3"));
        // Gives the upload thread time to handle the reply before absence is checked.
        Thread.sleep(500);
        assertNull(shadowOf(nm).getNotification(2012));
        assertNull(shadowOf(nm).getNotification(2010));
    }

    /** Starts the service with the server serving these hazards, and waits for them to be cached. */
    private void iniciarComPerigos(String perigos) throws Exception {
        server.responder("/api/perigos_via", 200, "{\"perigos\":[" + perigos + "]}");
        iniciar();
        assertNotNull(server.proximo("/api/perigos_via"));
        // Waits up to about 5 s for the hazards to land in the perigos_via_cache preference, so
        // later fixes are matched against them.
        for (int i = 0; i < 100 && !app.getSharedPreferences("evee_fam_prefs", 0).contains("perigos_via_cache"); i++) {
            Thread.sleep(50);
        }
        assertTrue(app.getSharedPreferences("evee_fam_prefs", 0).getString("perigos_via_cache", "").contains("p1"));
    }

    @Test
    public void hazardAheadIsFetchedCachedAndNotified() throws Exception {
        // p1 lies 0.0005° (about 55 m) north, within its 100 m radius, and the fix heads north at
        // 40 km/h.
        iniciarComPerigos("{\"id\":\"p1\",\"tipo\":\"buraco\",\"titulo\":\"Buraco\",\"lat\":-23.2995,\"lon\":-51.90,\"heading\":0,\"raio_m\":100}");
        fix(-23.30, -51.90, 40, 5, 0f);
        // Checked with no wait, so the alert is expected within the fix's own main-thread
        // handling.
        assertNotNull(shadowOf(nm).getNotification(2015));
    }

    @Test
    public void hazardsKeepTheirHeadingWindowAndCooldown() throws Exception {
        // p1 lies north, p2 south; both are for northbound traffic
        iniciarComPerigos("{\"id\":\"p1\",\"tipo\":\"buraco\",\"titulo\":\"Buraco\",\"lat\":-23.2995,\"lon\":-51.90,\"heading\":0,\"raio_m\":100},"
                + "{\"id\":\"p2\",\"tipo\":\"lombada\",\"titulo\":\"Lombada\",\"lat\":-23.3005,\"lon\":-51.90,\"heading\":0,\"raio_m\":100}");
        // Heading south: p1 is behind, and p2, though ahead, is for northbound traffic, so nothing
        // is raised.
        fix(-23.30, -51.90, 40, 5, 180f);
        assertNull(shadowOf(nm).getNotification(2015));
        avancar(5);
        // 3 m north and heading north, p1 is ahead, so its alert is raised.
        fix(-23.30003, -51.90, 40, 5, 0f);
        assertTrue(shadowOf(shadowOf(nm).getNotification(2015)).getContentTitle().toString().startsWith("⚠️ Buraco"));
        nm.cancelAll();
        // 10 s later the same hazard is ahead again, but it must stay silent.
        avancar(10);
        fix(-23.30, -51.90, 40, 5, 0f);
        assertNull(shadowOf(nm).getNotification(2015));
        // 191 s after the first alert the same hazard must be raised again.
        avancar(181);
        fix(-23.30003, -51.90, 40, 5, 0f);
        assertNotNull(shadowOf(nm).getNotification(2015));
    }

    @Test
    public void startCommandAndHeartbeatResendThePositionWithoutNewFix() throws Exception {
        iniciar();
        fix(-23.30, -51.90, 0, 10);
        assertNotNull(upload("-23.3"));
        // A start command with ACTION_HEARTBEAT must resend the last position without a new fix.
        controller.withIntent(new Intent("ACTION_HEARTBEAT")).startCommand(0, 1);
        assertNotNull(upload("-23.3"));
        // With no fix and no command for 26 s, the last position must be sent again.
        avancar(26);
        assertNotNull(upload("-23.3"));
    }

    @Test
    public void activityTypeFollowsSpeed() throws Exception {
        iniciar();
        fix(-23.30, -51.90, 0, 10);
        avancar(10);
        // Steps of 0.0005° (about 55 m) every 10 s with 5 km/h fixes must count as moving and be
        // typed caminhada.
        fix(-23.3005, -51.90, 5, 10);
        avancar(10);
        fix(-23.3010, -51.90, 5, 10);
        assertEquals("caminhada", upload("\"em_deslocamento\":true").getString("tipo_atividade"));
        avancar(10);
        // A 10 km/h fix must switch the type to corrida within 7 s.
        fix(-23.3015, -51.90, 10, 10);
        avancar(7);
        assertNotNull(upload("\"tipo_atividade\":\"corrida\""));
    }

    @Test
    public void atHomeFixesAreFlaggedAndStartNoTrip() throws Exception {
        iniciar();
        // These coordinates are expected to count as home: wifi_casa true, and 36 km/h steps of
        // 0.0006° (about 67 m) start no trip.
        fix(-23.3901748, -51.9642131, 0, 10);
        avancar(21);
        fix(-23.3907748, -51.9642131, 36, 10);
        avancar(21);
        fix(-23.3913748, -51.9642131, 36, 10);
        avancar(26);
        JSONObject b = upload("-23.3913748");
        assertEquals(true, b.getBoolean("wifi_casa"));
        assertEquals(false, b.getBoolean("em_deslocamento"));
    }

    @Test
    public void offlineQueueKeepsAtMost120() throws Exception {
        server.responder("/api/familia/localizacao", 500, "{}");
        iniciar();
        fix(-23.30, -51.90, 0, 10);
        // The first upload comes from the fix; each later startCommand, with a new startId,
        // resends the position, giving 125 failed uploads.
        for (int i = 0; i < 125; i++) {
            if (i > 0) controller.startCommand(0, i);
            assertNotNull(server.proximo("/api/familia/localizacao"));
            // Lets the upload thread handle the 500 reply before the next send.
            Thread.sleep(20);
        }
        server.responder("/api/familia/localizacao", 200, "{}");
        controller.startCommand(0, 200);
        // After 125 failures the next successful send must carry only 120 queued fixes.
        assertEquals(120, upload("batch_offline").getJSONArray("batch_offline").length());
    }

    /** Out passos × 100 m south at 36 km/h, back the same way, then two stopped fixes at the start. */
    private void idaEVolta(int passos) {
        // With passos 2 this is two fixes out and one back, about 400 m from the start; with
        // passos 4 about 800 m.
        for (int i = 1; i <= passos; i++) {
            fix(-23.30 - i * 0.0009, -51.90, 36, 10);
            avancar(10);
        }
        for (int i = passos - 1; i >= 1; i--) {
            fix(-23.30 - i * 0.0009, -51.90, 36, 10);
            avancar(10);
        }
        fix(-23.30, -51.90, 0, 10);
        avancar(10);
        fix(-23.30003, -51.90, 0, 10);
    }

    @Test
    public void roundTripEndsAtOnceButShortTripsAreNotSent() throws Exception {
        iniciar();
        fix(-23.30003, -51.90, 0, 10);
        avancar(10);
        idaEVolta(2);
        // After the short round trip only the foreground notification is up, with its usual title,
        // and no trip was reported.
        assertEquals("🛡️ Proteção Evee Ativa", shadowOf(shadowOf(nm).getNotification(2001)).getContentTitle());
        assertNull(shadowOf(nm).getNotification(2002));
        avancar(10);
        idaEVolta(4);
        assertTrue(notificada(2002));
        // The longer round trip must end as soon as the stop is seen, with at least 0.4 km sent.
        assertTrue(new JSONObject(server.proximo("/api/familia/percurso/finalizar")).getDouble("km_total") >= 0.4);
    }

    @Test
    public void refusedTripIsSentAgainAndNotifiedOnceDelivered() throws Exception {
        // A 500 reply means the trip was not delivered, so no 2002 notification may appear yet.
        server.responder("/api/familia/percurso/finalizar", 500, "{}");
        iniciar();
        fix(-23.30003, -51.90, 0, 10);
        avancar(10);
        idaEVolta(4);
        String primeiro = server.proximo("/api/familia/percurso/finalizar");
        assertNotNull(primeiro);
        Thread.sleep(300); // the upload thread posts its retry after the 500 reply
        assertNull(shadowOf(nm).getNotification(2002));
        server.responder("/api/familia/percurso/finalizar", 200, "{}");
        // Within 60 s the same route body must be posted again, and the notification follows its
        // delivery.
        avancar(60);
        assertEquals(primeiro, server.proximo("/api/familia/percurso/finalizar"));
        assertTrue(notificada(2002));
    }
}
