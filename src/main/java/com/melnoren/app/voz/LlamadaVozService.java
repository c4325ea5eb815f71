/*
 * A foreground service that keeps a voice call running outside the app. A plugin session is handed
 * over through a static weak reference and a start intent that carries its id. The service then
 * enters the foreground with a call notification, takes a wake lock and tells the session it is
 * ready. Notification buttons and the floating bubble are forwarded to the session as actions. It
 * also owns screen capture: it adds the media projection type while sharing, and hides the bubble
 * around captures. liberar undoes all of this when the call ends or the service is destroyed.
 */
package com.melnoren.app.voz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.PluginCall;
import com.melnoren.app.MainActivity;

import java.lang.ref.WeakReference;

public final class LlamadaVozService extends Service {

    private static final String CANAL = "openauto_llamada_voz";
    /**
     * Fixed notification id, so each update replaces the same call notification.
     */
    private static final int AVISO = 37401;
    private static final String INICIAR = "iniciar";
    private static final String SILENCIAR = "silenciar";
    private static final String COLGAR = "colgar";
    /**
     * Session waiting for onStartCommand to pick it up. The reference is weak, so this static does
     * not keep alive a session that never started.
     */
    private static WeakReference<VozActividadPlugin.Sesion> pendiente =
        new WeakReference<>(null);

    /**
     * The session is stored before starting, so onStartCommand can match it by id.
     * startForegroundService obliges a startForeground call, which each INICIAR branch attempts.
     */
    static void iniciar(Context contexto, VozActividadPlugin.Sesion nueva) {
        pendiente = new WeakReference<>(nueva);
        ContextCompat.startForegroundService(contexto, orden(contexto, nueva, INICIAR));
    }

    /**
     * The session id goes in the data URI. This keeps button PendingIntents of different calls
     * apart, and lets onStartCommand ignore intents from old calls.
     */
    private static Intent orden(
        Context contexto,
        VozActividadPlugin.Sesion sesion,
        String accion
    ) {
        return new Intent(contexto, LlamadaVozService.class)
            .setAction(accion)
            .setData(Uri.parse("openauto-voz:" + sesion.id));
    }

    private VozActividadPlugin.Sesion sesion;
    private PowerManager.WakeLock bloqueo;
    private BurbujaVoz burbuja;
    private CapturaPantalla pantalla;
    /**
     * Whether the current foreground state includes the media projection type.
     */
    private boolean tipoPantalla;
    /**
     * Whether the microphone type was accepted for this call.
     */
    private boolean conMicrofono;
    /**
     * Number of captures in progress that hid the bubble. While it is above zero,
     * actualizarBurbuja leaves the bubble hidden.
     */
    private int capturasSinBurbuja;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(
                    CANAL,
                    "Llamadas de voz",
                    NotificationManager.IMPORTANCE_LOW
                )
            );
        }
        // Bubble taps reopen the app; its buttons go through the same actions as the notification.
        burbuja = new BurbujaVoz(
            this,
            this::volver,
            () -> accion(COLGAR),
            () -> accion(SILENCIAR)
        );
        // Each stop of screen sharing calls back here to drop the projection type.
        pantalla = new CapturaPantalla(this, this::quitarTipoPantalla);
    }

    /**
     * The id is the scheme-specific part of the "openauto-voz:" URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String accion = intent == null ? null : intent.getAction();
        String id = intent == null || intent.getData() == null ?
            null :
            intent.getData().getSchemeSpecificPart();
        VozActividadPlugin.Sesion nueva = pendiente.get();
        // Only a valid pending session whose id matches this intent starts a call.
        if (
            INICIAR.equals(accion) &&
            nueva != null &&
            nueva.vigente() &&
            nueva.id.equals(id)
        ) {
            pendiente.clear();
            // Any previous call is released before the new one is adopted.
            liberar();
            sesion = nueva;
            try {
                // The microphone type is tried first. If the system refuses it, the service
                // retries without it and records the missing type.
                conMicrofono = true;
                try {
                    primerPlano(false);
                } catch (SecurityException e) {
                    Log.w(
                        "openauto_llamada_voz",
                        "Servicio de voz sin tipo de micrófono",
                        e
                    );
                    conMicrofono = false;
                    primerPlano(false);
                }
                bloqueo = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Openauto:LlamadaVoz"
                );
                // 30 × 60 × 1000 = 1,800,000 ms. The timeout frees the lock even if liberar never
                // runs.
                bloqueo.acquire(30 * 60 * 1000L);
                actualizarBurbuja();
                // The session is told it is ready only after the foreground state and bubble are
                // set.
                sesion.lista(this);
            } catch (RuntimeException e) {
                Log.w("openauto_llamada_voz", "No se pudo iniciar el servicio de voz", e);
                terminar();
            }
        } else if (INICIAR.equals(accion)) {
            cumplirArranque();
            if (sesion == null) {
                stopSelf(startId);
            }
        } else if (sesion != null && sesion.id.equals(id)) {
            if (SILENCIAR.equals(accion) || COLGAR.equals(accion)) {
                accion(accion);
            }
        } else if (sesion == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void accion(String nombre) {
        if (sesion != null) {
            sesion.accion(nombre);
        }
    }

    /**
     * NEW_TASK is needed to start an activity from a service, and SINGLE_TOP reuses the activity
     * if it is on top.
     */
    private Intent abrirApp() {
        return new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
    }

    /**
     * The system can refuse to start an activity from the background; the notification remains the
     * way back.
     */
    private void volver() {
        try {
            startActivity(abrirApp());
        } catch (RuntimeException e) {
            Log.w(
                "openauto_llamada_voz",
                "Usa la notificación para volver a la llamada",
                e
            );
        }
    }

    /**
     * All buttons share request code 0, so they are kept apart by the intent's action and data.
     */
    private PendingIntent boton(String nombre) {
        return PendingIntent.getService(
            this,
            0,
            orden(this, sesion, nombre),
            PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The chronometer counts from sesion.inicio. FOREGROUND_SERVICE_IMMEDIATE shows the
     * notification without delay, and the mute button label follows the current state.
     */
    private Notification aviso(boolean compartiendo) {
        String texto = sesion.silenciado ? "Micrófono silenciado" : "Micrófono activo";
        if (compartiendo) {
            texto += " · Compartiendo pantalla";
        }
        return new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Llamada con " + sesion.titulo)
            .setContentText(texto)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    abrirApp(),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setWhen(sesion.inicio)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
            )
            .addAction(
                android.R.drawable.ic_btn_speak_now,
                sesion.silenciado ? "Activar micrófono" : "Silenciar",
                boton(SILENCIAR)
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Colgar",
                boton(COLGAR)
            )
            .build();
    }

    /**
     * Example: on API 30, sharing with the microphone gives mediaPlayback, mediaProjection and
     * microphone. On API 29 the microphone is left out, and below API 29 the result is 0.
     */
    private int tipos(boolean compartir, boolean microfono) {
        int tipos = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tipos |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            if (compartir) {
                tipos |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            }
        }
        if (microfono && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tipos |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        return tipos;
    }

    /**
     * Calling startForeground again with the same id updates both the notification and the type.
     * tipoPantalla is recorded only after that succeeds.
     */
    private void primerPlano(boolean compartir) {
        ServiceCompat.startForeground(
            this,
            AVISO,
            aviso(compartir),
            tipos(compartir, conMicrofono)
        );
        tipoPantalla = compartir;
    }

    /**
     * With a call running, the current state is refreshed. Otherwise a bare notification meets the
     * obligation and is removed at once. Failures are only logged.
     */
    private void cumplirArranque() {
        try {
            if (sesion != null) {
                primerPlano(tipoPantalla);
                return;
            }
            Notification vacio = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("Openauto")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
            ServiceCompat.startForeground(
                this,
                AVISO,
                vacio,
                tipos(false, false)
            );
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException e) {
            Log.w(
                "openauto_llamada_voz",
                "No se pudo cumplir un arranque tardío del servicio",
                e
            );
        }
    }

    /**
     * True only while a call exists and the microphone type was granted.
     */
    boolean conMicrofono() {
        return sesion != null && conMicrofono;
    }

    /**
     * The bubble is always refreshed. The notification is reposted only when the microphone state
     * changed and notifications are enabled.
     */
    void actualizar(boolean cambioMicrofono) {
        actualizarBurbuja();
        if (cambioMicrofono) {
            NotificationManager avisos = getSystemService(NotificationManager.class);
            try {
                if (avisos.areNotificationsEnabled()) {
                    avisos.notify(AVISO, aviso(pantalla.activa()));
                }
            } catch (SecurityException e) {
                Log.w(
                    "openauto_llamada_voz",
                    "Se desactivaron las notificaciones de voz",
                    e
                );
            }
        }
    }

    void actualizarBurbuja() {
        if (capturasSinBurbuja > 0) {
            return;
        }
        // The bubble shows only for a valid call whose activity is not visible.
        if (sesion == null || !sesion.vigente() || sesion.actividadVisible()) {
            burbuja.ocultar();
        } else {
            burbuja.mostrar(sesion.estado, sesion.silenciado);
        }
    }

    boolean burbujaVisible() {
        return burbuja.visible();
    }

    @Override
    public void onConfigurationChanged(Configuration configuracion) {
        super.onConfigurationChanged(configuracion);
        // Repositions the bubble after changes such as rotation.
        burbuja.reubicar();
    }

    boolean capturaActiva() {
        return pantalla.activa();
    }

    /**
     * The projection type is set before the projection is obtained. On failure the type is
     * dropped: a SecurityException gives SIN_PERMISO and any other failure gives SIN_CUADRO. On
     * success the same call receives the first frame.
     */
    void iniciarCaptura(PluginCall llamada, int codigo, Intent datos) {
        try {
            primerPlano(true);
            pantalla.iniciar(codigo, datos);
        } catch (RuntimeException e) {
            quitarTipoPantalla();
            if (e instanceof SecurityException) {
                llamada.reject("El sistema no autorizó la captura.", "SIN_PERMISO");
            } else {
                llamada.reject("No se pudo preparar la captura.", "SIN_CUADRO");
            }
            return;
        }
        capturar(llamada);
    }

    /**
     * If the bubble is visible, it is hidden and the frame must arrive at least 150 ms later, so
     * the bubble is not in it. Example: uptime 10000 gives desde 10150.
     */
    void capturar(PluginCall llamada) {
        boolean oculto = burbuja.visible();
        long desde = 0;
        if (oculto) {
            capturasSinBurbuja += 1;
            burbuja.ocultar();
            desde = SystemClock.uptimeMillis() + 150;
        }
        pantalla.capturar(
            llamada,
            desde,
            () -> {
                // The > 0 check covers liberar resetting the count while a capture is still open.
                // The bubble returns only when the last capture that hid it finishes.
                if (
                    oculto &&
                    capturasSinBurbuja > 0 &&
                    --capturasSinBurbuja == 0
                ) {
                    actualizarBurbuja();
                }
            }
        );
    }

    /**
     * Same hiding and restoring of the bubble, but the capture is delegated to ManosService. It
     * waits 200 ms when the bubble was hidden.
     */
    void capturarConManos(PluginCall llamada, ManosService manos) {
        boolean oculto = burbuja.visible();
        if (oculto) {
            capturasSinBurbuja += 1;
            burbuja.ocultar();
        }
        Runnable alTerminar = () -> {
            if (
                oculto &&
                capturasSinBurbuja > 0 &&
                --capturasSinBurbuja == 0
            ) {
                actualizarBurbuja();
            }
        };
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> manos.capturar(llamada, alTerminar),
            oculto ? 200 : 0
        );
    }

    /**
     * The stop callback of CapturaPantalla then drops the projection type.
     */
    void detenerCaptura() {
        pantalla.detener("SIN_PERMISO");
    }

    /**
     * Skipped without a call, so during liberar it does nothing and stopForeground handles the
     * notification.
     */
    private void quitarTipoPantalla() {
        if (sesion == null || !tipoPantalla) {
            return;
        }
        try {
            primerPlano(false);
        } catch (RuntimeException e) {
            Log.w(
                "openauto_llamada_voz",
                "No se pudo actualizar el servicio tras la captura",
                e
            );
        }
    }

    void terminar() {
        liberar();
        stopSelf();
    }

    /**
     * Clearing sesion first makes repeated calls, such as terminar followed by onDestroy, do
     * nothing. Open captures are rejected with SIN_LLAMADA, the counters and flags are reset, and
     * the notification is removed.
     */
    private void liberar() {
        VozActividadPlugin.Sesion anterior = sesion;
        if (anterior == null) {
            return;
        }
        sesion = null;
        anterior.desvincular();
        burbuja.ocultar();
        pantalla.detener("SIN_LLAMADA");
        if (bloqueo != null && bloqueo.isHeld()) {
            bloqueo.release();
        }
        bloqueo = null;
        tipoPantalla = false;
        conMicrofono = false;
        capturasSinBurbuja = 0;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        liberar();
        super.onDestroy();
    }
}
