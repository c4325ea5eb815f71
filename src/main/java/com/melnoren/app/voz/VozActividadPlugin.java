/*
 * The Capacitor plugin through which the page runs a voice call in LlamadaVozService. iniciar hands
 * a new Sesion to the service and answers the page only when the service calls lista. The other
 * methods reach the service on the main thread, where it and CapturaPantalla keep their state.
 * The service talks back through the Sesion: accion reaches the page as the "accion" event and
 * desvincular as "terminada". The activity's visibility is kept here, because the bubble shows only
 * while the app is in the background.
 */
package com.melnoren.app.voz;

import android.app.Activity;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;
import java.util.function.Consumer;

@CapacitorPlugin(name = "VozActividad")
public class VozActividadPlugin extends Plugin {

    /** Llamada en curso; null sin llamada. */
    private Sesion sesion;
    /** Si la actividad de la app está a la vista. */
    private boolean visible;

    /**
     * One call: what LlamadaVozService reads of it, and the way back to the page. The service
     * reads and changes it on the main thread only.
     */
    final class Sesion {
        final String id = UUID.randomUUID().toString();
        final String titulo;
        /** Wall-clock start, from which the notification's chronometer counts. */
        final long inicio = System.currentTimeMillis();
        String estado;
        boolean silenciado;
        /** The page's start call, waiting for lista; null once answered. */
        private PluginCall arranque;
        /** Set by lista; null before it and after desvincular. */
        private LlamadaVozService servicio;
        private boolean vigente = true;

        Sesion(PluginCall arranque) {
            this.arranque = arranque;
            titulo = arranque.getString("titulo", "Openauto");
            estado = arranque.getString("estado");
            silenciado = arranque.getBoolean("silenciado", false);
        }

        boolean vigente() {
            return vigente;
        }

        boolean actividadVisible() {
            return visible;
        }

        /** The service is in the foreground: only now does the page get its answer. */
        void lista(LlamadaVozService servicio) {
            this.servicio = servicio;
            arranque.resolve(new JSObject()
                    .put("id", id)
                    .put("conMicrofono", servicio.conMicrofono()));
            arranque = null;
        }

        /** Botones del aviso y de la burbuja: "silenciar" o "colgar". */
        void accion(String nombre) {
            notifyListeners("accion", new JSObject().put("id", id).put("accion", nombre));
        }

        /**
         * The service let the call go, on its own or on request. A start call still waiting is
         * rejected, and the page is told the call is over.
         */
        void desvincular() {
            vigente = false;
            servicio = null;
            if (sesion == this) {
                sesion = null;
            }
            if (arranque != null) {
                arranque.reject("No se pudo iniciar la llamada.", "SIN_LLAMADA");
                arranque = null;
            }
            notifyListeners("terminada", new JSObject().put("id", id));
        }
    }

    /** Options: titulo, and optionally estado and silenciado. A call already running is replaced. */
    @PluginMethod
    public void iniciar(PluginCall llamada) {
        getBridge().executeOnMainThread(() -> {
            sesion = new Sesion(llamada);
            LlamadaVozService.iniciar(getContext(), sesion);
        });
    }

    /** Options estado and silenciado; the notification is reposted only when silenciado changes. */
    @PluginMethod
    public void actualizar(PluginCall llamada) {
        conServicio(llamada, servicio -> {
            sesion.estado = llamada.getString("estado", sesion.estado);
            boolean silenciado = llamada.getBoolean("silenciado", sesion.silenciado);
            boolean cambioMicrofono = silenciado != sesion.silenciado;
            sesion.silenciado = silenciado;
            servicio.actualizar(cambioMicrofono);
            llamada.resolve();
        });
    }

    @PluginMethod
    public void terminar(PluginCall llamada) {
        conServicio(llamada, servicio -> {
            servicio.terminar();
            llamada.resolve();
        });
    }

    /**
     * Asks the system's consent, and alConsentir answers with the first frame. While sharing is
     * already on, the call is answered with a frame at once.
     */
    @PluginMethod
    public void compartirPantalla(PluginCall llamada) {
        conServicio(llamada, servicio -> {
            if (servicio.capturaActiva()) {
                servicio.capturar(llamada);
                return;
            }
            MediaProjectionManager proyecciones =
                    getContext().getSystemService(MediaProjectionManager.class);
            startActivityForResult(llamada, proyecciones.createScreenCaptureIntent(), "alConsentir");
        });
    }

    @ActivityCallback
    private void alConsentir(PluginCall llamada, ActivityResult resultado) {
        LlamadaVozService servicio = servicio(llamada);
        if (servicio == null) {
            return;
        }
        if (resultado.getResultCode() != Activity.RESULT_OK || resultado.getData() == null) {
            llamada.reject("No se autorizó compartir la pantalla.", "SIN_PERMISO");
            return;
        }
        servicio.iniciarCaptura(llamada, resultado.getResultCode(), resultado.getData());
    }

    /** Options maxLado and calidad. Goes through ManosService while the system has it connected. */
    @PluginMethod
    public void capturar(PluginCall llamada) {
        conServicio(llamada, servicio -> {
            ManosService manos = ManosService.conectado();
            if (manos != null) {
                servicio.capturarConManos(llamada, manos);
            } else {
                servicio.capturar(llamada);
            }
        });
    }

    @PluginMethod
    public void detenerCaptura(PluginCall llamada) {
        conServicio(llamada, servicio -> {
            servicio.detenerCaptura();
            llamada.resolve();
        });
    }

    /**
     * Runs trabajo on the main thread, where the service keeps its state, with the ready call's
     * service; without one the call is rejected with SIN_LLAMADA.
     */
    private void conServicio(PluginCall llamada, Consumer<LlamadaVozService> trabajo) {
        getBridge().executeOnMainThread(() -> {
            LlamadaVozService servicio = servicio(llamada);
            if (servicio != null) {
                trabajo.accept(servicio);
            }
        });
    }

    /** The ready call's service; without one the call is rejected with SIN_LLAMADA. */
    private LlamadaVozService servicio(PluginCall llamada) {
        if (sesion == null || sesion.servicio == null) {
            llamada.reject("No hay una llamada en curso.", "SIN_LLAMADA");
            return null;
        }
        return sesion.servicio;
    }

    @Override
    protected void handleOnStart() {
        cambiarVisible(true);
    }

    @Override
    protected void handleOnStop() {
        cambiarVisible(false);
    }

    /** La burbuja sale al irse la app a segundo plano y se va al volver. */
    private void cambiarVisible(boolean visible) {
        this.visible = visible;
        if (sesion != null && sesion.servicio != null) {
            sesion.servicio.actualizarBurbuja();
        }
    }
}
