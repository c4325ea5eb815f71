/*
 * Captures the default display through a media projection and answers plugin calls with one JPEG
 * frame encoded as Base64. A session mirrors the screen into an ImageReader on its own handler
 * thread and keeps only the newest image. Each request is served by the first frame that arrives
 * at or after the uptime it asks for, or by a timeout. Answers are posted back to the main thread,
 * where the map of pending calls makes sure each call is answered once and its completion callback
 * runs once. Stopping rejects every open call with the given code, closes the session and then
 * runs the stop callback.
 */
package com.melnoren.app.voz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class CapturaPantalla {

    /**
     * A queued request: the call plus the uptime in milliseconds that the serving frame must have
     * arrived at or after.
     */
    private static final class Espera {
        final PluginCall llamada;
        final long desde;

        Espera(PluginCall llamada, long desde) {
            this.llamada = llamada;
            this.desde = desde;
        }
    }

    /**
     * One projection session. ultimo, llegada and enEspera are read and changed on the worker
     * thread, and cerrar also posts its reset of them there.
     */
    private final class Sesion extends MediaProjection.Callback {
        private final HandlerThread hilo = new HandlerThread("Openauto-Captura");
        private final ArrayList<Espera> enEspera = new ArrayList<>();
        private final MediaProjection proyeccion;
        private Handler trabajo;
        private VirtualDisplay pantalla;
        private ImageReader lector;
        /**
         * Newest acquired frame, held open until a newer one replaces it, so the reader's three
         * image slots are not all taken.
         */
        private Image ultimo;
        /**
         * Uptime of the frame in ultimo; each request's desde is compared against it.
         */
        private long llegada;

        Sesion(MediaProjection proyeccion) {
            this.proyeccion = proyeccion;
        }

        /**
         * The thread must start before its looper backs the handler, and the reader must exist
         * before its surface goes to the virtual display. The real display size covers the whole
         * screen, system bars included. A null virtual display becomes an exception, so the caller
         * can stop the session.
         */
        void iniciar() {
            hilo.start();
            trabajo = new Handler(hilo.getLooper());
            // The callback runs on the main handler, so onStop reads actual on the same thread
            // that changes it.
            proyeccion.registerCallback(this, principal);
            Point tamano = new Point();
            contexto.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY)
                .getRealSize(tamano);
            int densidad = contexto.getResources().getConfiguration().densityDpi;
            lector = ImageReader.newInstance(tamano.x, tamano.y, PixelFormat.RGBA_8888, 3);
            lector.setOnImageAvailableListener(this::recibir, trabajo);
            pantalla = proyeccion.createVirtualDisplay(
                "Openauto", tamano.x, tamano.y, densidad,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                lector.getSurface(), null, trabajo
            );
            if (pantalla == null) {
                throw new IllegalStateException("No se creó la pantalla virtual.");
            }
        }

        /**
         * Only the current session reacts, so a stop reported by a session that was already
         * replaced or closed does nothing.
         */
        @Override
        public void onStop() {
            if (actual == this) {
                detener("SIN_PERMISO");
            }
        }

        /**
         * Runs on the worker thread for each new frame. If acquiring fails, the stop is posted to
         * the main thread because detener works on state owned there.
         */
        private void recibir(ImageReader origen) {
            Image nueva;
            try {
                nueva = origen.acquireLatestImage();
            } catch (RuntimeException e) {
                principal.post(() -> {
                    if (actual == this) {
                        detener("SIN_CUADRO");
                    }
                });
                return;
            }
            // Null means no new image was ready, and the previous frame stays in place.
            if (nueva == null) {
                return;
            }
            if (ultimo != null) {
                ultimo.close();
            }
            ultimo = nueva;
            llegada = SystemClock.uptimeMillis();
            Iterator<Espera> it = enEspera.iterator();
            while (it.hasNext()) {
                Espera e = it.next();
                // Example: with requests for 1000 and 1100 waiting, a frame at 1020 serves the
                // first one, and the second keeps waiting.
                if (llegada >= e.desde) {
                    it.remove();
                    entregar(e.llamada);
                }
            }
        }

        /**
         * If a frame at or after desde exists, the request is served at once; desde 0 accepts any
         * frame. Otherwise the request is queued with a timeout. The timeout is 3500 ms when no
         * frame has arrived yet, or else the time left until desde plus 550 ms. Example: desde 150
         * ms ahead gives a 700 ms timeout.
         */
        void solicitar(PluginCall llamada, long desde) {
            if (ultimo != null && llegada >= desde) {
                entregar(llamada);
                return;
            }
            Espera e = new Espera(llamada, desde);
            enEspera.add(e);
            long espera = ultimo == null
                ? 3500
                : Math.max(0, desde - SystemClock.uptimeMillis()) + 550;
            trabajo.postDelayed(() -> {
                // False means recibir already served this request or cerrar cleared the queue.
                if (!enEspera.remove(e)) {
                    return;
                }
                // On timeout an older frame is still sent if there is one; with none the call is
                // rejected.
                if (ultimo != null) {
                    entregar(llamada);
                } else {
                    responder(llamada, null);
                }
            }, espera);
        }

        /**
         * maxLado defaults to 1280 and calidad to 70. Any runtime failure or out-of-memory error
         * becomes a null result, which responder turns into a SIN_CUADRO rejection.
         */
        private void entregar(PluginCall llamada) {
            JSObject resultado;
            try {
                resultado = comprimir(
                    ultimo,
                    llamada.getInt("maxLado", 1280),
                    llamada.getInt("calidad", 70)
                );
            } catch (RuntimeException | OutOfMemoryError e) {
                resultado = null;
            }
            responder(llamada, resultado);
        }

        /**
         * Runs on the main thread. A call is answered only while this session is current and the
         * call is still pending. Otherwise detener has already rejected and removed it, so the
         * call is never answered twice.
         */
        private void responder(PluginCall llamada, JSObject resultado) {
            principal.post(() -> {
                if (actual != this || !pendientes.containsKey(llamada)) {
                    return;
                }
                Runnable alTerminar = pendientes.remove(llamada);
                if (resultado == null) {
                    llamada.reject("No se obtuvo un cuadro.", "SIN_CUADRO");
                } else {
                    llamada.resolve(resultado);
                }
                alTerminar.run();
            });
        }

        /**
         * First detaches the listener so no new frames are handled, then drops queued work. The
         * reader close and the state reset are posted to the worker thread, so they run after any
         * callback in progress and before quitSafely ends the thread. Each step is wrapped, so one
         * failure does not skip the rest.
         */
        void cerrar() {
            if (lector != null) {
                liberar(() -> lector.setOnImageAvailableListener(null, null));
            }
            if (trabajo != null) {
                trabajo.removeCallbacksAndMessages(null);
                trabajo.post(() -> {
                    if (lector != null) {
                        liberar(lector::close);
                    }
                    ultimo = null;
                    llegada = 0;
                    enEspera.clear();
                });
                hilo.quitSafely();
            }
            if (pantalla != null) {
                liberar(pantalla::release);
            }
            liberar(() -> proyeccion.unregisterCallback(this));
            liberar(proyeccion::stop);
        }

        /**
         * Runs one release step, logging and swallowing any runtime exception.
         */
        private void liberar(Runnable cierre) {
            try {
                cierre.run();
            } catch (RuntimeException e) {
                Log.w("Openauto", "No se pudo liberar un recurso de captura.", e);
            }
        }
    }

    private final Context contexto;
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Run after every stop, even when closing the session throws.
     */
    private final Runnable alDetener;
    /**
     * Open calls mapped to their completion callbacks. An entry leaves the map when its call is
     * answered or rejected, which keeps each callback to one run.
     */
    private final Map<PluginCall, Runnable> pendientes = new HashMap<>();
    private Sesion actual;

    CapturaPantalla(Context contexto, Runnable alDetener) {
        this.contexto = contexto;
        this.alDetener = alDetener;
    }

    boolean activa() {
        return actual != null;
    }

    /**
     * codigo and datos come from the user's consent to screen capture. The call throws if sharing
     * is already active or if the system returns no projection.
     */
    void iniciar(int codigo, Intent datos) {
        if (activa()) {
            throw new IllegalStateException("Ya se comparte la pantalla.");
        }
        MediaProjection proyeccion = contexto
            .getSystemService(MediaProjectionManager.class)
            .getMediaProjection(codigo, datos);
        if (proyeccion == null) {
            throw new SecurityException("No se autorizó la captura.");
        }
        actual = new Sesion(proyeccion);
        try {
            actual.iniciar();
        } catch (RuntimeException e) {
            detener("SIN_CUADRO");
            throw e;
        } catch (OutOfMemoryError e) {
            detener("SIN_CUADRO");
            throw new IllegalStateException("Memoria insuficiente para compartir la pantalla.", e);
        }
    }

    /**
     * With no session the call is rejected at once. Otherwise the call is registered before the
     * request is posted, so the answer from responder finds it.
     */
    void capturar(PluginCall llamada, long desde, Runnable alTerminar) {
        Sesion sesion = actual;
        if (sesion == null) {
            llamada.reject("Se dejó de compartir la pantalla.", "SIN_PERMISO");
            alTerminar.run();
            return;
        }
        pendientes.put(llamada, alTerminar);
        sesion.trabajo.post(() -> sesion.solicitar(llamada, desde));
    }

    /**
     * Clearing actual first makes the old session's late answers and onStop do nothing. Open calls
     * are copied and the map is cleared before they are rejected, so completion callbacks that run
     * during the loop don't disturb it.
     */
    void detener(String codigo) {
        Sesion sesion = actual;
        if (sesion == null) {
            return;
        }
        actual = null;
        Map<PluginCall, Runnable> abiertos = new HashMap<>(pendientes);
        pendientes.clear();
        for (Map.Entry<PluginCall, Runnable> p : abiertos.entrySet()) {
            p.getKey().reject("Se interrumpió la captura.", codigo);
            p.getValue().run();
        }
        try {
            sesion.cerrar();
        } finally {
            alDetener.run();
        }
    }

    /**
     * Only a pixel stride of 4 (RGBA) is accepted.
     */
    private static JSObject comprimir(Image imagen, int maxLado, int calidad) {
        int ancho = imagen.getWidth();
        int alto = imagen.getHeight();
        Image.Plane plano = imagen.getPlanes()[0];
        if (plano.getPixelStride() != 4) {
            return null;
        }
        // duplicate keeps its own position and limit, so the image's buffer is not moved.
        ByteBuffer pixeles = plano.getBuffer().duplicate();
        int fila = ancho * 4;
        ByteBuffer buffer;
        // copyPixelsFromBuffer needs packed rows, so padded rows are copied one by one. Example:
        // width 1080 gives 4320 bytes per row; with a row stride of 4352, the trailing 32 bytes of
        // each row are skipped.
        if (plano.getRowStride() != fila) {
            buffer = ByteBuffer.allocate(fila * alto);
            int inicio = pixeles.position();
            for (int y = 0; y < alto; y += 1) {
                int desplazamiento = inicio + y * plano.getRowStride();
                ((Buffer) pixeles).limit(desplazamiento + fila);
                ((Buffer) pixeles).position(desplazamiento);
                buffer.put(pixeles);
            }
            ((Buffer) buffer).flip();
        } else {
            buffer = pixeles;
        }
        Bitmap original = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        try {
            original.copyPixelsFromBuffer(buffer);
            return codificar(original, maxLado, calidad);
        } finally {
            original.recycle();
        }
    }

    /**
     * Reduces and encodes a frame; ManosService uses it for its screenshots too. The caller keeps
     * and recycles original.
     */
    static JSObject codificar(Bitmap original, int maxLado, int calidad) {
        int ancho = original.getWidth();
        int alto = original.getHeight();
        Bitmap salida = original;
        try {
            // The image is only ever reduced, and maxLado below 1 counts as 1. Example: 1080×2400
            // with maxLado 1280 gives a scale of about 0.5333 and an output of 576×1280.
            float escala = Math.min(1f, Math.max(1, maxLado) / (float) Math.max(ancho, alto));
            int w = Math.max(1, Math.round(ancho * escala));
            int h = Math.max(1, Math.round(alto * escala));
            if (escala < 1f) {
                salida = Bitmap.createScaledBitmap(original, w, h, true);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality is clamped to the 0–100 range that compress accepts.
            int q = Math.max(0, Math.min(100, calidad));
            if (!salida.compress(Bitmap.CompressFormat.JPEG, q, bytes)) {
                return null;
            }
            return new JSObject()
                .put("jpegBase64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                .put("ancho", w)
                .put("alto", h);
        } finally {
            // The scaled bitmap is recycled on every path, when it is a separate bitmap.
            if (salida != original) {
                salida.recycle();
            }
        }
    }
}
