/*
 * Runs a long-lived foreground service that turns location fixes into trip tracking, periodic
 * position uploads, finished-route uploads and road-hazard voice alerts. onCreate sets up, in
 * order: notification channels, the foreground notification and a wake lock. It then starts the
 * fused client and the native GPS/network listeners, the speech engine and hazard list, a
 * main-looper heartbeat and an exact wake-up alarm. Fixes from the fused callback, the native
 * listener and the startup last-location read all go through processarNovaLocalizacao, which owns
 * the trip fields (anchor, counters, distance, points, activity type). Network work runs on new
 * threads that read those fields, share the offline queue and feed server responses into
 * background notifications. onStartCommand, reached by the alarm and by any start request, sends
 * at once and re-arms the alarm.
 */
package com.teldelor.familia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LocationListener so the native GPS and network providers can deliver fixes to
 * onLocationChanged, next to the fused callback.
 */
public class EveeLocationService extends Service implements LocationListener {

    /**
     * Native provider manager. If the system lookup returns null, the fallback start, the periodic
     * last-known read and onDestroy all skip it.
     */
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept as a field so onDestroy can remove exactly this callback from the fused client.
     */
    private LocationCallback fusedLocationCallback;
    private Handler handler;
    /**
     * Reposts itself at the end of each run, so the heartbeat continues until onDestroy removes
     * it.
     */
    private Runnable syncRunnable;

    /**
     * The trip-progress and end-of-trip updates post under this same ID, so they replace the
     * persistent notification instead of adding new ones.
     */
    private static final int NOTIF_ID_FOREGROUND = 2001;
    private static final int NOTIF_ID_VIAGEM = 2002; // Notificação de passeio finalizado
    /**
     * The two wake-up alerts have different IDs, so one child's notice does not replace the
     * other's.
     */
    private static final int NOTIF_ID_BABA_NATHAN = 2010;
    private static final int NOTIF_ID_BABA_TYLER = 2011;
    private static final int NOTIF_ID_ALERTA_BG = 2012; // Alertas gerais em segundo plano
    private static final int NOTIF_ID_GEOFENCE = 2013; // Notificação de entrada/saída de casa/base segura
    private static final int NOTIF_ID_EVEECAM = 2014; // Alertas da EveeCam e de bateria
    /**
     * One shared ID, so a newer hazard alert replaces the previous one in the status bar.
     */
    private static final int NOTIF_ID_PERIGO_VIA = 2015; // Alerta de perigo na pista próximo (Radar Pessoal)

    private static final String CHANNEL_RASTREAMENTO = "evee_rastreamento";
    /**
     * High-importance channel used while a trip is active, and also for the finished-route and
     * hazard notices.
     */
    private static final String CHANNEL_DIRECAO = "evee_direcao";

    // Lista de buracos / lombadas / alagamentos para o Radar de Segurança Pessoal avisar o próprio usuário.
    private final CopyOnWriteArrayList<PerigoViaItem> perigosVia = new CopyOnWriteArrayList<>();
    /**
     * Maps a hazard id to the wall-clock time of its last alert. The radar uses it for a 180 s
     * per-hazard cooldown.
     */
    private final Map<Long, Long> ultimoAlertaPerigoMs = new HashMap<>();
    /**
     * Time of the last hazard-list sync request. It starts at 0, so the first non-forced check
     * passes.
     */
    private long ultimoSyncPerigosMs = 0L;
    /**
     * Time of the last spoken hazard alert. It drives the 8 s cooldown shared by all hazards.
     */
    private long ultimoTtsPerigoMs = 0L;
    /**
     * A value of -1 means no heading is known yet. The radar skips both direction checks while it
     * is negative.
     */
    private float ultimoBearing = -1f;
    private TextToSpeech ttsPerigos = null;
    /**
     * Set only by the speech engine's init callback, after language and audio attributes are
     * applied. Speech is skipped until then.
     */
    private boolean ttsPerigosPronto = false;

    /**
     * The latest fix that passed the accuracy filters, plus the one before it. The pair is used
     * for the step distance, the derived speed and the computed bearing.
     */
    private Location ultimaLocalizacao = null;
    private Location penultimaLocalizacao = null;
    /**
     * Anchor for trip detection. While stationary it follows the user within 35 m, during a trip
     * it stays at the start point, and after a trip it moves to the last fix.
     */
    private Location localPartida = null;
    /**
     * Wall-clock time of the last fix with accuracy of 35 m or better. Coarse fixes arriving
     * within 45 s of it are dropped.
     */
    private long ultimoGpsPrecisoTs = 0;
    /**
     * Trip flag. Besides trip logic, it selects the heartbeat delay (6 s or 25 s), the alarm delay
     * (15 s or 35 s), the upload throttle (6 s or 20 s) and the notification channel.
     */
    private boolean emDeslocamento = false;
    private long viagemInicioTs = 0;
    private float distanciaTotalMetros = 0f;
    private float velMaxKmh = 0f;
    private String tipoAtividade = "caminhada"; // 'caminhada', 'corrida', 'carro'
    /**
     * Set on the calling thread before the upload thread starts, so the throttle counts attempts,
     * not completed uploads.
     */
    private long ultimoEnvioHttp = 0L;
    /**
     * Route points as {lat, lon}. The upload thread gets a copy, because this list is cleared
     * right after the thread is started.
     */
    private final List<double[]> pontosViagem = Collections.synchronizedList(new ArrayList<>());
    /**
     * A value of 0 means the stop timer is not running. Otherwise it holds the time the user was
     * first seen stopped during a trip.
     */
    private long tempoParadoInicio = 0;
    /**
     * Movement must be seen on two readings before a trip starts. One stopped reading in between
     * does not reset the count; two in a row do.
     */
    private int leiturasMovimentoConsecutivas = 0;
    private int leiturasParadoConsecutivas = 0;

    /**
     * Payloads that could not be delivered, capped at 120 entries. The next send drains them into
     * its batch_offline field.
     */
    private final List<JSONObject> filaOffline = Collections.synchronizedList(new ArrayList<>());
    /**
     * Partial wake lock, held from onCreate until onDestroy and re-acquired whenever it is found
     * released.
     */
    private PowerManager.WakeLock wakeLock;
    
    // Alarme que desperta o serviço periodicamente, mesmo com o aparelho em modo Doze
    private AlarmManager alarmManager;
    /**
     * Starts this service with the heartbeat action, so the alarm lands in onStartCommand. That
     * method does not inspect the action.
     */
    private PendingIntent alarmPendingIntent;

    @Override
    public void onCreate() {
        // Channels are created before the foreground notification, because on Android 8+ a
        // notification needs its channel to exist.
        super.onCreate();
        criarCanaisNotificacao();
        // emDeslocamento is still false here, so the first foreground notification uses the
        // low-importance tracking channel.
        iniciarForeground("🛡️ Proteção Evee Ativa", "Localização e segurança em segundo plano");

        // PARTIAL_WAKE_LOCK com nome único e rastreável
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evee:location_tracking_wakelock");
            // Not reference counted, so repeated acquire calls while held do not stack, and the
            // single release in onDestroy frees it.
            wakeLock.setReferenceCounted(false);
            try {
                // Acquired without a timeout, so it stays held until released.
                wakeLock.acquire();
            } catch (Exception ignored) {
                // WakeLock pode ser rejeitado em restrições extremas de bateria — o foreground service mantém o processo vivo.
            }
        }

        // Configura o cliente Google Play Services Fused Location
        iniciarFusedLocation();

        // Configura o fallback nativo do Android (GPS e rede)
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Seeds ultimaLocalizacao from the last known GPS or network fix, so the first heartbeat
        // can send something before any live fix arrives.
        iniciarRastreamentoNativoFallback();

        // Prepara a voz local do Radar Pessoal da Evee (avisos falados de perigos próximos)
        inicializarTtsPerigos();
        // The cached hazard list is loaded first, so the radar has entries while the forced
        // network sync runs on its own thread.
        carregarPerigosViaCache();
        // Forced sync ignores the 10-minute throttle for the first fetch.
        sincronizarPerigosViaAsync(true);

        // Prepara o heartbeat periódico de envio da localização
        handler = new Handler(Looper.getMainLooper());
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                verificarStatusEEnviar();
                // The delay is re-evaluated on each run, so the interval switches between 6 s and
                // 25 s as trips start and end.
                long nextDelay = emDeslocamento ? 6000 : 25000; 
                if (handler != null) {
                    handler.postDelayed(this, nextDelay);
                }
            }
        };
        // First heartbeat runs 3 s after creation.
        handler.postDelayed(syncRunnable, 3000);
        
        // Configura o despertar via AlarmManager para o modo Doze
        configurarAlarmeDoze();
    }
    
    /**
     * Builds the wake-up PendingIntent and arms the first alarm 35 s ahead. The time is on the
     * elapsed-realtime clock, which keeps counting while the device sleeps. Exact idle alarms fire
     * once, so the chain continues only because onStartCommand calls reagendarAlarmeDoze each time
     * it runs.
     */
    private void configurarAlarmeDoze() {
        try {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(this, EveeLocationService.class);
            alarmIntent.setAction("ACTION_HEARTBEAT");
            
            // PendingIntent imutável a partir do Android 6
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from API 23, so it is added only there.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Fixed request code and matching intent: later rescheduling and the cancel in
            // onDestroy address this same PendingIntent.
            alarmPendingIntent = PendingIntent.getService(this, 3001, alarmIntent, flags);
            
            if (alarmManager != null) {
                // Agenda um despertar exato em 35 segundos, permitido mesmo em Doze
                long nextAlarmTime = SystemClock.elapsedRealtime() + 35000;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Fires once, even in Doze. The next alarm is armed from onStartCommand.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, alarmPendingIntent);
                } else {
                    // Before API 23 there is no idle-exempt variant, so a plain wake-up alarm is
                    // used.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, alarmPendingIntent);
                }
            }
        } catch (Exception ignored) {
            // Se o aparelho bloquear o alarme, o heartbeat do handler ainda atua.
        }
    }
    
    /**
     * Re-arms the one-shot alarm: 15 s ahead during a trip, 35 s otherwise. It does nothing if
     * configurarAlarmeDoze failed to build the PendingIntent.
     */
    private void reagendarAlarmeDoze() {
        try {
            if (alarmManager != null && alarmPendingIntent != null) {
                // Se estiver em deslocamento, faz o heartbeat a cada 15s, caso contrário a cada 35s
                long delay = emDeslocamento ? 15000 : 35000;
                // Elapsed-realtime base, matching the ELAPSED_REALTIME_WAKEUP type below.
                long nextAlarmTime = SystemClock.elapsedRealtime() + delay;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, alarmPendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, alarmPendingIntent);
                }
            }
        } catch (Exception ignored) {
            // Silencioso para não travar o serviço em caso de restrição de plataforma.
        }
    }

    /**
     * Subscribes to high-accuracy fused updates every 10 s, allowing them as often as every 4 s,
     * with no minimum distance. Any failure, such as a missing permission, is printed and leaves
     * only the native listeners active.
     */
    private void iniciarFusedLocation() {
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            
            // Alta precisão a cada 10s, no mínimo a cada 4s
            LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000) 
                    .setMinUpdateIntervalMillis(4000) 
                    .setMinUpdateDistanceMeters(0) // Recebe eventos mesmo com pouco movimento
                    .setWaitForAccurateLocation(false)
                    .build();
            
            fusedLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A result can carry several batched locations. Each one is processed in
                    // order, so trip state advances one fix at a time.
                    for (Location loc : locationResult.getLocations()) {
                        if (loc != null) processarNovaLocalizacao(loc);
                    }
                }
            };
            
            // Delivered on the main looper, the same thread as the heartbeat handler.
            fusedLocationClient.requestLocationUpdates(request, fusedLocationCallback, Looper.getMainLooper());
            
            // Lança uma leitura estática também no start
            fusedLocationClient.getLastLocation().addOnSuccessListener(loc -> {
                // A one-off last-known fix goes through the full pipeline, so the anchor and
                // filters start from a real position.
                if (loc != null) processarNovaLocalizacao(loc);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Promotes the service to foreground with the persistent notification. Exceptions, for example
     * a rejected start, are printed and the service keeps running.
     */
    private void iniciarForeground(String titulo, String texto) {
        Notification notification = construirNotificacao(titulo, texto, emDeslocamento);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the location service type is declared.
                startForeground(NOTIF_ID_FOREGROUND, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                // Below API 29 the typed overload does not exist.
                startForeground(NOTIF_ID_FOREGROUND, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isAtivo selects channel, icon and priority together. Active means the direction channel with
     * high priority; inactive means the tracking channel with low priority.
     */
    private Notification construirNotificacao(String titulo, String texto, boolean isAtivo) {
        String channelId = isAtivo ? CHANNEL_DIRECAO : CHANNEL_RASTREAMENTO;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares
            // one PendingIntent that opens MainActivity.
            pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Ícone da barra de status
        int iconRes = R.drawable.ic_stat_evee;
        if (isAtivo) {
            // The car icon is used only for an active trip classified as "carro". Every other case
            // keeps the default icon.
            if ("carro".equals(tipoAtividade)) {
                iconRes = R.drawable.ic_stat_car;
            }
        }

        // Ongoing and alert-once: progress updates posted under the same ID refresh silently
        // instead of sounding again.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iconRes)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(isAtivo ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);
        return b.build();
    }

    /**
     * Creates the tracking, direction and background-alert channels on API 26+. Creating a channel
     * that already exists does not reset the importance the user chose for it.
     */
    private void criarCanaisNotificacao() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel chRastreio = new NotificationChannel(
                        CHANNEL_RASTREAMENTO,
                        "Rastreamento de Fundo",
                        NotificationManager.IMPORTANCE_LOW
                );
                // Low importance keeps the permanent tracking notification quiet.
                chRastreio.setDescription("Mantém a Evee Família conectada em segundo plano");
                nm.createNotificationChannel(chRastreio);

                NotificationChannel chDirecao = new NotificationChannel(
                        CHANNEL_DIRECAO,
                        "Deslocamento e Atividades",
                        NotificationManager.IMPORTANCE_HIGH
                );
                chDirecao.setDescription("Avisos de caminhada, corrida, ciclismo e trânsito");
                chDirecao.enableVibration(false);
                nm.createNotificationChannel(chDirecao);

                // Canal dedicado para alertas internos da Evee (Modo Babá e Alertas em Background)
                // Separado do canal de rastreamento, com vibração e alto destaque na barra de status
                NotificationChannel chBaba = new NotificationChannel(
                        CHANNEL_BABA,
                        "Modo Babá e Alertas Familiares",
                        NotificationManager.IMPORTANCE_HIGH
                );
                chBaba.setDescription("Avisos instantâneos quando Lucas ou Pedro acordarem e alertas da Evee");
                // This channel vibrates, unlike the direction channel, which gets the frequent
                // trip updates.
                chBaba.enableVibration(true);
                nm.createNotificationChannel(chBaba);
            }
        }
    }

    // Constantes dos canais de notificação
    private static final String CHANNEL_BABA = "evee_baba_alertas";

    /**
     * Seeds ultimaLocalizacao from the last known fix, preferring GPS over network. It then
     * registers GPS updates (5 s / 2 m) and network updates (12 s / 0 m) with this service as
     * listener. It runs from onCreate on the main thread, whose looper delivers the callbacks.
     */
    private void iniciarRastreamentoNativoFallback() {
        if (locationManager == null) return;
        try {
            Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // A GPS fix wins over a network fix even if it is older, because only nullness is
            // compared.
            if (lastGps != null) {
                ultimaLocalizacao = lastGps;
            } else if (lastNet != null) {
                ultimaLocalizacao = lastNet;
            }
        } catch (SecurityException ignored) {}

        try {
            // IllegalArgumentException covers a device without this provider. The other provider
            // and the fused client keep working.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 2, this);
        } catch (SecurityException | IllegalArgumentException ignored) {}
        
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 12000, 0, this);
        } catch (SecurityException | IllegalArgumentException ignored) {}
    }

    /**
     * Saves the member name under both preference keys, re-acquires the wake lock, sends the
     * current position at once and re-arms the alarm. START_STICKY lets the system restart the
     * service with a null intent, which the null check handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("membro")) {
            String m = intent.getStringExtra("membro");
            // A blank or missing extra leaves the stored member untouched, so alarm intents
            // without extras keep the saved identity.
            if (m != null && !m.trim().isEmpty()) {
                SharedPreferences pref = getSharedPreferences("evee_fam_prefs", MODE_PRIVATE);
                pref.edit().putString("membro", m).putString("membro_id", m).apply();
            }
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            try { wakeLock.acquire(); } catch (Exception ignored) {}
        }
        verificarStatusEEnviar();
        
        // Reagenda o alarme de despertar sempre que o serviço receber comandos
        reagendarAlarmeDoze();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Native GPS and network fixes join the same pipeline as the fused ones.
        if (loc != null) processarNovaLocalizacao(loc);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * registerReceiver with a null receiver just returns the last sticky battery broadcast,
     * without registering anything. FULL counts as charging, so a plugged-in full battery also
     * returns true.
     */
    private boolean isAparelhoCarregando() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                return status == BatteryManager.BATTERY_STATUS_CHARGING || 
                       status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Single entry point for live fixes. It filters by accuracy and derives a speed, then updates
     * the heading and runs the hazard radar. After that it decides whether the user is moving,
     * starts, extends or ends a trip, and throttles the upload. Synchronized on the service, so
     * one fix's state changes finish before the next begins.
     */
    public synchronized void processarNovaLocalizacao(Location loc) {
        if (loc == null) return;

        // Reaquisita o wakelock a cada ping de localização, se tiver sido liberado.
        if (wakeLock != null && !wakeLock.isHeld()) {
            try { wakeLock.acquire(); } catch (Exception ignored) {}
        }

        // With no accuracy, 25 m is assumed. That passes the 35 m precise check and the 25 m
        // movement gate.
        float precisao = loc.hasAccuracy() ? loc.getAccuracy() : 25f;
        // Evaluated before ultimaLocalizacao is replaced, so the home check uses the previous fix,
        // not loc.
        boolean noRaioCasa = estaNoRaioDeCasa();
        boolean carregando = isAparelhoCarregando();

        // Filtros de precisão e ruídos de rede/GPS
        if (precisao <= 35f) {
            ultimoGpsPrecisoTs = System.currentTimeMillis();
        } else if (precisao > 100f && (System.currentTimeMillis() - ultimoGpsPrecisoTs) < 45_000) {
            // Coarse fix (over 100 m) shortly after a precise one is dropped. Example: precise at
            // 0 s, a 150 m fix at 30 s is discarded, and the same fix at 50 s is accepted.
            return; 
        }

        // Very coarse fixes (over 800 m) are accepted only during a trip or inside the home
        // radius.
        if (precisao > 800f && !emDeslocamento && !noRaioCasa) {
            return; 
        }

        // Shift happens only after the filters, so rejected fixes never become the previous point.
        penultimaLocalizacao = ultimaLocalizacao;
        ultimaLocalizacao = loc;

        float speedKmh = 0;
        if (loc.hasSpeed()) {
            // Sensor speed in m/s converted to km/h; 1 m/s gives 3.6 km/h.
            speedKmh = loc.getSpeed() * 3.6f;
        }
        
        if (speedKmh < 0) speedKmh = 0;
        float distDelta = 0;

        if (penultimaLocalizacao != null) {
            distDelta = penultimaLocalizacao.distanceTo(loc);
            // Whole seconds, by integer division. Fixes less than 1 s apart give 0 and skip speed
            // derivation.
            long deltaT = (loc.getTime() - penultimaLocalizacao.getTime()) / 1000;

            // Steps smaller than the noise limit count as zero. Examples: accuracy 20 m gives
            // max(8, 12) = 12 m; accuracy 10 m gives 8 m.
            float limiteRuido = Math.max(8f, precisao * 0.6f);
            if (distDelta < limiteRuido) distDelta = 0;
            
            // Speed is derived from position only with a 1–59 s gap, away from home, not charging
            // and accuracy within 18 m.
            if (deltaT > 0 && deltaT < 60 && !carregando && !noRaioCasa && precisao <= 18f) {
                float velCalc = (distDelta / deltaT) * 3.6f;
                // Fills in only when the sensor gave no speed, the step is at least 15 m and the
                // result is under 160 km/h. Example: 30 m in 10 s gives 3 m/s, so 10.8 km/h.
                if (speedKmh == 0 && distDelta >= 15f && velCalc < 160f) { 
                    speedKmh = velCalc;
                }
            }
        }

        // Anything under 2.5 km/h counts as standing still for all later checks.
        if (speedKmh < 2.5f) {
            speedKmh = 0;
        }

        // Atualiza último rumo (bearing) — do sensor GPS quando rodando, ou calculado
        // entre o ponto anterior e o atual. Usado pelo radar de perigos da via.
        if (loc.hasBearing() && speedKmh >= 5f) {
            // The sensor heading is trusted only at 5 km/h or more. The expression maps the value
            // into 0–360.
            ultimoBearing = (loc.getBearing() + 360f) % 360f;
        } else if (penultimaLocalizacao != null && penultimaLocalizacao.distanceTo(loc) >= 4f) {
            // bearingTo returns −180 to 180, so +360 and mod 360 map it into 0–360. Example: −90
            // becomes 270. A step under 4 m keeps the old heading.
            ultimoBearing = (penultimaLocalizacao.bearingTo(loc) + 360f) % 360f;
        }

        // Radar Pessoal de Segurança: avisa sobre buracos/lombadas/alagamentos próximos da rota.
        // Reage a cada nova posição, independente do sync.
        if (!noRaioCasa) {
            // Runs on every accepted fix, before trip logic. It receives ultimoBearing, which may
            // still be −1.
            verificarProximidadePerigosVia(loc, speedKmh, ultimoBearing);
        }

        // The first accepted fix becomes the anchor.
        if (localPartida == null) {
            localPartida = loc;
        }
        float distDesdePartida = localPartida.distanceTo(loc);

        boolean estaMovendo = false;
        // Movement is judged only when not charging and away from home. Accuracy must also be
        // within 25 m, unless a trip is already running; otherwise the reading counts as stopped.
        if (!carregando && !noRaioCasa && (precisao <= 25f || emDeslocamento)) {
            // Needs more than 50 m from the anchor, plus either 3.5 km/h or a 15 m step at 2.5
            // km/h or more.
            estaMovendo = (distDesdePartida > 50f) && (speedKmh >= 3.5f || (distDelta >= 15f && speedKmh >= 2.5f));
        }

        if (estaMovendo) {
            leiturasMovimentoConsecutivas++;
            leiturasParadoConsecutivas = 0;
        } else {
            leiturasParadoConsecutivas++;
            // Example: moving, stopped, moving gives a count of 2 and a trip; moving, stopped,
            // stopped resets the count to 0.
            if (leiturasParadoConsecutivas >= 2) {
                leiturasMovimentoConsecutivas = 0;
            }
        }

        boolean reconfirmadoMovimento = (leiturasMovimentoConsecutivas >= 2);

        if (reconfirmadoMovimento) {
            // Starting a trip resets distance, peak speed and points. The route is seeded with the
            // anchor, so it begins where the user left from.
            if (!emDeslocamento) {
                emDeslocamento = true;
                viagemInicioTs = System.currentTimeMillis();
                tempoParadoInicio = 0;
                distanciaTotalMetros = 0f;
                velMaxKmh = speedKmh;
                pontosViagem.clear();
                pontosViagem.add(new double[]{localPartida.getLatitude(), localPartida.getLongitude()});
            }

            if (speedKmh > velMaxKmh) velMaxKmh = speedKmh;
            // After the noise cut, distDelta is either 0 or at least 8 m, so every counted step is
            // added to distance and route.
            if (penultimaLocalizacao != null && distDelta > 3.0f) {
                distanciaTotalMetros += distDelta;
                pontosViagem.add(new double[]{loc.getLatitude(), loc.getLongitude()});
            }
            // A moving reading clears the stop timer, so the 50 s stop window must be continuous.
            tempoParadoInicio = 0;

            // Tipo de atividade pela velocidade atual e máxima
            if (speedKmh >= 18f || velMaxKmh >= 25f) {
                tipoAtividade = "carro";
            } else if (speedKmh >= 7.5f) {
                tipoAtividade = "corrida";
            } else {
                tipoAtividade = "caminhada";
            }

            // Atualiza a notificação fixa com o resumo do percurso
            int minutosDecorridos = (int) Math.max(1, (System.currentTimeMillis() - viagemInicioTs) / 60000L);
            float kmAtual = distanciaTotalMetros / 1000f;
            String titulo;
            String sub;
            if ("carro".equals(tipoAtividade)) {
                titulo = String.format(Locale.US, "🚗 Direção ativada • %.0f km/h", speedKmh);
                sub = String.format(Locale.US, "%.1f km percorridos • %d min", kmAtual, minutosDecorridos);
            } else if ("corrida".equals(tipoAtividade)) {
                titulo = String.format(Locale.US, "🏃 Corrida ativada • %.1f km/h", speedKmh);
                sub = String.format(Locale.US, "%.2f km percorridos • %d min", kmAtual, minutosDecorridos);
            } else {
                titulo = String.format(Locale.US, "🚶 Caminhada ativada • %.1f km", kmAtual);
                sub = String.format(Locale.US, "Em percurso há %d min (Rastreamento contínuo)", minutosDecorridos);
            }
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Posted under the foreground ID, replacing the persistent notification with the
                // trip summary on the direction channel.
                nm.notify(NOTIF_ID_FOREGROUND, construirNotificacao(titulo, sub, true));
            }
        } else {
            // While idle, the anchor follows the user only within 35 m. A larger jump keeps the
            // old anchor, so distance from it can grow past the 50 m movement threshold.
            if (!emDeslocamento && distDesdePartida < 35f) {
                localPartida = loc;
            }
            if (emDeslocamento) {
                // Round trip: at least 150 m travelled and back within 40 m of the start ends the
                // trip at once, without waiting for the stop timer.
                if (distanciaTotalMetros >= 150f && distDesdePartida <= 40f) {
                    finalizarViagemEEnviar();
                } else {
                    if (tempoParadoInicio == 0) {
                        tempoParadoInicio = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - tempoParadoInicio >= 50_000) {
                        finalizarViagemEEnviar();
                    }
                }
            }
        }

        long agora = System.currentTimeMillis();
        // Upload throttle: 6 s during a trip, 20 s otherwise. The heartbeat sends on its own
        // schedule regardless.
        long limite = emDeslocamento ? 6000 : 20000;
        if (agora - ultimoEnvioHttp >= limite) {
            enviarLocalizacaoHttp(loc, speedKmh);
        }
    }

    /**
     * Ends the current trip: if the trip qualifies, it computes the summary and uploads it, posting
     * a finish notice once the server takes it, then always resets route state and restores the
     * idle notification. The guard makes a second call a no-op.
     */
    private void finalizarViagemEEnviar() {
        if (!emDeslocamento) return;
        emDeslocamento = false;

        float kmTotal = distanciaTotalMetros / 1000f;
        long duracaoMs = System.currentTimeMillis() - viagemInicioTs;
        // Duration is floored at 0.5 min to keep the average finite. Example: 2 km in 20 min gives
        // 2 / (20 / 60) = 6 km/h.
        float duracaoMin = Math.max(0.5f, duracaoMs / 60000f);
        float velMediaKmh = kmTotal / (duracaoMin / 60f);
        float finalVelMax = velMaxKmh;
        // Values are copied into locals, so the upload thread sees this trip's numbers even after
        // the fields are reset below.
        long finalInicioTs = viagemInicioTs;
        String finalAtividade = tipoAtividade;

        // Only trips of at least 0.4 km with 5 or more points, ended while not charging, are
        // uploaded and announced. Others are dropped silently but still reset.
        if (kmTotal >= 0.4f && pontosViagem.size() >= 5 && !isAparelhoCarregando()) {
            // Copied, because pontosViagem is cleared right after this thread starts.
            List<double[]> copiaPontos = new ArrayList<>(pontosViagem);
            // Only car trips are labelled "Viagem"; running trips also use "Caminhada".
            String rotulo = "carro".equals(finalAtividade) ? "Viagem" : "Caminhada";
            String msgConcluido = String.format(Locale.US, "%s de %.2f km concluída em %.0f min.", rotulo, kmTotal, duracaoMin);
            // Held in an array so that a failed upload can post the same upload again.
            Runnable[] envioPercurso = new Runnable[1];
            envioPercurso[0] = () -> new Thread(() -> {
                HttpURLConnection con = null;
                try {
                    SharedPreferences pref = getSharedPreferences("evee_fam_prefs", MODE_PRIVATE);
                    // Trailing slashes are removed, so joining with the API path never gives a
                    // double slash.
                    String host = pref.getString("host", "https://familia.example").replaceAll("/+$", "");
                    // The "membro" key wins, then "membro_id", then a fixed default.
                    String membro = pref.getString("membro", pref.getString("membro_id", "renato"));

                    JSONObject payload = new JSONObject();
                    payload.put("membro_id", membro);
                    // Timestamps are sent as seconds with fractional part.
                    payload.put("inicio_ts", finalInicioTs / 1000.0);
                    payload.put("fim_ts", (finalInicioTs + duracaoMs) / 1000.0);
                    payload.put("km_total", kmTotal);
                    payload.put("vel_media_kmh", velMediaKmh);
                    payload.put("vel_max_kmh", finalVelMax);
                    payload.put("duracao_min", duracaoMin);
                    payload.put("tipo_atividade", finalAtividade);

                    JSONArray arr = new JSONArray();
                    for (double[] pt : copiaPontos) {
                        JSONArray p = new JSONArray();
                        p.put(pt[0]);
                        p.put(pt[1]);
                        arr.put(p);
                    }
                    payload.put("pontos", arr);

                    URL url = new URL(host + "/api/familia/percurso/finalizar");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setDoOutput(true);
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(8000);

                    byte[] out = payload.toString().getBytes("utf-8");
                    OutputStream os = con.getOutputStream();
                    os.write(out);
                    os.close();

                    // Reading the response code makes the request complete. Only a 200 reply counts
                    // as delivered and posts the finish notice.
                    int code = con.getResponseCode();
                    con.disconnect();
                    if (code == 200) {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_DIRECAO)
                                    .setSmallIcon(R.drawable.ic_stat_evee)
                                    .setContentTitle("🏁 Percurso Gravado com Sucesso")
                                    .setContentText(msgConcluido)
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH);
                            nm.notify(NOTIF_ID_VIAGEM, b.build());
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (con != null) con.disconnect();
                }
                // Offline or refused: the same trip is sent again 60 s later, until the service is
                // destroyed.
                if (handler != null) handler.postDelayed(envioPercurso[0], 60000);
            }).start();
            envioPercurso[0].run();
        }

        pontosViagem.clear();
        distanciaTotalMetros = 0f;
        tempoParadoInicio = 0;
        // The next trip is measured from where this one stopped.
        localPartida = ultimaLocalizacao;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Restores the idle text on the tracking channel, since emDeslocamento is already
            // false.
            nm.notify(NOTIF_ID_FOREGROUND, construirNotificacao("🛡️ Proteção Evee Ativa", "Localização e segurança em segundo plano", false));
        }
    }

    /**
     * Checks no network state. It returns true when the last accepted fix lies within 150 m of a
     * fixed coordinate pair. Fixes with latitude near zero are skipped.
     */
    private boolean estaNoRaioDeCasa() {
        try {
            if (ultimaLocalizacao != null && Math.abs(ultimaLocalizacao.getLatitude()) > 0.001) {
                float[] res = new float[1];
                Location.distanceBetween(ultimaLocalizacao.getLatitude(), ultimaLocalizacao.getLongitude(), -23.3901748, -51.9642131, res);
                if (res[0] <= 150f) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Heartbeat body: refreshes ultimaLocalizacao when possible and uploads it without the
     * throttle. It does not touch trip state.
     */
    private void verificarStatusEEnviar() {
        try {
            // Se o FusedClient tiver paralisado, busca a última posição disponível para transmitir
            if (fusedLocationClient != null) {
                // The listener runs later on the main thread, so this call's upload uses the older
                // value and the refreshed one goes out on the next heartbeat.
                fusedLocationClient.getLastLocation().addOnSuccessListener(loc -> {
                    // Bypasses the accuracy filters and trip logic, and replaces the fix used for
                    // the home check.
                    if (loc != null) ultimaLocalizacao = loc;
                });
            }
            // Native last-known positions are read only when there is no position at all.
            if (locationManager != null && ultimaLocalizacao == null) {
                Location lastGps = null;
                Location lastNet = null;
                try {
                    lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException ignored) {}
                try {
                    lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException ignored) {}
                if (lastGps != null) {
                    ultimaLocalizacao = lastGps;
                } else if (lastNet != null) {
                    ultimaLocalizacao = lastNet;
                }
            }
        } catch (Exception ignored) {}

        if (ultimaLocalizacao != null) {
            float speedKmh = 0;
            if (ultimaLocalizacao.hasSpeed()) {
                // Raw sensor speed, without the 2.5 km/h floor or position-derived speed that live
                // fixes get.
                speedKmh = ultimaLocalizacao.getSpeed() * 3.6f;
            }
            enviarLocalizacaoHttp(ultimaLocalizacao, speedKmh);
        }
    }

    /**
     * Posts one position with battery, home flag and trip fields. Drained offline entries ride
     * along; a non-200 reply or an exception re-queues the position. Server responses with status
     * 200 are passed on for background alerts.
     */
    private void enviarLocalizacaoHttp(Location loc, float speedKmh) {
        if (loc == null) return;
        // Stamped before the thread starts, so a slow or failed request still holds off the next
        // throttled send.
        ultimoEnvioHttp = System.currentTimeMillis();

        new Thread(() -> {
            // Drained offline entries; a failed send puts them back in the queue.
            JSONArray arrOffline = new JSONArray();
            HttpURLConnection con = null;
            try {
                SharedPreferences pref = getSharedPreferences("evee_fam_prefs", MODE_PRIVATE);
                String host = pref.getString("host", "https://familia.example").replaceAll("/+$", "");
                String membro = pref.getString("membro", pref.getString("membro_id", "renato"));

                // 100% and not charging are reported if the battery broadcast is unavailable.
                int bateria = 100;
                boolean carregando = false;
                Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryIntent != null) {
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    if (level >= 0 && scale > 0) {
                        // Integer percentage. Example: level 45 of scale 50 gives 90.
                        bateria = (level * 100) / scale;
                    }
                    int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    carregando = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                 status == BatteryManager.BATTERY_STATUS_FULL;
                }

                // Computed on the worker thread from ultimaLocalizacao as it is at that moment.
                boolean wifiCasa = estaNoRaioDeCasa();

                JSONObject payload = new JSONObject();
                payload.put("membro_id", membro);
                payload.put("lat", loc.getLatitude());
                payload.put("lon", loc.getLongitude());
                // A missing accuracy is reported as 8.0 here, while the filter assumed 25 m.
                payload.put("precisao", loc.hasAccuracy() ? loc.getAccuracy() : 8.0);
                payload.put("velocidade", speedKmh);
                payload.put("bateria", bateria);
                payload.put("carregando", carregando);
                payload.put("wifi_casa", wifiCasa);
                // Trip fields are read when the thread runs, so they reflect the state at send
                // time, not at call time.
                payload.put("em_deslocamento", emDeslocamento);
                payload.put("tipo_atividade", tipoAtividade);
                payload.put("distancia_km", distanciaTotalMetros / 1000f);

                if (!filaOffline.isEmpty()) {
                    // Iteration over a synchronized list needs the list's own lock; the queue is
                    // emptied before the request is made.
                    synchronized (filaOffline) {
                        for (JSONObject off : filaOffline) {
                            arrOffline.put(off);
                        }
                        filaOffline.clear();
                    }
                    payload.put("batch_offline", arrOffline);
                }

                URL url = new URL(host + "/api/familia/localizacao");
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);
                con.setConnectTimeout(6000);
                con.setReadTimeout(6000);

                byte[] out = payload.toString().getBytes("utf-8");
                OutputStream os = con.getOutputStream();
                os.write(out);
                os.close();

                int code = con.getResponseCode();
                String respBody = null;
                // Only a 200 reply has its body read; other codes leave respBody null.
                if (code == 200) {
                    // Download completo da resposta JSON para processar alertas de segundo plano do Modo Babá
                    try (InputStream is = con.getInputStream();
                         ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[2048];
                        int n;
                        while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
                        // The whole body is buffered in 2 KB chunks before parsing.
                        respBody = new String(bos.toByteArray(), "UTF-8");
                    } catch (Exception ignored) {
                        // Falha de IO - mantém sem corpo de resposta, não derruba o fluxo de localização
                    }
                }

                con.disconnect();

                // Com sucesso, processa a resposta (alertas do Modo Babá e alertas pendentes)
                if (code == 200 && respBody != null && !respBody.isEmpty()) {
                    // Alerts are processed on this worker thread, after the connection is closed.
                    processarAlertasRespostaServidor(respBody, membro, pref);
                }

                if (code != 200) {
                    // A non-200 reply puts its batch back and queues this position without it,
                    // stamped with the send time in seconds, while fewer than 120 entries are waiting.
                    payload.remove("batch_offline");
                    payload.put("ts", System.currentTimeMillis() / 1000.0);
                    for (int i = 0; i < arrOffline.length() && filaOffline.size() < 120; i++) filaOffline.add(arrOffline.getJSONObject(i));
                    if (filaOffline.size() < 120) {
                        filaOffline.add(payload);
                    }
                }
            } catch (Exception e) {
                if (con != null) con.disconnect();
                try {
                    // Network or JSON failure queues a minimal entry: coordinates, speed and time
                    // only.
                    JSONObject off = new JSONObject();
                    off.put("lat", loc.getLatitude());
                    off.put("lon", loc.getLongitude());
                    off.put("velocidade", speedKmh);
                    off.put("ts", System.currentTimeMillis() / 1000.0);
                    for (int i = 0; i < arrOffline.length() && filaOffline.size() < 120; i++) filaOffline.add(arrOffline.getJSONObject(i));
                    if (filaOffline.size() < 120) {
                        filaOffline.add(off);
                    }
                } catch (Exception ignored) {}
            }
        }).start();
    }

    // ====================================================================
    // Processa a resposta do servidor em segundo plano — dispara o Modo
    // Babá (filho acordou) e alertas pendentes como compromissos e chegada/saída,
    // com a tela desligada/app fechado/em segundo plano, via notificação nativa.
    private void processarAlertasRespostaServidor(String respBody, String membro, SharedPreferences pref) {
        try {
            // Any parse error is swallowed, so a malformed body produces no notification and no
            // preference change.
            JSONObject resp = new JSONObject(respBody);
            // Detecta se a instância é de um dos pais — alertas de Babá são parentais.
            String mLow = membro != null ? membro.trim().toLowerCase(Locale.ROOT) : "";
            // Wake-up alerts are only considered when the member name contains one of two fixed
            // fragments. Other members skip that block.
            boolean ehPai = mLow.contains("renato") || mLow.contains("marina");

            // 1. Dispara notificação quando um dos filhos sai do quarto (acorda)
            if (ehPai && resp.has("modo_baba_despertar") && !resp.isNull("modo_baba_despertar")) {
                JSONObject desp = resp.optJSONObject("modo_baba_despertar");
                if (desp != null) {
                    // The session id is part of each child's dedup signature.
                    String sid = desp.optString("sessao_id", "");
                    verificarENotificarFilhoAcordou(desp.optJSONObject("lucas"), "lucas", "Lucas", sid, NOTIF_ID_BABA_NATHAN, pref);
                    verificarENotificarFilhoAcordou(desp.optJSONObject("pedro"), "pedro", "Pedro", sid, NOTIF_ID_BABA_TYLER, pref);
                }
            }

            // 2. Dispara notificação de alertas pendentes (chegada, saída, eveecam, sos)
            if (resp.has("alerta_pendente") && !resp.isNull("alerta_pendente")) {
                JSONObject al = resp.optJSONObject("alerta_pendente");
                if (al != null) {
                    String aid = al.optString("id", "");
                    String tipo = al.optString("tipo", "").toLowerCase(Locale.ROOT);
                    // Only one pending alert per response is handled. Its id is compared with the
                    // last handled id in preferences.
                    String lastId = pref.getString("last_bg_alerta_id", "");
                    // An empty id, or the id already handled, produces nothing.
                    if (!aid.isEmpty() && !aid.equals(lastId)) {
                        if ("baba_acordou".equals(tipo) || "despertar_baba".equals(tipo)) {
                            // Wake-up alert types are only marked as handled here; no notification
                            // is posted from this branch.
                            pref.edit().putString("last_bg_alerta_id", aid).apply();
                        } else if ("chegada".equals(tipo) || "deslocamento".equals(tipo)) {
                            pref.edit().putString("last_bg_alerta_id", aid).apply();
                            // "chegada" gives the arrival title; "deslocamento" gives the
                            // departure title.
                            String tit = "chegada".equals(tipo) ? "📍 Chegada em Local Seguro" : "🚗 Saída de Local Seguro";
                            // The text falls back from "motivo" to a sentence built from
                            // "membro_nome", and then to a fixed name.
                            String msg = al.optString("motivo", al.optString("membro_nome", "Família") + " atualizou localização");
                            dispararNotificacaoNativaBg(NOTIF_ID_GEOFENCE, tit, msg);
                        } else if ("eveecam".equals(tipo) || "bateria".equals(tipo)) {
                            pref.edit().putString("last_bg_alerta_id", aid).apply();
                            String tit = "eveecam".equals(tipo) ? "📱 Alerta EveeCam Quarto" : "🪫 Alerta de Bateria";
                            String msg = al.optString("motivo", "Verificar status do aparelho");
                            dispararNotificacaoNativaBg(NOTIF_ID_EVEECAM, tit, msg);
                        } else if ("compromisso".equals(tipo) || "agenda".equals(tipo) || "sos".equals(tipo) || "emergencia".equals(tipo) || "ajuda".equals(tipo)) {
                            pref.edit().putString("last_bg_alerta_id", aid).apply();
                            // Calendar types get the reminder title; the emergency types get an
                            // alert title with the member's name.
                            String tit = ("compromisso".equals(tipo) || "agenda".equals(tipo)) ? "📅 Lembrete de Compromisso" : "🚨 ALERTA: " + al.optString("membro_nome", "Família");
                            String msg = al.optString("motivo", "Nova notificação da Evee");
                            dispararNotificacaoNativaBg(NOTIF_ID_ALERTA_BG, tit, msg);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Posts one notification per distinct wake-up of a child. Nothing happens when the child block
     * is missing or its "hora" is blank. The dedup key combines session id and time, for example
     * session s1 at 07:10 gives "s1|07:10".
     */
    private void verificarENotificarFilhoAcordou(JSONObject dados, String chaveFilho, String nomePadrao, String sessaoId, int notifId, SharedPreferences pref) {
        if (dados == null) return;
        String hora = dados.optString("hora", "").trim();
        if (hora.isEmpty()) return; // ainda não acordou

        String prefKey = "last_baba_despertar_" + chaveFilho;
        String assinatura = (sessaoId != null ? sessaoId : "") + "|" + hora;
        // The same signature again means this wake-up was already announced. A new session or a
        // new time triggers a new notice.
        if (assinatura.equals(pref.getString(prefKey, ""))) return; // já notificou este acordar

        // Stored before posting, so a failure while notifying does not cause a repeat on the next
        // response.
        pref.edit().putString(prefKey, assinatura).apply();

        String nome = dados.optString("nome", nomePadrao);
        String titulo = "☀️ " + nome + " acordou";
        String texto = nome + " acordou às " + hora + " (saiu do quarto · Modo Babá)";
        dispararNotificacaoNativaBg(notifId, titulo, texto);
    }

    /**
     * Posts a high-priority, auto-cancelling alert on the background-alert channel that opens
     * MainActivity. Errors are swallowed, so a failed post never breaks the upload thread.
     */
    private void dispararNotificacaoNativaBg(int notifId, String titulo, String mensagem) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            // The notification ID doubles as request code, so each alert type keeps its own
            // PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(this, notifId, openIntent, flags);

            // Usa o canal próprio CHANNEL_BABA com IMPORTANCE_HIGH.
            // Inclui som, vibração e texto expandido para aviso imediato na barra de status.
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_BABA)
                    .setSmallIcon(R.drawable.ic_stat_evee)
                    .setContentTitle(titulo)
                    .setContentText(mensagem)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mensagem))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            
            // The same ID replaces the previous alert of that kind.
            nm.notify(notifId, b.build());
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Teardown releases the wake lock and stops the heartbeat and pending trip retries. It also
        // removes both location sources, cancels the alarm and shuts down speech. Upload threads
        // already started are not stopped.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (handler != null && syncRunnable != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (fusedLocationClient != null && fusedLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (alarmManager != null && alarmPendingIntent != null) {
            // Cancelling the PendingIntent breaks the alarm chain, so the service is not restarted
            // by its own heartbeat.
            alarmManager.cancel(alarmPendingIntent);
        }
        if (ttsPerigos != null) {
            try { ttsPerigos.stop(); ttsPerigos.shutdown(); } catch (Exception ignored) {}
            ttsPerigos = null;
            // Clearing the flag keeps the radar from calling a shut-down engine.
            ttsPerigosPronto = false;
        }
        super.onDestroy();
    }

    // =========================================================================
    // RADAR PESSOAL DE SEGURANÇA DA EVEE - BURACOS / LOMBADAS / ALAGAMENTOS
    // Funciona em background dentro do serviço.
    // Avisa via voz local (TTS) + notificação no canal de direção quando o próprio usuário
    // (um dos pais) se aproxima de um perigo registrado na mesma via da família.
    // =========================================================================

    private static final class PerigoViaItem {
        /**
         * From the server "id", or the list index + 1 when absent. Used as the cooldown key and
         * the utterance id.
         */
        long id;
        String tipo; // buraco | lombada | alagamento
        String titulo;
        double lat;
        double lon;
        /**
         * Compass heading in degrees. When set, the hazard only alerts drivers heading within 70°
         * of it.
         */
        float heading; // -1 = todas as direções
        /**
         * The radar uses at least 130 m even if a smaller radius is given.
         */
        float raioM;
    }

    /**
     * Speech setup is asynchronous. Only the init callback sets language, rate and
     * navigation-guidance audio attributes, and then marks the engine ready.
     */
    private void inicializarTtsPerigos() {
        try {
            ttsPerigos = new TextToSpeech(getApplicationContext(), status -> {
                // Also checks the field, since the engine may have been cleared by onDestroy
                // before init finished.
                if (status == TextToSpeech.SUCCESS && ttsPerigos != null) {
                    try {
                        ttsPerigos.setLanguage(new Locale("pt", "BR"));
                        ttsPerigos.setSpeechRate(1.05f);
                        AudioAttributes attrs = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build();
                        ttsPerigos.setAudioAttributes(attrs);
                        ttsPerigosPronto = true;
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Loads the last saved hazard list. A missing key parses as an empty array, and a corrupt
     * value is ignored and leaves the current list.
     */
    private void carregarPerigosViaCache() {
        try {
            SharedPreferences pref = getSharedPreferences("evee_fam_prefs", MODE_PRIVATE);
            String raw = pref.getString("perigos_via_cache", "[]");
            aplicarListaPerigosJson(new JSONArray(raw));
        } catch (Exception ignored) {}
    }

    /**
     * Builds a new list from JSON and swaps it into perigosVia. Missing fields get defaults: type
     * "buraco", radius 130 m, heading −1.
     */
    private void aplicarListaPerigosJson(JSONArray arr) {
        if (arr == null) return;
        List<PerigoViaItem> nova = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            PerigoViaItem p = new PerigoViaItem();
            p.id = o.optLong("id", i + 1);
            p.tipo = o.optString("tipo", "buraco");
            p.titulo = o.optString("titulo", "Buraco na pista");
            p.lat = o.optDouble("lat", 0);
            p.lon = o.optDouble("lon", 0);
            p.heading = (float) o.optDouble("heading", -1);
            p.raioM = (float) o.optDouble("raio_m", 130);
            // Entries with both coordinates near zero are dropped; one non-zero coordinate is
            // enough to keep an entry.
            if (Math.abs(p.lat) > 0.001 || Math.abs(p.lon) > 0.001) {
                nova.add(p);
            }
        }
        // The copy-on-write list lets the radar iterate its own snapshot while this replaces the
        // contents.
        perigosVia.clear();
        perigosVia.addAll(nova);
    }

    /**
     * Fetches the hazard list on a background thread, at most once per 10 minutes unless forced.
     */
    private void sincronizarPerigosViaAsync(boolean forcar) {
        long agora = System.currentTimeMillis();
        if (!forcar && (agora - ultimoSyncPerigosMs) < 10 * 60 * 1000) return; // a cada 10 min
        // Stamped before the fetch, so a failed request also waits the full 10 minutes before the
        // next try.
        ultimoSyncPerigosMs = agora;
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                SharedPreferences pref = getSharedPreferences("evee_fam_prefs", MODE_PRIVATE);
                String host = pref.getString("host", "https://familia.example").replaceAll("/+$", "");
                URL url = new URL(host + "/api/perigos_via");
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(5000);
                con.setReadTimeout(6000);
                // Only a 200 reply with a "perigos" array replaces the list. Anything else keeps
                // the current list and cache.
                if (con.getResponseCode() == 200) {
                    try (InputStream is = con.getInputStream();
                         ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[2048];
                        int n;
                        while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
                        String body = new String(bos.toByteArray(), "UTF-8");
                        JSONObject root = new JSONObject(body);
                        JSONArray arr = root.optJSONArray("perigos");
                        if (arr != null) {
                            aplicarListaPerigosJson(arr);
                            // Saved so the next onCreate starts with this list before its own
                            // fetch completes.
                            pref.edit().putString("perigos_via_cache", arr.toString()).apply();
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Disconnect runs on every path, including parse errors.
                if (con != null) con.disconnect();
            }
        }).start();
    }

    /**
     * Smallest angle between two headings, from 0 to 180. Example: 350 and 10 give 340, which
     * becomes 360 − 340 = 20.
     */
    private static float diffAnguloGraus(float a, float b) {
        float d = Math.abs(a - b) % 360f;
        return d > 180f ? 360f - d : d;
    }

    /**
     * Picks at most one nearby hazard ahead of the user and announces it by voice and
     * notification. Gates apply in this order: sync check, speed, empty list, global cooldown,
     * member check, then per-hazard cooldown, radius and direction.
     */
    private void verificarProximidadePerigosVia(Location loc, float speedKmh, float bearing) {
        // Garante que a lista está atualizada sem segurar o ciclo principal.
        long agora = System.currentTimeMillis();
        // The sync check runs before the speed gate, so the list refreshes even while stopped or
        // slow.
        if ((agora - ultimoSyncPerigosMs) >= 10 * 60 * 1000) {
            sincronizarPerigosViaAsync(false);
        }

        // No alerts under 12 km/h.
        if (speedKmh < 12f) return; // só avisa enquanto em movimento real (evita alerta parado)
        if (perigosVia.isEmpty()) return;
        // Voice cooldown: 8 s after any hazard alert, none is announced.
        if ((agora - ultimoTtsPerigoMs) < 8000) return; // cooldown global de anti-spam de voz

        SharedPreferences pref = getSharedPreferences("evee_fam_prefs", MODE_PRIVATE);
        String membro = pref.getString("membro", pref.getString("membro_id", "renato"));
        String mLow = membro.toLowerCase(Locale.ROOT);
        // Alerts go only to members whose name contains one of the two fixed fragments, including
        // the stored default.
        if (!mLow.contains("renato") && !mLow.contains("marina")) return;

        // distanceBetween fills the distance into slot 0 and the initial bearing from user to
        // hazard into slot 1.
        float[] res = new float[2];
        for (PerigoViaItem p : perigosVia) {
            Long ult = ultimoAlertaPerigoMs.get(p.id);
            // The same hazard is not repeated within 3 minutes.
            if (ult != null && (agora - ult) < 180_000) continue; // não repete o mesmo perigo por 3 min

            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), p.lat, p.lon, res);
            float distM = res[0];
            // Example: raio_m 80 gives 130 m; raio_m 200 gives 200 m.
            float raio = Math.max(p.raioM, 130f);
            if (distM > raio) continue;

            // A direction-specific hazard is skipped when the travel heading differs from it by
            // more than 70°.
            if (p.heading >= 0f && bearing >= 0f && diffAnguloGraus(bearing, p.heading) > 70f) continue;
            // Beyond 25 m the hazard must lie within 85° of the travel heading, roughly ahead.
            // Closer than that, no direction check is made.
            if (bearing >= 0f && distM > 25f) {
                float brngTo = (res[1] + 360f) % 360f;
                if (diffAnguloGraus(bearing, brngTo) > 85f) continue;
            }

            // Both cooldowns are set before speaking, so they apply even if speech or the
            // notification fails.
            ultimoAlertaPerigoMs.put(p.id, agora);
            ultimoTtsPerigoMs = agora;

            // Known types get fixed spoken labels; other types use the lowercased title.
            String rotuloFalado = "buraco".equals(p.tipo) ? "buraco na pista"
                    : "lombada".equals(p.tipo) ? "lombada sem sinalização"
                    : "alagamento".equals(p.tipo) ? "ponto de alagamento" : p.titulo.toLowerCase(Locale.ROOT);
            // Under 45 m it says "logo à frente". Otherwise distance rounds to the nearest 10 m,
            // minimum 50. Examples: 127 m says 130; 46 m gives round(4.6) × 10 = 50.
            String fala = distM < 45f
                    ? "Atenção, " + rotuloFalado + " logo à frente."
                    : String.format(Locale.US, "Atenção, %s a %d metros.", rotuloFalado, Math.max(50, Math.round(distM / 10f) * 10));

            if (ttsPerigosPronto && ttsPerigos != null) {
                // QUEUE_FLUSH interrupts anything still being spoken. The hazard id serves as
                // utterance id.
                try { ttsPerigos.speak(fala, TextToSpeech.QUEUE_FLUSH, null, "evee_perigo_" + p.id); } catch (Exception ignored) {}
            }
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    // The notification is posted even when speech is not ready, so the alert is
                    // never lost silently.
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_DIRECAO)
                            .setSmallIcon(R.drawable.ic_stat_evee)
                            .setContentTitle("⚠️ " + p.titulo + " (" + Math.round(distM) + " m)")
                            .setContentText("Radar Pessoal da Família · Reduza a velocidade")
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
                    nm.notify(NOTIF_ID_PERIGO_VIA, b.build());
                }
            } catch (Exception ignored) {}
            // The first match in list order wins; the rest wait for the next fix.
            return; // avisa um perigo por ciclo e espera o próximo fix para reavaliar
        }
    }
}
