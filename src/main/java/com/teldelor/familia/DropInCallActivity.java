/*
 * Runs a live call in a full-screen WebView. onCreate reads the host and caller from shared
 * preferences, saves the current audio mode and voice-call volume, builds the view tree, and
 * starts a background POST to the server. On a successful reply, the returned drop-in URL is
 * remembered and loaded, and WebView permission requests are granted only to pages with that URL's
 * origin. Speaker routing is re-applied on page load, on each granted permission, and when the
 * page's JavaScript bridge asks for it. onDestroy asks the server to stop, tears down the WebView
 * and restores the saved audio state.
 */
package com.teldelor.familia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * DropInCallActivity — chamada ao vivo em um WebView tela-cheia.
 *
 *  • Inicia a sessão no servidor e carrega no WebView a página de drop-in retornada.
 *  • Força o Viva-Voz Nativo do Android para o áudio da chamada.
 */
public class DropInCallActivity extends AppCompatActivity {

    private static final String TAG = "DropInWebRTC";

    private WebView webView;
    private TextView txtLoading;
    private AudioManager audioManager;

    /**
     * Captured in onCreate so onDestroy can put the mode back after forcarVivaVoz switches to
     * communication mode.
     */
    private int prevAudioMode = AudioManager.MODE_NORMAL;
    /**
     * -1 means the volume was never read because there was no AudioManager; onDestroy restores it
     * only when it is 0 or more.
     */
    private int prevVoiceVol = -1;

    /**
     * Main-looper handler that carries worker-thread results back to the UI; onDestroy clears its
     * pending posts.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private String hostUrl = "https://familia-host.example";
    private String callerId = "alex";
    private String callerNome = "Alex";
    /**
     * Written and cleared on worker and UI threads, hence volatile; it decides whether a stop
     * request is sent at all.
     */
    private volatile boolean dropInStartedOnServer = false;
    /**
     * Set when onDestroy begins, so a start reply that arrives after it still ends its session.
     */
    private volatile boolean telaFechada = false;
    /**
     * Reference origin for permission checks. It stays null until the server returns a valid URL,
     * so every permission request before then is denied.
     */
    private volatile Uri dropInUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mantém a tela ligada durante a chamada.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences pref = getSharedPreferences("evee_fam_prefs", MODE_PRIVATE);
        hostUrl = pref.getString("host", "https://familia-host.example");
        hostUrl = hostUrl.replaceAll("/+$", "");
        // Falls back to "membro_id" when "membro" is absent, then to "alex".
        callerId = pref.getString("membro", pref.getString("membro_id", "alex"));
        // The display name is "Bia" only for id "bia" in any letter case; every other id maps to
        // "Alex".
        callerNome = "bia".equalsIgnoreCase(callerId) ? "Bia" : "Alex";

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // getSystemService can return null, so every later audio call checks audioManager first.
        if (audioManager != null) {
            prevAudioMode = audioManager.getMode();
            prevVoiceVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#040812"));

        // ── WEBVIEW TELA-CHEIA ──
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#040812"));
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Lets the call page start media playback without a user tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes DropInJsBridge to page scripts under the name DropInBridge.
        webView.addJavascriptInterface(new DropInJsBridge(), "DropInBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading overlay when any page finishes, then re-applies speaker
                // routing.
                if (txtLoading != null) txtLoading.setVisibility(View.GONE);
                forcarVivaVoz();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The grant/deny decision runs on the UI thread, and exceptions from grant or deny
                // are swallowed.
                runOnUiThread(() -> {
                    try {
                        if (mesmaOrigem(request.getOrigin(), dropInUri)) {
                            request.grant(request.getResources());
                            forcarVivaVoz();
                        } else {
                            request.deny();
                        }
                    } catch (Exception ignored) {}
                });
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the WebView, so the overlay draws on top until onPageFinished hides it.
        txtLoading = new TextView(this);
        txtLoading.setText("📞 Chamando quarto (WebRTC HD) e mutando Roku TV...");
        txtLoading.setTextColor(Color.WHITE);
        txtLoading.setTextSize(15);
        txtLoading.setGravity(Gravity.CENTER);
        txtLoading.setPadding(32,32,32,32);
        root.addView(txtLoading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Inicia a sessão no servidor imediatamente.
        iniciarSessaoServidor();
    }

    /** Chama /api/dropin/start e carrega no WebView a dropin_url retornada. */
    private void iniciarSessaoServidor() {
        // Network I/O stays off the main thread, and results come back through uiHandler.
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("caller_id", callerId);
                payload.put("caller_nome", callerNome);
                payload.put("lente", "front");

                con = (HttpURLConnection) new URL(hostUrl + "/api/dropin/start").openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);
                con.setConnectTimeout(6000);
                con.setReadTimeout(6000);
                // The body looks like {"caller_id":"alex","caller_nome":"Alex","lente":"front"}.
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                java.io.OutputStream os = con.getOutputStream();
                os.write(bytes);
                os.close();

                int code = con.getResponseCode();
                // Non-2xx replies are read from the error stream so a JSON "erro" message can
                // still be shown; that stream may be null, hence the check below.
                java.io.InputStream is = (code >= 200 && code < 300) ? con.getInputStream() : con.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    byte[] b = new byte[1024];
                    int n;
                    while ((n = is.read(b)) != -1) sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
                    is.close();
                }
                con.disconnect();

                // An empty body parses as an empty object, so optString and optBoolean fall back
                // to their defaults instead of throwing.
                JSONObject resp = new JSONObject(sb.length() > 0 ? sb.toString() : "{}");
                String dropinUrl = resp.optString("dropin_url", "");
                Uri parsedDropIn = dropinUrl.isEmpty() ? null : Uri.parse(dropinUrl);
                // Success needs exactly HTTP 200 (other 2xx codes fail), "ok": true, and an http
                // or https URL with a non-empty host.
                if (code == 200 && resp.optBoolean("ok", false) && isWebUri(parsedDropIn)) {
                    // The flag and URI are set before the load is posted, so permission requests
                    // from the loading page already see the origin.
                    dropInStartedOnServer = true;
                    dropInUri = parsedDropIn;
                    // The screen closed while the start was in flight, so onDestroy sent no stop:
                    // it is sent here, and nothing is loaded.
                    if (telaFechada) {
                        encerrarNoServidor("fechou_tela");
                        return;
                    }
                    uiHandler.post(() -> {
                        forcarVivaVoz();
                        if (webView != null) webView.loadUrl(dropinUrl);
                    });
                } else {
                    // Without an "erro" field, the message carries the HTTP code, for example
                    // "HTTP 503"; the activity then closes.
                    String err = resp.optString("erro", "EveeCam offline (HTTP " + code + ")");
                    uiHandler.post(() -> {
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        finish();
                    });
                }
            } catch (Exception e) {
                if (con != null) con.disconnect();
                // Any exception (connect failure, timeout, bad JSON) also shows a toast and closes
                // the screen.
                uiHandler.post(() -> {
                    Toast.makeText(this, "Falha ao iniciar Drop-In: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        }).start();
    }

    /**
     * Accepts only http or https with a non-empty host; a null URI gives false.
     */
    private static boolean isWebUri(Uri u) {
        if (u == null || u.getHost() == null || u.getHost().isEmpty()) return false;
        String s = u.getScheme();
        return "https".equalsIgnoreCase(s) || "http".equalsIgnoreCase(s);
    }

    /**
     * Uses the scheme's default port when none is explicit: https with no port gives 443, and http
     * gives 80.
     */
    private static int portaEfetiva(Uri u) {
        if (u.getPort() != -1) return u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /**
     * Both sides must be web URIs, so a null dropInUri always fails the match.
     */
    private static boolean mesmaOrigem(Uri a, Uri b) {
        if (!isWebUri(a) || !isWebUri(b)) return false;
        return a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portaEfetiva(a) == portaEfetiva(b);
    }

    /** Força o Viva-Voz Nativo para o áudio da chamada. */
    private void forcarVivaVoz() {
        // Can be reached from the JS bridge thread, so the work hops to the UI thread.
        runOnUiThread(() -> {
            try {
                if (audioManager == null) return;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // On Android 12 and later, routing uses the first listed built-in speaker as the
                // communication device, and nothing is set if none is listed. Older versions use
                // setSpeakerphoneOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                    for (AudioDeviceInfo dev : devices) {
                        if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            audioManager.setCommunicationDevice(dev);
                            break;
                        }
                    }
                } else {
                    audioManager.setSpeakerphoneOn(true);
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro viva-voz: " + e.getMessage());
            }
        });
    }

    /** encerra a sessão no servidor de forma não-bloqueante. */
    private synchronized void encerrarNoServidor(String motivo) {
        // Sends at most once per started session, because the flag is checked and cleared under
        // the lock before the thread starts. Nothing is sent if the start never succeeded.
        if (!dropInStartedOnServer) return;
        dropInStartedOnServer = false;
        // Captures hostUrl in a final local for the worker lambda.
        final String h = hostUrl;
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(h + "/api/dropin/stop").openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                // The body is {"motivo":"<motivo>"}, with the reason inserted as given.
                byte[] b = ("{\"motivo\":\"" + motivo + "\"}").getBytes(StandardCharsets.UTF_8);
                java.io.OutputStream os = con.getOutputStream();
                os.write(b);
                os.close();
                // Reading the response code makes the request complete; the value itself is
                // ignored.
                con.getResponseCode();
                con.disconnect();
            } catch (Exception ignored) {
                /* melhor esforço */
                if (con != null) con.disconnect();
            }
        }).start();
    }

    /** encerra a sessão, libera o WebView e restaura o áudio anterior. */
    @Override
    protected void onDestroy() {
        // Stop is issued first, while dropInStartedOnServer still reflects whether a session
        // exists; a start still in flight sends it when its reply comes.
        telaFechada = true;
        encerrarNoServidor("fechou_tela");
        // Drops pending posts so a late start result neither loads into a destroyed WebView nor
        // toasts after teardown.
        uiHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            try {
                // Replaces the call page with a blank one before the WebView is destroyed.
                webView.loadUrl("about:blank");
                webView.stopLoading();
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception ignored) {}
            webView = null;
        }
        try {
            if (audioManager != null) {
                // Undoes whichever routing forcarVivaVoz used on this SDK level, then restores the
                // mode and volume captured in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice();
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
                audioManager.setMode(prevAudioMode);
                if (prevVoiceVol >= 0) {
                    // Flags of 0 restore the volume without showing any volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, prevVoiceVol, 0);
                }
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /** Ponte JS→Java para a página comandar a chamada. */
    public class DropInJsBridge {
        /**
         * JavascriptInterface methods are invoked on a WebView background thread, not the UI
         * thread.
         */
        @JavascriptInterface
        public void ativarVivaVoz() {
            forcarVivaVoz();
            // Applies speaker routing now and again one second later.
            uiHandler.postDelayed(DropInCallActivity.this::forcarVivaVoz, 1000);
        }
        @JavascriptInterface
        public void encerrarChamada() {
            // Sends the stop with reason "desligou_app" before closing; the later call in
            // onDestroy is skipped because the flag is already cleared.
            encerrarNoServidor("desligou_app");
            runOnUiThread(DropInCallActivity.this::finish);
        }
        @JavascriptInterface
        public void fecharTela() {
            // Closes without an explicit reason, so onDestroy sends "fechou_tela" if a session is
            // still marked active.
            runOnUiThread(DropInCallActivity.this::finish);
        }
    }
}
