/*
 * Accessibility service that, once the user turns it on in the system settings, takes screenshots
 * without asking for consent each time. While the system keeps it connected, the plugin sends
 * captures here through LlamadaVozService.capturarConManos, and capturar answers the call as
 * CapturaPantalla does: one JPEG frame, reduced and encoded by CapturaPantalla.codificar.
 */
package com.melnoren.app.voz;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class ManosService extends AccessibilityService {

    /** El servicio que el sistema tiene conectado, o null. */
    private static ManosService conectado;

    static ManosService conectado() {
        return conectado;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        conectado = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        conectado = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent evento) {
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Screenshot of the default display, answered on the main thread with {jpegBase64, ancho, alto}
     * under maxLado (1280) and calidad (70), or rejected with SIN_CUADRO. alTerminar runs once
     * either way. Screenshots need API 30.
     */
    void capturar(PluginCall llamada, Runnable alTerminar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            responder(llamada, null, alTerminar);
            return;
        }
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult captura) {
                JSObject resultado = null;
                HardwareBuffer buffer = captura.getHardwareBuffer();
                try {
                    // The screenshot is a hardware bitmap; a software copy can be scaled.
                    Bitmap pantalla = Bitmap.wrapHardwareBuffer(buffer, captura.getColorSpace());
                    Bitmap imagen = pantalla.copy(Bitmap.Config.ARGB_8888, false);
                    pantalla.recycle();
                    try {
                        resultado = CapturaPantalla.codificar(
                                imagen,
                                llamada.getInt("maxLado", 1280),
                                llamada.getInt("calidad", 70));
                    } finally {
                        imagen.recycle();
                    }
                } catch (RuntimeException | OutOfMemoryError e) {
                    resultado = null;
                } finally {
                    buffer.close();
                }
                responder(llamada, resultado, alTerminar);
            }

            @Override
            public void onFailure(int error) {
                responder(llamada, null, alTerminar);
            }
        });
    }

    private static void responder(PluginCall llamada, JSObject resultado, Runnable alTerminar) {
        if (resultado == null) {
            llamada.reject("No se obtuvo un cuadro.", "SIN_CUADRO");
        } else {
            llamada.resolve(resultado);
        }
        alTerminar.run();
    }
}
