package br.com.welvilix.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Overlay launcher that floats over other apps: a 56dp orb that expands into a card with history,
 * optional pause, and stop actions. Its dock side and vertical fraction persist across sessions.
 */
final class FloatingCopilotButton {
    private final Context context;
    private final WindowManager wm;
    private final SharedPreferences prefs;
    private final Runnable history, stop, pause;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout root;
    private WindowManager.LayoutParams params;
    private boolean dockLeft;
    private float vertical;
    private boolean expanded;
    private boolean paused;

    /**
     * Auto-collapse posted 10 s after the card expands; render() cancels any pending one, so only
     * the latest expansion's timer can fire.
     */
    private final Runnable collapse = () -> {
        if (root != null && expanded) {
            expanded = false;
            render();
        }
    };

    FloatingCopilotButton(Context c, Runnable history, Runnable stop) {
        this(c, history, stop, null);
    }

    FloatingCopilotButton(Context c, Runnable history, Runnable stop, Runnable pause) {
        context = c;
        this.history = history;
        this.stop = stop;
        this.pause = pause;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        prefs = context.getSharedPreferences("floating-position", Context.MODE_PRIVATE);
        dockLeft = prefs.getBoolean("left", false);
        // Vertical position is stored as a fraction of screen height, so it survives rotation and
        // size changes; 0.42 starts just above the middle.
        vertical = prefs.getFloat("vertical", 0.42f);
    }

    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    private int width() { return context.getResources().getDisplayMetrics().widthPixels; }
    private int height() { return context.getResources().getDisplayMetrics().heightPixels; }
    View view() { return root; }

    void setPaused(boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            if (root != null) render();
        }
    }

    void reposition() {
        if (root != null) render();
    }

    void show() {
        if (root != null) return;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.alpha = 1f;
        render();
        // If the overlay can't be added, root is reset to null so every other method treats the
        // button as hidden and show() can be retried.
        try { wm.addView(root, params); } catch (Exception ignored) { root = null; }
    }

    private GradientDrawable background(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        d.setStroke(dp(1), stroke);
        return d;
    }

    private void toggle() {
        expanded = !expanded;
        render();
    }

    private void render() {
        if (root == null) return;
        // Cancel the pending collapse first; the expanded branch below reposts a fresh 10 s timer,
        // and the collapsed state must not keep one.
        handler.removeCallbacks(collapse);
        root.removeAllViews();
        root.setBackground(background(Color.rgb(19, 27, 43), Color.rgb(65, 85, 119), expanded ? 22 : 28));
        root.setPadding(dp(expanded ? 8 : 0), dp(expanded ? 8 : 0), dp(expanded ? 8 : 0), dp(expanded ? 8 : 0));
        // Expanded width is 272dp but never wider than the screen minus 24dp; on a 240dp-wide
        // screen that gives 216dp.
        params.width = expanded ? Math.min(dp(272), width() - dp(24)) : dp(56);

        TextView toggle = button(expanded ? "Copiloto · " + (paused ? "Pausado" : "Lendo ofertas") + "  ×" : (paused ? "Ⅱ" : ""), this::toggle, false);
        toggle.setTextSize(expanded ? 14 : 23);
        toggle.setTypeface(null, Typeface.BOLD);
        toggle.setTextColor(paused ? Color.rgb(255, 210, 103) : Color.rgb(185, 208, 255));
        if (expanded) {
            root.setElevation(dp(8));
            GradientDrawable card = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(29, 43, 69), Color.rgb(14, 23, 40)});
            card.setCornerRadius(dp(22));
            card.setStroke(dp(1), Color.rgb(83, 110, 157));
            root.setBackground(card);
        } else {
            root.setBackgroundColor(Color.TRANSPARENT);
            toggle.setPadding(0, 0, 0, 0);
            toggle.setHeight(dp(56));
            toggle.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(50, 255, 255, 255)), new CopilotOrbDrawable(paused), null));
        }
        toggle.setContentDescription("Copiloto " + (paused ? "pausado" : "ativo") + ". Toque para abrir ou fechar o menu. Arraste para mover.");
        toggle.setOnTouchListener(new View.OnTouchListener() {
            private float x, y;
            private int px, py;
            private boolean moved;
            @Override public boolean onTouch(View view, MotionEvent event) {
                // Consuming DOWN is required to receive the MOVE and UP that follow; a click is
                // then raised manually on UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.removeCallbacks(collapse);
                    x = event.getRawX(); y = event.getRawY(); px = params.x; py = params.y; moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - x, dy = event.getRawY() - y;
                    // Dragging starts only after the combined x+y travel passes the system touch
                    // slop, so a slightly shaky tap still toggles instead of moving.
                    if (Math.abs(dx) + Math.abs(dy) > ViewConfiguration.get(context).getScaledTouchSlop()) moved = true;
                    if (moved) {
                        // Clamped to an 8dp side margin, 32dp from the top, and 64dp from the
                        // bottom, the same bounds place() applies.
                        params.x = Math.max(dp(8), Math.min(width() - root.getWidth() - dp(8), px + (int) dx));
                        params.y = Math.max(dp(32), Math.min(height() - root.getHeight() - dp(64), py + (int) dy));
                        update();
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!moved) {
                        toggle.callOnClick();
                    } else {
                        // On release, the side whose half holds the view's centre becomes the dock
                        // side; y is saved as a fraction clamped to 0..1.
                        dockLeft = params.x + root.getWidth() / 2 < width() / 2;
                        vertical = Math.max(0, Math.min(1, params.y / (float) Math.max(1, height())));
                        prefs.edit().putBoolean("left", dockLeft).putFloat("vertical", vertical).apply();
                        place();
                        // Collapse was cancelled on DOWN, so the timer is restarted here if the
                        // card is still open.
                        if (expanded) handler.postDelayed(collapse, 10_000);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture snaps back to the saved dock position; nothing is
                    // persisted.
                    place();
                    if (expanded) handler.postDelayed(collapse, 10_000);
                }
                return true;
            }
        });
        if (expanded) {
            button("Histórico de chamadas  ›\nOfertas lidas e endereços", () -> {
                expanded = false;
                render();
                history.run();
            }, false);
            if (pause != null) {
                button(paused ? "▶  Retomar leitura\nVoltar a analisar ofertas" :
                        "Ⅱ  Pausar leitura\nInterromper temporariamente", () -> {
                    pause.run();
                    expanded = false;
                    render();
                }, false);
            }
            button("Desligar copiloto\nEncerrar leitura e fechar botão", stop, true);
            handler.postDelayed(collapse, 10_000);
        }
        place();
        // place() runs again after layout, because the measured height is only known then and may
        // exceed the estimate.
        root.post(() -> { if (root != null) place(); });
    }

    private void place() {
        if (root == null) return;
        params.x = dockLeft ? dp(8) : Math.max(dp(8), width() - params.width - dp(8));
        // Expanded height estimates in dp, larger when the pause button is present; they keep the
        // card on screen before it is measured.
        int expandedHeight = pause == null ? 198 : 252;
        int estimated = dp(expanded ? expandedHeight : 56);
        int measured = Math.max(estimated, root.getMeasuredHeight());
        int min = dp(32), max = height() - measured - dp(64);
        // If the view is taller than the space allows, max falls below min and the outer max keeps
        // it 32dp from the top.
        params.y = Math.max(min, Math.min(max, Math.round(vertical * height())));
        update();
    }

    private void update() {
        // updateViewLayout is only valid once the view is attached; render() runs place() before
        // addView in show().
        if (root != null && root.isAttachedToWindow()) {
            try { wm.updateViewLayout(root, params); } catch (Exception ignored) { }
        }
    }

    private TextView button(String value, Runnable action, boolean danger) {
        TextView b = new TextView(context);
        b.setText(value);
        // Text after the first newline becomes a smaller, dimmer subtitle under a bold title line.
        if (value.contains("\n")) {
            int split = value.indexOf('\n');
            SpannableString styled = new SpannableString(value);
            styled.setSpan(new StyleSpan(Typeface.BOLD), 0, split, 0);
            styled.setSpan(new RelativeSizeSpan(0.80f), split + 1, value.length(), 0);
            styled.setSpan(new ForegroundColorSpan(Color.rgb(169, 184, 206)), split + 1, value.length(), 0);
            b.setText(styled);
            b.setLineSpacing(dp(4), 1f);
        }
        b.setTextColor(danger ? Color.rgb(255, 177, 187) : Color.rgb(234, 240, 252));
        b.setTextSize(14);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        b.setPadding(dp(12), dp(14), dp(12), dp(14));
        b.setMinHeight(dp(52));
        b.setOnClickListener(view -> action.run());
        ColorStateList ripple = ColorStateList.valueOf(Color.argb(45, 145, 180, 255));
        b.setBackground(new RippleDrawable(ripple, background(danger ? Color.rgb(61, 33, 48) : Color.rgb(35, 49, 74),
                danger ? Color.rgb(105, 56, 72) : Color.rgb(54, 73, 103), 14), null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the card's stacked rows get a gap; the collapsed orb has none.
        if (expanded) lp.topMargin = dp(4);
        root.addView(b, lp);
        return b;
    }

    void close() {
        // Cleared even when no view is shown, so a pending collapse can't fire after close.
        handler.removeCallbacks(collapse);
        if (root != null) {
            try { wm.removeView(root); } catch (Exception ignored) { }
            root = null;
        }
    }
}
