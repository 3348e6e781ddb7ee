package br.com.welvilix.control;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The floating button's 56dp orb: one solid circle, blue while the copilot reads and dark amber
 * while it is paused, so the paused "Ⅱ" in light yellow stays readable. While reading, the toggle
 * has no text, so the orb carries the word "Copiloto" in white, sized to fit inside the circle.
 */
final class CopilotOrbDrawable extends Drawable {
    private static final String LABEL = "Copiloto";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean paused;

    CopilotOrbDrawable(boolean paused) {
        this.paused = paused;
        paint.setColor(paused ? Color.rgb(92, 64, 12) : Color.rgb(37, 99, 235));
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The shorter side sets the radius, so non-square bounds still hold the whole circle.
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, paint);
        if (paused) return;
        // Measured at 100px, then scaled so the text box's diagonal spans 80% of the diameter:
        // its corners stay inside the circle.
        text.setTextSize(100);
        Paint.FontMetrics m = text.getFontMetrics();
        double diagonal = Math.hypot(text.measureText(LABEL), m.descent - m.ascent);
        // Example: radius 84 and a 420px diagonal at size 100 give 100 × 1.6 × 84 / 420 = 32px.
        // The diagonal is then 134.4px, which is 80% of the 168px diameter. 1.6 is 0.8 × 2, the
        // diameter counted in radii.
        text.setTextSize((float) (100 * 1.6 * radius / diagonal));
        m = text.getFontMetrics();
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down
        // until the text box is centred vertically.
        canvas.drawText(LABEL, b.exactCenterX(), b.exactCenterY() - (m.ascent + m.descent) / 2, text);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); text.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); text.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
