/*
 * Manages a floating overlay bubble for a voice call and the two helper windows it opens, all
 * added through one WindowManager obtained in mostrar. mostrar must run first: it builds ventanas,
 * posicion, lado and the drag limits, and every other path depends on them. ocultar tears all
 * windows down, and reubicar rebuilds them. Touches go through arrastrar, which separates taps
 * from drags: a tap calls alPulsar, whose delayed runnable tells single from double taps and opens
 * the mute menu, while a drag shows the hang-up target and, on release, snaps to a side and saves
 * the side and height fraction in SharedPreferences.
 */
package com.melnoren.app.voz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.TextView;

import com.melnoren.app.R;

/**
 * Burbuja flotante de la llamada de voz. Un toque abre un menú para
 * silenciar o activar el micrófono, dos toques vuelven a la app y soltarla
 * sobre la X que aparece al arrastrar cuelga la llamada. Recuerda el lado y
 * la altura en que se dejó. Estados visuales: pensando (un arco que gira),
 * hablando (el anillo respira) y con el micro en silencio.
 */
final class BurbujaVoz {

    /** Tiempo que el menú sigue a la vista antes de cerrarse solo. */
    private static final long MENU_MS = 3000L;

    /**
     * The bubble, the hang-up target, the menu and the window context all use this one window
     * type.
     */
    private static final int TIPO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

    private final Context servicio;
    private final Runnable volver;
    private final Runnable colgar;
    private final SharedPreferences preferencias;

    private WindowManager ventanas;
    private Context contextoVentana;
    private Boton boton;
    private WindowManager.LayoutParams posicion;
    /**
     * Side of the square bubble in px, 60 dp; at density 2.75 it is 165.
     */
    private int lado;
    /**
     * Largest x and y for the bubble's top-left corner that keep it inside the usable area; the
     * clamping in arrastrar and the saved height fraction are both based on them.
     */
    private int maxX;
    private int maxY;
    private int umbral;
    /**
     * Bubble position and raw finger coordinates at ACTION_DOWN; each move is applied as an offset
     * from these.
     */
    private int inicioX;
    private int inicioY;
    private float dedoX;
    private float dedoY;
    /**
     * Of the values of estado, only "pensando" and "hablando" change the ring; any other value,
     * including null, gives the plain orange ring.
     */
    private String estado;
    private boolean silenciado;
    private View objetivo;

    BurbujaVoz(Context servicio, Runnable volver, Runnable colgar, Runnable silenciar) {
        this.servicio = servicio;
        this.volver = volver;
        this.colgar = colgar;
        this.silenciar = silenciar;
        preferencias = servicio.getSharedPreferences("burbuja_voz", Context.MODE_PRIVATE);
    }

    boolean visible() {
        // canDrawOverlays is checked as well, because the permission can be withdrawn while the
        // view is still attached.
        return boton != null && boton.isAttachedToWindow() && Settings.canDrawOverlays(servicio);
    }

    void mostrar(String estado, boolean silenciado) {
        this.estado = estado;
        this.silenciado = silenciado;
        if (!Settings.canDrawOverlays(servicio)) {
            // Sin permiso de superposición no hay burbuja.
            ocultar();
            return;
        }
        // Once the bubble is built, it only repaints with the new state; its size and limits are
        // recomputed only through reubicar.
        if (boton != null) {
            boton.invalidate();
            return;
        }
        try {
            Context contexto = servicio;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Display display = servicio.getSystemService(DisplayManager.class)
                        .getDisplay(Display.DEFAULT_DISPLAY);
                // Contexto de ventana ligado al display principal.
                contexto = servicio.createDisplayContext(display)
                        .createWindowContext(TIPO, null);
            }
            ventanas = contexto.getSystemService(WindowManager.class);
            umbral = ViewConfiguration.get(contexto).getScaledTouchSlop();
            contextoVentana = contexto;
            lado = Math.round(60 * contexto.getResources().getDisplayMetrics().density);
            posicion = new WindowManager.LayoutParams(lado, lado, TIPO,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            posicion.gravity = Gravity.TOP | Gravity.LEFT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics m = ventanas.getCurrentWindowMetrics();
                Rect limites = m.getBounds();
                // Los límites del arrastre descuentan las barras del sistema y la muesca.
                int reservas = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
                // With these fit-insets types the window is laid out inside the bars and cutout,
                // so x and y count from that inner area, which is why the insets are subtracted.
                // Example: 1080x2400 bounds, 63 px top and 126 px bottom insets and lado 165 give
                // maxX = 915 and maxY = 2400 - 189 - 165 = 2046.
                posicion.setFitInsetsTypes(reservas);
                Insets reserva = m.getWindowInsets().getInsetsIgnoringVisibility(reservas);
                maxX = Math.max(0, limites.width() - reserva.left - reserva.right - lado);
                maxY = Math.max(0, limites.height() - reserva.top - reserva.bottom - lado);
            } else {
                Point pantalla = new Point();
                ventanas.getDefaultDisplay().getSize(pantalla);
                maxX = Math.max(0, pantalla.x - lado);
                maxY = Math.max(0, pantalla.y - lado);
            }
            // Defaults on first run: right side at 35% of the height, e.g. round(0.35 * 2046) =
            // 716.
            posicion.x = preferencias.getBoolean("derecha", true) ? maxX : 0;
            posicion.y = Math.round(preferencias.getFloat("altura", 0.35f) * maxY);
            boton = new Boton(contexto);
            boton.setContentDescription("Llamada con Openauto: un toque para silenciar, dos toques para volver");
            boton.setOnClickListener(v -> alPulsar());
            boton.setOnTouchListener(this::arrastrar);
            // Both click and touch listeners are set; arrastrar consumes every event and calls
            // performClick itself on a tap.
            ventanas.addView(boton, posicion);
        } catch (RuntimeException e) {
            // On any failure the partial state is discarded, so a later mostrar starts over.
            Log.w("BurbujaVoz", "No se pudo mostrar la burbuja", e);
            ocultar();
        }
    }

    /** Vuelve a crear la burbuja para recalcular su tamaño y sus límites. */
    void reubicar() {
        // Does nothing if no bubble is shown; otherwise the rebuild reads the last saved side and
        // height again.
        if (boton == null) return;
        ocultar();
        mostrar(estado, silenciado);
    }

    void ocultar() {
        // Order matters here: boton is cleared first, the views are removed while ventanas is
        // still set, and ventanas is nulled last.
        principal.removeCallbacks(menuPendiente);
        ocultarMenu();
        Boton anterior = boton;
        boton = null;
        retirar(objetivo);
        objetivo = null;
        retirar(anterior);
        ventanas = null;
    }

    private void retirar(View vista) {
        // Null-safe and tolerant of views already removed, so ocultar and ocultarMenu can call it
        // repeatedly.
        if (vista == null || ventanas == null) return;
        try {
            ventanas.removeViewImmediate(vista);
        } catch (IllegalArgumentException yaRetirada) {
            // La vista ya no estaba en la ventana.
        }
    }

    /** Muestra la X de colgar al pie de la pantalla mientras se arrastra la burbuja. */
    private void mostrarObjetivo() {
        // Precondition: boton, posicion and ventanas are set; arrastrar calls this only while a
        // shown bubble is being dragged.
        View aro = new View(boton.getContext()) {
            private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas c) {
                float r = getWidth() / 2f;
                pincel.setColor(0xFFCA303B);
                c.drawCircle(r, r, r, pincel);
                pincel.setColor(Color.WHITE);
                pincel.setStrokeCap(Paint.Cap.ROUND);
                pincel.setStrokeWidth(r * 0.13f);
                // A cross from 0.65r to 1.35r on both axes, with a stroke of 0.13r.
                c.drawLine(r * 0.65f, r * 0.65f, r * 1.35f, r * 1.35f, pincel);
                c.drawLine(r * 1.35f, r * 0.65f, r * 0.65f, r * 1.35f, pincel);
            }
        };
        // Same size as the bubble; FLAG_NOT_TOUCHABLE keeps the target from taking touches, so the
        // drag stays with the bubble.
        WindowManager.LayoutParams destino = new WindowManager.LayoutParams(
                posicion.width, posicion.height, TIPO,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        destino.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Separada del borde inferior media burbuja.
        destino.y = posicion.height / 2;
        ventanas.addView(aro, destino);
        objetivo = aro;
    }

    /** Si el dedo está dentro del círculo de la X de colgar. */
    private boolean sobreObjetivo(MotionEvent evento) {
        // Before its first layout the target has no size or screen position, so it never counts as
        // hit.
        if (objetivo == null || !objetivo.isLaidOut()) return false;
        objetivo.getLocationOnScreen(origenObjetivo);
        float lado = objetivo.getWidth();
        // Compares raw screen coordinates with the circle's centre; a 165 px target at (457, 2153)
        // has its centre at (539.5, 2235.5) and a radius of 82.5.
        return Math.hypot(evento.getRawX() - origenObjetivo[0] - lado / 2f,
                evento.getRawY() - origenObjetivo[1] - lado / 2f) <= lado / 2f;
    }

    private final int[] origenObjetivo = new int[2];

    /**
     * Uptime of a first tap still waiting for a second one; 0 means there is none.
     */
    private long ultimoToque;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Runnable menuPendiente = this::mostrarMenu;
    private final Runnable cerrarMenu = this::ocultarMenu;
    private View menu;

    /** Dos toques seguidos vuelven a la app; uno solo abre el menú. */
    private void alPulsar() {
        long ahora = SystemClock.uptimeMillis();
        principal.removeCallbacks(menuPendiente);
        // Example with a 300 ms timeout: taps at 1000 and 1200 ms are 200 ms apart, so the second
        // returns to the app and the pending menu is dropped.
        if (ultimoToque > 0 && ahora - ultimoToque <= ViewConfiguration.getDoubleTapTimeout()) {
            ultimoToque = 0;
            ocultarMenu();
            volver.run();
            return;
        }
        // Si no llega un segundo toque a tiempo, se abre el menú.
        ultimoToque = ahora;
        principal.postDelayed(menuPendiente, ViewConfiguration.getDoubleTapTimeout());
    }

    /**
     * Muestra junto a la burbuja una pastilla para silenciar o activar el
     * micrófono; se cierra sola al cabo de unos segundos.
     */
    private void mostrarMenu() {
        // Clearing ultimoToque ends the pending first tap, so a later tap starts a new sequence.
        ultimoToque = 0;
        if (boton == null || ventanas == null || contextoVentana == null) return;
        // Any menu already open is removed first, so at most one is attached.
        ocultarMenu();
        try {
            float densidad = contextoVentana.getResources().getDisplayMetrics().density;
            TextView opcion = new TextView(contextoVentana);
            opcion.setText(silenciado ? "Activar micrófono" : "Silenciar");
            opcion.setTextColor(Color.WHITE);
            opcion.setTextSize(15);
            int px = Math.round(16 * densidad);
            int pv = Math.round(10 * densidad);
            opcion.setPadding(px, pv, px, pv);
            GradientDrawable fondo = new GradientDrawable();
            fondo.setColor(Color.argb(235, 24, 24, 27));
            fondo.setCornerRadius(24 * densidad);
            fondo.setStroke(Math.max(1, Math.round(densidad)), Color.argb(140, 251, 146, 60));
            opcion.setBackground(fondo);
            opcion.setContentDescription(silenciado
                    ? "Activar el micrófono de la llamada" : "Silenciar la llamada");
            opcion.setOnClickListener(v -> {
                ocultarMenu();
                silenciar.run();
            });

            opcion.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int an = opcion.getMeasuredWidth();
            int al = opcion.getMeasuredHeight();
            int gap = Math.round(8 * densidad);
            WindowManager.LayoutParams parametros = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, TIPO,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            parametros.gravity = Gravity.TOP | Gravity.LEFT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Same fit-insets types as the bubble, so both windows share one coordinate area.
                parametros.setFitInsetsTypes(posicion.getFitInsetsTypes());
            }
            // El menú se abre al lado de la burbuja, hacia el centro de la pantalla.
            boolean aLaIzquierda = posicion.x >= maxX / 2;
            // Example: maxX 915, bubble at 915, menu width 300 and gap 22 give x = 593; a bubble
            // at 0 gives x = 165 + 22 = 187.
            parametros.x = aLaIzquierda ? Math.max(0, posicion.x - an - gap)
                    : posicion.x + lado + gap;
            parametros.y = Math.max(0, posicion.y + (lado - al) / 2);
            menu = opcion;
            ventanas.addView(opcion, parametros);
            // Auto-close timer; ocultarMenu cancels it when the menu goes away earlier.
            principal.postDelayed(cerrarMenu, MENU_MS);
        } catch (RuntimeException e) {
            Log.w("BurbujaVoz", "No se pudo mostrar el menú", e);
            menu = null;
        }
    }

    private void ocultarMenu() {
        principal.removeCallbacks(cerrarMenu);
        View viejo = menu;
        menu = null;
        retirar(viejo);
    }

    /**
     * Runs when the menu option is tapped, after the menu has been removed.
     */
    private final Runnable silenciar;

    private boolean arrastrar(View vista, MotionEvent evento) {
        // Every event that returns true is consumed, so the view's own click detection never runs;
        // taps are turned into clicks below.
        if (vista != boton) return false;
        int tipo = evento.getActionMasked();
        if (tipo == MotionEvent.ACTION_DOWN) {
            ocultarMenu();
            inicioX = posicion.x;
            inicioY = posicion.y;
            dedoX = evento.getRawX();
            dedoY = evento.getRawY();
            return true; // sin esto, el resto del gesto no llega
        }
        boolean cancelado = tipo == MotionEvent.ACTION_CANCEL;
        boolean suelto = tipo == MotionEvent.ACTION_UP;
        if (!cancelado && !suelto && tipo != MotionEvent.ACTION_MOVE) return true;

        double desplazamiento = Math.hypot(evento.getRawX() - dedoX, evento.getRawY() - dedoY);
        // A tap is a release within the slop and before the long-press timeout, and only while no
        // target has been shown; once a drag has begun, small movements still move the bubble.
        if (objetivo == null && desplazamiento <= umbral) {
            if (suelto && evento.getEventTime() - evento.getDownTime()
                    < ViewConfiguration.getLongPressTimeout()) {
                vista.performClick();
            }
            return true; // un toque no mueve sitio
        }

        boolean sobreObjetivo = sobreObjetivo(evento);
        boolean cerrar = suelto && sobreObjetivo;
        try {
            // A cancelled gesture or a release over the target puts the bubble back and saves
            // nothing.
            if (cancelado || cerrar) {
                // La burbuja vuelve a donde empezó el arrastre.
                posicion.x = inicioX;
                posicion.y = inicioY;
            } else {
                // Example: from x 915, a finger moved 400 px left gives 515, clamped to [0, maxX].
                posicion.x = Math.max(0, Math.min(maxX, inicioX
                        + Math.round(evento.getRawX() - dedoX)));
                posicion.y = Math.max(0, Math.min(maxY, inicioY
                        + Math.round(evento.getRawY() - dedoY)));
                if (suelto) {
                    // Al soltar se pega al lado más cercano y se guarda la posición.
                    boolean derecha = posicion.x >= maxX / 2;
                    posicion.x = derecha ? maxX : 0;
                    preferencias.edit().putBoolean("derecha", derecha)
                            .putFloat("altura", (float) posicion.y / Math.max(1, maxY)).apply();
                } else {
                    if (objetivo == null) {
                        // The target appears on the first move past the slop and is fully opaque
                        // while the finger is over it.
                        mostrarObjetivo();
                    }
                    objetivo.setAlpha(sobreObjetivo ? 1f : 0.75f);
                }
            }
            if (suelto || cancelado) {
                retirar(objetivo);
                objetivo = null;
            }
            ventanas.updateViewLayout(boton, posicion);
        } catch (RuntimeException e) {
            Log.w("BurbujaVoz", "No se pudo mover la burbuja", e);
            ocultar();
        }
        // colgar runs outside the try, so its own exceptions are not logged as a move failure.
        if (cerrar) colgar.run(); // al final, con la burbuja ya recolocada
        return true;
    }

    /** Botón redondo con el icono de la app, el anillo de estado y, en silencio, el micro tachado. */
    private final class Boton extends View {
        private final Drawable icono;
        private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path recorte = new Path();

        Boton(Context contexto) {
            super(contexto);
            // The constructor reads lado, so lado must be set before a Boton is created, as
            // mostrar does.
            icono = contexto.getDrawable(R.mipmap.ic_launcher_round);
            // The icon is inset by 5/60 of the side, e.g. round(165 * 5 / 60) = 14 px, and clipped
            // to a circle of radius lado / 2 - borde.
            int borde = Math.round(lado * 5f / 60f);
            icono.setBounds(borde, borde, lado - borde, lado - borde);
            float centro = lado / 2f;
            recorte.addCircle(centro, centro, centro - borde, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.save();
            c.clipPath(recorte);
            icono.draw(c);
            c.restore();

            c.save();
            // El anillo y el micro se dibujan en un lienzo de diseño de 60x60.
            c.scale(getWidth() / 60f, getHeight() / 60f);
            boolean pensando = "pensando".equals(estado);
            boolean hablando = "hablando".equals(estado);
            // Un ciclo de 1,2 s, sin animator: la vista vuelve a pintarse sola.
            float fase = (SystemClock.uptimeMillis() % 1200L) / 1200f;
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeCap(Paint.Cap.ROUND);
            pincel.setStrokeWidth(3f);
            if (pensando) {
                pincel.setColor(0x6694A3B8);
                // A ring of radius 27.5 with stroke 3 reaches 29 units, inside the 30-unit half
                // side.
                c.drawCircle(30, 30, 27.5f, pincel);
                pincel.setColor(0xFF94A3B8);
                // A 115° arc whose start turns a full circle each cycle; at fase 0.5 it starts at
                // 180°.
                c.drawArc(2.5f, 2.5f, 57.5f, 57.5f, 360f * fase, 115f, false, pincel);
            } else {
                pincel.setColor(0xFFF5A623);
                if (hablando) { // el anillo respira
                    float pulso = (float) Math.sin(2 * fase * Math.PI);
                    // The stroke width swings between 1.4 and 4.6 units over each cycle.
                    pincel.setStrokeWidth(3f + 1.6f * pulso);
                }
                c.drawCircle(30, 30, 27.5f, pincel);
            }
            if (silenciado) dibujarSilencio(c);
            c.restore();

            // Only the animated states schedule another frame; other states are drawn once per
            // invalidate.
            if (pensando || hablando) postInvalidateDelayed(33); // ~30 fps
        }

        /** Micro tachado sobre un círculo rojo. */
        private void dibujarSilencio(Canvas c) {
            float cx = 48, cy = 48;
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(0xFFCA303B); // rojo
            // The badge sits in the lower-right corner of the 60-unit design area, with radius 11.
            c.drawCircle(cx, cy, 11, pincel);
            pincel.setColor(Color.WHITE);
            c.drawRoundRect(cx - 2, cy - 7, cx + 2, cy + 1, 2, 2, pincel); // cápsula
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeWidth(1.6f);
            c.drawArc(cx - 4.5f, cy - 5.5f, cx + 4.5f, cy + 3.5f, 0, 180, false, pincel); // cazoleta
            c.drawLine(cx, cy + 4, cx, cy + 6, pincel); // pie
            pincel.setColor(0xFFCA303B);                 // la barra de corte en rojo
            pincel.setStrokeWidth(4f);
            // The slash is drawn twice, wide red then narrow white, so the white line gets a red
            // outline.
            c.drawLine(cx - 6, cy - 6, cx + 6, cy + 6, pincel);
            pincel.setColor(Color.WHITE);
            pincel.setStrokeWidth(2f);
            c.drawLine(cx - 6, cy - 6, cx + 6, cy + 6, pincel);
        }
    }
}
