package com.melnoren.app.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.melnoren.app.Pagina;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs 6 and 7: screen sharing through a media projection, and captures through ManosService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CapturaTest.Espejo.class, CapturaTest.Cuadro.class, CapturaTest.Captura.class})
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CapturaTest {

    /** What the screen shows, in every test: a grey, the same in any channel order. */
    private static final int COLOR = 0xFF808080;

    /**
     * Robolectric's ImageReader, keeping the surface it hands out: the system mirrors the screen
     * into it through the virtual display, which Robolectric does not, so the tests draw there.
     */
    @Implements(ImageReader.class)
    public static class Espejo extends ShadowImageReader {
        static Surface superficie;

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            return superficie = super.nativeGetSurface();
        }
    }

    /**
     * Robolectric gives a frame no pixel planes: this one is the screen's RGBA buffer, with rows
     * padded as display buffers often are.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Cuadro extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        public Image.Plane[] getPlanes() {
            int fila = getWidth() * 4 + 32;
            ByteBuffer pixeles = ByteBuffer.allocateDirect(fila * getHeight());
            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    pixeles.put(y * fila + x * 4, (byte) (COLOR >> 16))
                            .put(y * fila + x * 4 + 1, (byte) (COLOR >> 8))
                            .put(y * fila + x * 4 + 2, (byte) COLOR)
                            .put(y * fila + x * 4 + 3, (byte) 0xFF);
                }
            }
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() {
                    return fila;
                }

                public int getPixelStride() {
                    return 4;
                }

                public ByteBuffer getBuffer() {
                    return pixeles;
                }
            }};
        }
    }

    /** Robolectric cannot make a bitmap of a screenshot's hardware buffer: this gives the screen. */
    @Implements(value = Bitmap.class, callNativeMethodsByDefault = true)
    public static class Captura extends ShadowNativeBitmap {
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace espacio) {
            DisplayMetrics pantalla = Resources.getSystem().getDisplayMetrics();
            Bitmap imagen = Bitmap.createBitmap(pantalla.widthPixels, pantalla.heightPixels,
                    Bitmap.Config.ARGB_8888);
            imagen.eraseColor(COLOR);
            return imagen;
        }
    }

    private ManosService manos;

    /** The user turns ManosService off again, for the tests that follow. */
    @After
    public void desconectarManos() {
        if (manos != null) {
            manos.onUnbind(new Intent());
        }
    }

    @Test
    public void compartirDaElPrimerCuadroYLuegoOtrosHastaDejarlo() throws Exception {
        Pagina pagina = new Pagina();
        pagina.iniciar("Ana");
        String primero = pagina.llamar("compartirPantalla");
        consentir(pagina, Activity.RESULT_OK);
        assertTrue((pagina.servicio.get().getForegroundServiceType()
                & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0);
        Notification aviso = shadowOf(pagina.servicio.get()).getLastForegroundNotification();
        assertEquals("Micrófono activo · Compartiendo pantalla",
                aviso.extras.getString(Notification.EXTRA_TEXT));
        assertNull(pagina.respuesta(primero));

        mostrarCuadro();
        JSONObject cuadro = pagina.respuesta(primero).getJSONObject("data");
        assertEquals(List.of(320, 470), List.of(cuadro.getInt("ancho"), cuadro.getInt("alto")));
        comprobarPantalla(cuadro);

        // maxLado reduces the longer side and keeps the proportion.
        String otro = pagina.llamar("capturar", new JSONObject().put("maxLado", 235).put("calidad", 150));
        cuadro = pagina.respuesta(otro).getJSONObject("data");
        assertEquals(List.of(160, 235), List.of(cuadro.getInt("ancho"), cuadro.getInt("alto")));

        pagina.llamar("detenerCaptura");
        assertEquals(0, pagina.servicio.get().getForegroundServiceType()
                & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        String tarde = pagina.llamar("capturar");
        assertEquals("SIN_PERMISO", codigo(pagina, tarde));
    }

    @Test
    public void conLaBurbujaALaVistaElCuadroEsPosteriorASuRetirada() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Pagina pagina = new Pagina();
        pagina.iniciar("Ana");
        pagina.llamar("compartirPantalla");
        consentir(pagina, Activity.RESULT_OK);
        mostrarCuadro();
        pagina.control.pause().stop();
        Pagina.esperar();
        LlamadaVozService servicio = pagina.servicio.get();
        assertTrue(servicio.burbujaVisible());

        String captura = pagina.llamar("capturar");
        assertFalse(servicio.burbujaVisible());
        // A frame from before the bubble was surely gone does not serve.
        mostrarCuadro();
        assertNull(pagina.respuesta(captura));
        pasar(150);
        mostrarCuadro();
        assertTrue(pagina.respuesta(captura).getBoolean("success"));
        assertTrue(servicio.burbujaVisible());
    }

    @Test
    public void lasNegativasLleganALaPaginaConSuCodigo() throws Exception {
        Pagina pagina = new Pagina();
        assertEquals("SIN_LLAMADA", codigo(pagina, pagina.llamar("compartirPantalla")));
        pagina.iniciar("Ana");

        String rechazada = pagina.llamar("compartirPantalla");
        consentir(pagina, Activity.RESULT_CANCELED);
        assertEquals("SIN_PERMISO", codigo(pagina, rechazada));

        // No frame in time.
        String sinCuadro = pagina.llamar("compartirPantalla");
        consentir(pagina, Activity.RESULT_OK);
        pasar(3500);
        assertEquals("SIN_CUADRO", codigo(pagina, sinCuadro));

        // The call ends while a capture waits for its frame.
        String esperando = pagina.llamar("capturar");
        pagina.llamar("terminar");
        assertEquals("SIN_LLAMADA", codigo(pagina, esperando));
    }

    @Test
    public void conManosLaCapturaLaHaceElServicioDeAccesibilidad() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Pagina pagina = new Pagina();
        pagina.iniciar("Ana");
        pagina.control.pause().stop();
        Pagina.esperar();
        manos = Robolectric.buildService(ManosService.class).create().get();
        manos.onServiceConnected();
        LlamadaVozService servicio = pagina.servicio.get();

        String captura = pagina.llamar("capturar", new JSONObject().put("maxLado", 94));
        assertFalse(servicio.burbujaVisible());
        assertNull(pagina.respuesta(captura));
        pasar(200);
        JSONObject cuadro = pagina.respuesta(captura).getJSONObject("data");
        assertEquals(List.of(64, 94), List.of(cuadro.getInt("ancho"), cuadro.getInt("alto")));
        comprobarPantalla(cuadro);
        assertTrue(servicio.burbujaVisible());

        shadowOf(manos).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        String fallida = pagina.llamar("capturar");
        pasar(200);
        assertEquals("SIN_CUADRO", codigo(pagina, fallida));
        assertTrue(servicio.burbujaVisible());
    }

    /** The system's answer to the consent dialog, with the projection it grants. */
    private static void consentir(Pagina pagina, int resultado) {
        ShadowActivity.IntentForResult pedido = shadowOf(pagina.actividad).getNextStartedActivityForResult();
        Binder binder = new Binder();
        IMediaProjection proyeccion = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (p, metodo, args) -> metodo.getName().equals("asBinder") ? binder
                        : metodo.getReturnType() == boolean.class ? Boolean.TRUE
                        : metodo.getReturnType() == int.class ? (Object) 0 : null);
        binder.attachInterface(proyeccion, IMediaProjection.class.getName());
        Intent datos = new Intent().putExtra(
                "android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        shadowOf(pagina.actividad).receiveResult(pedido.intent, resultado, datos);
        Pagina.esperar();
    }

    private static void mostrarCuadro() {
        Canvas lienzo = Espejo.superficie.lockCanvas(null);
        Espejo.superficie.unlockCanvasAndPost(lienzo);
        Pagina.esperar();
    }

    /** The JPEG shows the screen's grey throughout; misread rows would bring in the padding. */
    private static void comprobarPantalla(JSONObject cuadro) throws Exception {
        byte[] jpeg = Base64.decode(cuadro.getString("jpegBase64"), Base64.DEFAULT);
        BufferedImage imagen = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(cuadro.getInt("ancho"), imagen.getWidth());
        for (int x = 0; x < imagen.getWidth(); x++) {
            for (int y = 0; y < imagen.getHeight(); y++) {
                int color = imagen.getRGB(x, y);
                for (int desplazamiento : new int[] {0, 8, 16}) {
                    assertEquals(COLOR & 0xFF, (color >> desplazamiento) & 0xFF, 8);
                }
            }
        }
    }

    private static String codigo(Pagina pagina, String id) throws Exception {
        return pagina.respuesta(id).getJSONObject("error").getString("code");
    }

    private static void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Pagina.esperar();
    }
}
