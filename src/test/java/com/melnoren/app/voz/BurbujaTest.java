package com.melnoren.app.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnoren.app.MainActivity;
import com.melnoren.app.Pagina;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Job 5: the floating bubble of a live call while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class BurbujaTest {

    private Pagina pagina;
    private LlamadaVozService servicio;
    private String acciones;

    @Before
    public void llamadaConLaAppEnSegundoPlano() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        pagina = new Pagina();
        acciones = pagina.escuchar("accion");
        pagina.iniciar("Ana");
        servicio = pagina.servicio.get();
        assertFalse(servicio.burbujaVisible());
        pagina.control.pause().stop();
        Pagina.esperar();
    }

    @Test
    public void saleConLaAppDetrasYSeVaAlVolver() {
        assertTrue(servicio.burbujaVisible());
        pagina.control.restart().start().resume();
        Pagina.esperar();
        assertFalse(servicio.burbujaVisible());
    }

    @Test
    public void sinPermisoDeSuperposicionNoHayBurbuja() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        pagina.llamar("actualizar", new JSONObject().put("estado", "hablando"));
        assertFalse(servicio.burbujaVisible());
        assertFalse(ventanas().stream().anyMatch(v -> v.getClass().getName().contains("Boton")));
    }

    @Test
    public void unToqueAbreElMenuQueSilenciaOSeCierraSolo() throws Exception {
        tocar(burbuja(), 30, 30);
        pasar(ViewConfiguration.getDoubleTapTimeout());
        TextView menu = (TextView) ultimaVentana();
        assertEquals("Silenciar", menu.getText().toString());
        menu.performClick();
        Pagina.esperar();
        assertEquals("silenciar", pagina.respuestas(acciones).get(0).getJSONObject("data").getString("accion"));
        assertFalse(ventanas().contains(menu));

        tocar(burbuja(), 30, 30);
        pasar(ViewConfiguration.getDoubleTapTimeout());
        menu = (TextView) ultimaVentana();
        pasar(3000);
        assertFalse(ventanas().contains(menu));
    }

    @Test
    public void dosToquesVuelvenALaApp() {
        tocar(burbuja(), 30, 30);
        pasar(100);
        tocar(burbuja(), 30, 30);
        Intent abrir = shadowOf(pagina.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        assertTrue((abrir.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        pasar(ViewConfiguration.getDoubleTapTimeout());
        assertFalse(ultimaVentana() instanceof TextView);
    }

    @Test
    public void soltarlaSobreLaXCuelga() throws Exception {
        View boton = burbuja();
        WindowManager.LayoutParams antes = new WindowManager.LayoutParams();
        antes.copyFrom((WindowManager.LayoutParams) boton.getLayoutParams());
        long t = SystemClock.uptimeMillis();
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 30, 200, 0));
        Pagina.esperar();
        View equis = ultimaVentana();
        assertNotSame(boton, equis);
        int[] donde = new int[2];
        equis.getLocationOnScreen(donde);
        float centro = equis.getWidth() / 2f;
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP,
                donde[0] + centro, donde[1] + centro, 0));
        Pagina.esperar();

        assertEquals("colgar", pagina.respuestas(acciones).get(0).getJSONObject("data").getString("accion"));
        assertFalse(ventanas().contains(equis));
        WindowManager.LayoutParams despues = (WindowManager.LayoutParams) boton.getLayoutParams();
        assertEquals(List.of(antes.x, antes.y), List.of(despues.x, despues.y));
        assertFalse(preferencias().contains("derecha"));
    }

    @Test
    public void soltarlaEnOtroSitioLaPegaAlLadoYLoGuarda() throws Exception {
        View boton = burbuja();
        int y = ((WindowManager.LayoutParams) boton.getLayoutParams()).y;
        long t = SystemClock.uptimeMillis();
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, -500, 40, 0));
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, -500, 40, 0));
        Pagina.esperar();

        assertEquals(0, ((WindowManager.LayoutParams) boton.getLayoutParams()).x);
        assertFalse(preferencias().getBoolean("derecha", true));
        float altura = preferencias().getFloat("altura", -1);
        assertTrue(altura > 0.35f);

        // A rotation rebuilds the bubble at the saved side and height.
        servicio.onConfigurationChanged(pagina.app.getResources().getConfiguration());
        View nueva = burbuja();
        assertNotSame(boton, nueva);
        assertEquals(List.of(0, y + 10), List.of(((WindowManager.LayoutParams) nueva.getLayoutParams()).x,
                ((WindowManager.LayoutParams) nueva.getLayoutParams()).y));
    }

    private List<View> ventanas() {
        ShadowWindowManagerImpl ventanas = Shadow.extract(pagina.app.getSystemService(WindowManager.class));
        return ventanas.getViews();
    }

    private View ultimaVentana() {
        List<View> todas = ventanas();
        return todas.get(todas.size() - 1);
    }

    private View burbuja() {
        return ventanas().stream().filter(v -> v.getClass().getName().contains("Boton")).findFirst().get();
    }

    private SharedPreferences preferencias() {
        return pagina.app.getSharedPreferences("burbuja_voz", 0);
    }

    private static void tocar(View vista, float x, float y) {
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
