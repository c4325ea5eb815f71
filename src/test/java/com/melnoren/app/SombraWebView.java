package com.melnoren.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, keeping every script the app runs in the page, not only the last. It
 * loads no page, so a finished load reports full progress, as a real one does.
 */
@Implements(WebView.class)
public class SombraWebView extends ShadowWebView {

    final List<String> guiones = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String guion, ValueCallback<String> respuesta) {
        guiones.add(guion);
        super.evaluateJavascript(guion, respuesta);
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
