/*
 * Tests the drop-in call screen against a FakeFamilyServer on a local port. setUp points the host
 * preference at that server for member bia. Each test sets the reply to /api/dropin/start, opens
 * the activity, and then checks the results: the URL the WebView loaded, which origins its
 * WebChromeClient grants camera access, the toast shown on failure, and which /api/dropin/stop
 * bodies reach the server. The server answers on another thread, so the tests wait by sleeping in
 * real time and idling the main looper until a condition holds.
 */
package com.teldelor.familia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DropInCallActivityTest {
    private FakeFamilyServer server;
    private ActivityController<DropInCallActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new FakeFamilyServer();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("evee_fam_prefs", Context.MODE_PRIVATE).edit()
                .putString("host", server.url() + "/").putString("membro", "bia").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens the screen with the server answering start so, and waits for the answer to arrive. */
    private DropInCallActivity abrir(int code, String resposta, BooleanSupplier ate) throws Exception {
        // The reply is set before the activity is built, because the start request is sent as the
        // screen opens.
        server.responder("/api/dropin/start", code, resposta);
        controller = Robolectric.buildActivity(DropInCallActivity.class).setup();
        String inicio = server.proximo("/api/dropin/start");
        // The start body must carry caller_nome Bia for the member id bia stored in setUp.
        assertTrue(inicio.contains("\"caller_nome\":\"Bia\""));
        esperar(ate);
        return controller.get();
    }

    private void esperar(BooleanSupplier ate) throws InterruptedException {
        // Up to 200 tries 25 ms apart, about 5 s, idling the main looper each time; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !ate.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ate.getAsBoolean());
    }

    private WebView webView() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String carregada() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Whether the page's permission request from this origin is granted. */
    private boolean concede(String origem) {
        boolean[] r = {false};
        // Hands the page's permission handler a made-up camera request; the one-element array lets
        // the anonymous class record grant or deny, and it stays false if the handler calls
        // neither.
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origem); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { r[0] = true; }
            @Override public void deny() { r[0] = false; }
        });
        return r[0];
    }

    @Test
    public void startLoadsDropInUrlAndGrantsOnlyItsOrigin() throws Exception {
        String url = server.url() + "/dropin/1";
        abrir(200, "{\"ok\":true,\"dropin_url\":\"" + url + "\"}", () -> url.equals(carregada()));
        // Only scheme, host and port count: another path on the same server is granted, while port
        // 1 on the same host or a different host is refused.
        assertTrue(concede(server.url() + "/outra"));
        assertTrue(!concede("http://127.0.0.1:1/dropin/1"));
        assertTrue(!concede("http://example.org/dropin/1"));
    }

    @Test
    public void defaultPortsMatchAndSchemesDoNot() throws Exception {
        abrir(200, "{\"ok\":true,\"dropin_url\":\"https://cam.example/dropin/2\"}",
                () -> "https://cam.example/dropin/2".equals(carregada()));
        // Host case is ignored and an explicit :443 equals the https default, but http on 443 or
        // https on 8443 is refused.
        assertTrue(concede("https://CAM.example:443/x"));
        assertTrue(!concede("http://cam.example:443/x"));
        assertTrue(!concede("https://cam.example:8443/x"));
    }

    @Test
    public void refusedStartShowsErrorClosesAndSendsNoStop() throws Exception {
        // ok false makes the screen toast the server's erro text and finish.
        abrir(200, "{\"ok\":false,\"erro\":\"Quarto ocupado\"}", () -> controller.get().isFinishing());
        assertEquals("Quarto ocupado", ShadowToast.getTextOfLatestToast());
        // After a refused start no origin is granted, not even the server's own.
        assertTrue(!concede(server.url() + "/dropin/1"));
        controller.destroy();
        // A refused start must send no stop; proximo waits its full 10 s before returning null, so
        // this assertion takes that long.
        assertNull(server.proximo("/api/dropin/stop"));
    }

    @Test
    public void httpErrorWithoutMessageShowsItsCode() throws Exception {
        // A 503 with an empty body has no erro to show, so the toast falls back to a text carrying
        // the HTTP code.
        abrir(503, "", () -> controller.get().isFinishing());
        assertEquals("EveeCam offline (HTTP 503)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeHangUpStopsOnceAndCloses() throws Exception {
        String url = server.url() + "/dropin/1";
        abrir(200, "{\"ok\":true,\"dropin_url\":\"" + url + "\"}", () -> url.equals(carregada()));
        ((DropInCallActivity.DropInJsBridge) shadowOf(webView()).getJavascriptInterface("DropInBridge")).encerrarChamada();
        assertEquals("{\"motivo\":\"desligou_app\"}", server.proximo("/api/dropin/stop"));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertNull(server.proximo("/api/dropin/stop"));
    }

    @Test
    public void closingTheScreenStopsTheCall() throws Exception {
        String url = server.url() + "/dropin/1";
        abrir(200, "{\"ok\":true,\"dropin_url\":\"" + url + "\"}", () -> url.equals(carregada()));
        // Leaving the screen without hanging up sends a stop with motivo fechou_tela.
        controller.pause().stop().destroy();
        assertEquals("{\"motivo\":\"fechou_tela\"}", server.proximo("/api/dropin/stop"));
    }

    @Test
    public void closingBeforeTheStartReplyStillStopsTheCall() throws Exception {
        // A closed latch makes the fake server hold every reply, so the screen is destroyed while
        // start is still unanswered; once released, the stop must still arrive.
        server.segurar = new CountDownLatch(1);
        server.responder("/api/dropin/start", 200, "{\"ok\":true,\"dropin_url\":\"" + server.url() + "/dropin/1\"}");
        controller = Robolectric.buildActivity(DropInCallActivity.class).setup();
        // Only checks that start arrived; the server thread is now blocked on the latch.
        assertTrue(server.proximo("/api/dropin/start") != null);
        controller.pause().stop().destroy();
        server.segurar.countDown();
        assertEquals("{\"motivo\":\"fechou_tela\"}", server.proximo("/api/dropin/stop"));
    }
}
