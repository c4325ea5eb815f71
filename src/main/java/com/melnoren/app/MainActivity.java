/*
 * Hosts the Capacitor web app and fits it to the device. onCreate registers the voice plugin,
 * then, once the bridge exists, sets up system-bar padding, video fullscreen and a page listener.
 * The bottom inset is not applied as padding: it is converted to CSS px, kept in margenInferiorCss
 * and written into the page as --oa-inset-bottom, both when insets change and after each page
 * commit or load. A fullscreen video is tracked in vistaPantallaCompleta and
 * cierrePantallaCompleta, which the custom WebChromeClient sets and clears together.
 */
package com.melnoren.app;

import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;
import com.melnoren.app.voz.VozActividadPlugin;

public class MainActivity extends BridgeActivity {

    /** Tono oscuro de fondo de la vista raíz. */
    private static final int FONDO = 0xFF070A12;

    /** Aire extra, en px CSS, que se suma al margen inferior publicado. */
    private static final int AIRE_ABAJO = 10;

    /**
     * Non-null only while a video is fullscreen; together with cierrePantallaCompleta it is set in
     * onShowCustomView and cleared in onHideCustomView.
     */
    private View vistaPantallaCompleta;
    private WebChromeClient.CustomViewCallback cierrePantallaCompleta;
    /**
     * Bottom inset in CSS px plus AIRE_ABAJO. It stays 0 below Android R, where no insets listener
     * is installed, so the page then receives 0px.
     */
    private int margenInferiorCss = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate, which creates the Capacitor bridge; the
        // three setup calls after it need that bridge and its WebView.
        registerPlugin(VozActividadPlugin.class);
        super.onCreate(savedInstanceState);
        ajustarMargenesDelSistema();
        habilitarPantallaCompletaDeVideo();
        republicarMargenEnCadaPagina();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarda las cookies en disco al pasar a segundo plano.
        CookieManager.getInstance().flush();
    }

    /**
     * Vuelve a publicar la propiedad CSS --oa-inset-bottom cada vez que se
     * muestra o termina de cargar una página.
     */
    private void republicarMargenEnCadaPagina() {
        if (getBridge() == null) return;
        // A new document loses the inline style set on the previous one, so the value is written
        // again for every page.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                publicarMargenInferior();
            }

            @Override
            public void onPageLoaded(WebView webView) {
                publicarMargenInferior();
            }
        });
    }

    /**
     * Pinta el fondo de la vista raíz con el tono oscuro, deja los márgenes
     * de las barras del sistema arriba y a los lados, y el inferior lo
     * aplica la página con la propiedad CSS --oa-inset-bottom.
     */
    private void ajustarMargenesDelSistema() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        View raiz = findViewById(android.R.id.content);
        if (raiz == null) return;
        raiz.setBackgroundColor(FONDO);
        // Los iconos de las barras del sistema se dibujan claros sobre fondo oscuro.
        WindowInsetsController barras = getWindow().getInsetsController();
        if (barras != null) {
            barras.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        // Example: a 63 px navigation bar at density 2.625 gives round(63 / 2.625) + 10 = 34,
        // published as 34px.
        raiz.setOnApplyWindowInsetsListener((vista, margenes) -> {
            Insets m = margenes.getInsets(WindowInsets.Type.systemBars());
            // Bottom padding is left at 0 so the web content reaches the screen edge and the page
            // decides how to use the inset.
            vista.setPadding(m.left, m.top, m.right, 0);
            margenInferiorCss = Math.round(m.bottom / getResources()
                    .getDisplayMetrics().density) + AIRE_ABAJO;
            publicarMargenInferior();
            return margenes;
        });
    }

    /** Publica el margen inferior como propiedad CSS para que la página lo use. */
    private void publicarMargenInferior() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().getWebView().evaluateJavascript(
                "document.documentElement.style.setProperty('--oa-inset-bottom','"
                        + margenInferiorCss + "px')", null);
    }

    /**
     * Permite que los vídeos de la página pasen a pantalla completa: la vista
     * del vídeo se añade a la ventana y las barras del sistema se ocultan
     * mientras dura.
     */
    private void habilitarPantallaCompletaDeVideo() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Subclasses BridgeWebChromeClient, so its inherited bridge handling stays and only the
        // two fullscreen callbacks are added.
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onShowCustomView(View vista, CustomViewCallback callback) {
                // A second request while one video is already fullscreen is refused at once by
                // reporting its view as hidden.
                if (vistaPantallaCompleta != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                vistaPantallaCompleta = vista;
                cierrePantallaCompleta = callback;
                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                decor.addView(vista, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                mostrarBarrasDelSistema(false);
            }

            @Override
            public void onHideCustomView() {
                if (vistaPantallaCompleta == null) return;
                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                decor.removeView(vistaPantallaCompleta);
                vistaPantallaCompleta = null;
                mostrarBarrasDelSistema(true);
                // The WebView is told the custom view is gone only after the view is removed and
                // the bars are back; the callback is then cleared so it is never called twice.
                if (cierrePantallaCompleta != null) {
                    cierrePantallaCompleta.onCustomViewHidden();
                    cierrePantallaCompleta = null;
                }
            }
        });
    }

    private void mostrarBarrasDelSistema(boolean visibles) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        WindowInsetsController c = getWindow().getInsetsController();
        if (c == null) return;
        if (visibles) {
            c.show(WindowInsets.Type.systemBars());
        } else {
            // While the bars are hidden, a swipe from the edge brings them back temporarily.
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(WindowInsets.Type.systemBars());
        }
    }
}
