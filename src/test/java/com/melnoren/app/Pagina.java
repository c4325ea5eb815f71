package com.melnoren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.melnoren.app.voz.LlamadaVozService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as its users meet it, for tests: the activity that the launcher intent names, the page's
 * side of the Capacitor bridge (calls and listeners as the page's script makes them), and the
 * system's side of LlamadaVozService (the intents that start it, run through one instance).
 */
public final class Pagina {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<? extends MainActivity> control;
    public final MainActivity actividad;
    public ServiceController<LlamadaVozService> servicio;
    private int llamadas;
    private int arranques;

    public Pagina() throws ClassNotFoundException {
        // The device's WebView, which the bridge checks before loading the page.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        control = Robolectric.buildActivity(
                Class.forName(lanzador.getComponent().getClassName()).asSubclass(MainActivity.class),
                lanzador).setup();
        actividad = control.get();
        esperar();
    }

    /** Every script the app ran in the page. */
    public List<String> guiones() {
        SombraWebView vista = Shadow.extract(actividad.getBridge().getWebView());
        return vista.guiones;
    }

    /** As Capacitor.nativePromise('VozActividad', metodo, opciones); gives the callback id. */
    public String llamar(String metodo, JSONObject opciones) throws JSONException {
        String id = "cb" + ++llamadas;
        MessageHandler mensajes = (MessageHandler) shadowOf(actividad.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        mensajes.postMessage(new JSONObject()
                .put("callbackId", id)
                .put("pluginId", "VozActividad")
                .put("methodName", metodo)
                .put("options", opciones)
                .toString());
        esperar();
        return id;
    }

    public String llamar(String metodo) throws JSONException {
        return llamar(metodo, new JSONObject());
    }

    /** As Capacitor.addListener('VozActividad', evento, ...); gives the listener's callback id. */
    public String escuchar(String evento) throws JSONException {
        return llamar("addListener", new JSONObject().put("eventName", evento));
    }

    /** Every answer the page got for a callback id, in order. */
    public List<JSONObject> respuestas(String id) throws JSONException {
        List<JSONObject> todas = new ArrayList<>();
        String prefijo = "window.Capacitor.fromNative(";
        for (String guion : guiones()) {
            if (guion.startsWith(prefijo)) {
                JSONObject r = new JSONObject(guion.substring(prefijo.length(), guion.length() - 1));
                if (id.equals(r.getString("callbackId"))) {
                    todas.add(r);
                }
            }
        }
        return todas;
    }

    /** The one answer to a call, or null while it has none. */
    public JSONObject respuesta(String id) throws JSONException {
        List<JSONObject> todas = respuestas(id);
        if (todas.size() > 1) {
            throw new AssertionError("Más de una respuesta a " + id + ": " + todas);
        }
        return todas.isEmpty() ? null : todas.get(0);
    }

    /** Starts the call and runs the service with the intent the plugin sent, as the system does. */
    public String iniciar(String titulo) throws JSONException {
        String id = llamar("iniciar", new JSONObject().put("titulo", titulo));
        entregarAlServicio(shadowOf(app).getNextStartedService());
        return id;
    }

    /** Hands an intent to the one service instance, creating it first. */
    public void entregarAlServicio(Intent intent) {
        if (servicio == null) {
            servicio = Robolectric.buildService(LlamadaVozService.class, intent).create();
        }
        servicio.withIntent(intent).startCommand(0, ++arranques);
        esperar();
    }

    /** Runs the plugins' and the capture's threads and the main looper until all are idle. */
    public static void esperar() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A looper that was told to quit takes no more work, though its thread may still run.
                if (looper.getThread().isAlive()
                        && !ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
