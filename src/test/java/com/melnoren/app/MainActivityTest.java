package com.melnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Job 1: the app starts from its launcher activity and fits the page to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "420dpi")
public class MainActivityTest {

    private static final String MARGEN = "document.documentElement.style.setProperty('--oa-inset-bottom','";

    @Test
    public void arrancaConElPluginYLaPaginaPropia() throws Exception {
        Pagina pagina = new Pagina();
        WebView web = pagina.actividad.getBridge().getWebView();
        // README's start command prints what came up.
        System.out.println("Página cargada: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Plugin registrado: " + pagina.actividad.getBridge().getPlugin("VozActividad")
                .getInstance().getClass().getName());
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        assertNotNull(pagina.actividad.getBridge().getPlugin("VozActividad"));
        View raiz = pagina.actividad.findViewById(android.R.id.content);
        assertEquals(0xFF070A12, ((ColorDrawable) raiz.getBackground()).getColor());

        // 63 px at density 2.625: round(24) + 10 = 34 px; top and sides become padding.
        raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(5, 70, 7, 63)).build());
        assertEquals(List.of(5, 70, 7, 0), List.of(raiz.getPaddingLeft(), raiz.getPaddingTop(),
                raiz.getPaddingRight(), raiz.getPaddingBottom()));
        assertEquals(MARGEN + "34px')", ultimo(pagina));

        // A new page loses the property, so it is written again on commit and on load.
        pagina.guiones().clear();
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://localhost/");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://localhost/");
        assertEquals(2, pagina.guiones().stream().filter(g -> g.equals(MARGEN + "34px')")).count());

        pagina.control.pause();
    }

    @Test
    public void elMargenRedondeaAlPxCssMasCercano() throws Exception {
        Pagina pagina = new Pagina();
        View raiz = pagina.actividad.findViewById(android.R.id.content);
        // 64 / 2.625 = 24.38 gives 24; 65 / 2.625 = 24.76 gives 25.
        raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, 64)).build());
        assertEquals(MARGEN + "34px')", ultimo(pagina));
        raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, 65)).build());
        assertEquals(MARGEN + "35px')", ultimo(pagina));
    }

    @Test
    public void unVideoPasaAPantallaCompletaYVuelve() throws Exception {
        Pagina pagina = new Pagina();
        WebChromeClient cromo = shadowOf(pagina.actividad.getBridge().getWebView()).getWebChromeClient();
        ViewGroup decor = (ViewGroup) pagina.actividad.getWindow().getDecorView();
        View video = new View(pagina.actividad);
        int[] cierres = new int[2];
        cromo.onShowCustomView(video, () -> cierres[0]++);
        assertSame(decor, video.getParent());

        // A second video while one is fullscreen is refused at once and leaves the first alone.
        View otro = new View(pagina.actividad);
        cromo.onShowCustomView(otro, () -> cierres[1]++);
        assertEquals(1, cierres[1]);
        assertNull(otro.getParent());
        assertSame(decor, video.getParent());

        cromo.onHideCustomView();
        cromo.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, cierres[0]);
        assertTrue(decor.getChildCount() > 0);
    }

    private static String ultimo(Pagina pagina) {
        List<String> guiones = pagina.guiones();
        return guiones.get(guiones.size() - 1);
    }
}
