/*
 * These Robolectric tests drive a call through the Pagina helper. Named calls ("iniciar",
 * "actualizar", "terminar") and listeners ("accion", "terminada") go in through it, and the
 * resulting service is then read through shadows: its foreground notification, foreground service
 * type, notification manager and the latest wake lock. Each test builds its own Pagina, so no
 * state carries over between tests. The SinMicrofono shadow replaces Service.startForeground for
 * one test, which lets that test check the fallback when the microphone type is refused.
 */
package com.melnoren.app.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import com.melnoren.app.Pagina;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

/** Jobs 2, 3, 4 and 8: a call started, updated, acted on and ended from the page. */
@RunWith(RobolectricTestRunner.class)
public class LlamadaTest {

    @Test
    public void laPaginaIniciaUnaLlamadaEnPrimerPlano() throws Exception {
        Pagina pagina = new Pagina();
        long antes = System.currentTimeMillis();
        String inicio = pagina.llamar("iniciar", new JSONObject().put("titulo", "Ana"));
        // The page is answered only once the service has taken the call.
        assertNull(pagina.respuesta(inicio));
        pagina.entregarAlServicio(shadowOf(pagina.app).getNextStartedService());

        JSONObject respuesta = pagina.respuesta(inicio);
        assertTrue(respuesta.getBoolean("success"));
        assertTrue(respuesta.getJSONObject("data").getBoolean("conMicrofono"));
        ShadowService servicio = shadowOf(pagina.servicio.get());
        Notification aviso = servicio.getLastForegroundNotification();
        assertEquals("Llamada con Ana", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Micrófono activo", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(aviso.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(aviso.when >= antes && aviso.when <= System.currentTimeMillis());
        assertEquals("Silenciar", aviso.actions[0].title);
        assertEquals("Colgar", aviso.actions[1].title);
        // The foreground type is a bit mask, so the test checks only the microphone bit and allows
        // other bits to be set alongside it.
        assertTrue((pagina.servicio.get().getForegroundServiceType()
                & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
        PowerManager.WakeLock bloqueo = ShadowPowerManager.getLatestWakeLock();
        assertTrue(bloqueo.isHeld());
    }

    /** The system refuses the microphone type, as it does without the microphone permission. */
    @Implements(Service.class)
    public static class SinMicrofono extends ShadowService {
        @Implementation
        @Override
        protected void startForeground(int id, Notification aviso, int tipos) throws Exception {
            // Only masks that include the microphone bit are refused. Any other mask falls through
            // to the normal shadow, so a second attempt without that bit succeeds.
            if ((tipos & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0) {
                throw new SecurityException("Sin RECORD_AUDIO");
            }
            super.startForeground(id, aviso, tipos);
        }
    }

    @Test
    @Config(shadows = SinMicrofono.class)
    public void sinMicrofonoLaLlamadaSigueSinEseTipo() throws Exception {
        Pagina pagina = new Pagina();
        String inicio = pagina.iniciar("Ana");
        assertFalse(pagina.respuesta(inicio).getJSONObject("data").getBoolean("conMicrofono"));
        // An exact match is required: after the refusal, the service runs with media playback
        // alone and no microphone bit.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                pagina.servicio.get().getForegroundServiceType());
        // The wake lock is still taken even though the microphone type was dropped.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void elAvisoSeRepublicaSoloSiCambiaElMicrofono() throws Exception {
        Pagina pagina = new Pagina();
        pagina.iniciar("Ana");
        NotificationManager avisos = pagina.app.getSystemService(NotificationManager.class);
        avisos.cancelAll();

        pagina.llamar("actualizar", new JSONObject().put("estado", "pensando"));
        assertEquals(0, shadowOf(avisos).size());

        String cambio = pagina.llamar("actualizar", new JSONObject().put("silenciado", true));
        assertTrue(pagina.respuesta(cambio).getBoolean("success"));
        // The notification is looked up by the id the call's notification is posted under. Its
        // text and first button now reflect the muted state.
        Notification aviso = shadowOf(avisos).getNotification(37401);
        assertEquals("Micrófono silenciado", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Activar micrófono", aviso.actions[0].title);
    }

    @Test
    public void losBotonesDelAvisoLleganALaPaginaSoloDeLaLlamadaActual() throws Exception {
        Pagina pagina = new Pagina();
        String acciones = pagina.escuchar("accion");
        pagina.iniciar("Ana");
        Notification primera = shadowOf(pagina.servicio.get()).getLastForegroundNotification();

        // actions[1] is the hang-up button, as the first test shows. Delivering the intent saved
        // in its PendingIntent stands in for a tap on that button.
        pagina.entregarAlServicio(shadowOf(primera.actions[1].actionIntent).getSavedIntent());
        assertEquals("colgar", pagina.respuestas(acciones).get(0).getJSONObject("data").getString("accion"));

        // A new call replaces the first; the first call's buttons no longer reach the page.
        String terminadas = pagina.escuchar("terminada");
        pagina.iniciar("Luis");
        // Starting a second call ends the first, and this fires exactly one "terminada" event.
        assertEquals(1, pagina.respuestas(terminadas).size());
        // The first call's mute button is tapped after it has been replaced. The action count
        // stays at 1, so that tap is ignored.
        pagina.entregarAlServicio(shadowOf(primera.actions[0].actionIntent).getSavedIntent());
        assertEquals(1, pagina.respuestas(acciones).size());
        Notification segunda = shadowOf(pagina.servicio.get()).getLastForegroundNotification();
        pagina.entregarAlServicio(shadowOf(segunda.actions[0].actionIntent).getSavedIntent());
        // The second call's mute button does reach the page, as the second action event.
        assertEquals("silenciar", pagina.respuestas(acciones).get(1).getJSONObject("data").getString("accion"));
    }

    @Test
    public void terminarQuitaElAvisoSueltaElBloqueoYAvisaALaPagina() throws Exception {
        Pagina pagina = new Pagina();
        String terminadas = pagina.escuchar("terminada");
        pagina.iniciar("Ana");
        String fin = pagina.llamar("terminar");

        assertTrue(pagina.respuesta(fin).getBoolean("success"));
        assertEquals(1, pagina.respuestas(terminadas).size());
        // Ending the call leaves the foreground state, removes the notification and has the
        // service stop itself.
        assertTrue(shadowOf(pagina.servicio.get()).isForegroundStopped());
        assertTrue(shadowOf(pagina.servicio.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(pagina.servicio.get()).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Without a call the page's calls are refused.
        String tarde = pagina.llamar("actualizar", new JSONObject().put("silenciado", true));
        assertEquals("SIN_LLAMADA", pagina.respuesta(tarde).getJSONObject("error").getString("code"));
    }

    @Test
    public void siElSistemaDestruyeElServicioLaPaginaLoSabe() throws Exception {
        Pagina pagina = new Pagina();
        String terminadas = pagina.escuchar("terminada");
        pagina.iniciar("Ana");
        // The service is destroyed directly, with no "terminar" call, just as the system might do.
        // Pagina.esperar is called before the event count and the wake lock are checked.
        pagina.servicio.destroy();
        Pagina.esperar();
        assertEquals(1, pagina.respuestas(terminadas).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
