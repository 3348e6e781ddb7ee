package br.com.welvilix.control;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The floating button's 56dp orb: one solid circle, blue while the copilot reads and dark amber
 * while it is paused, so the paused "Ⅱ" in light yellow stays readable.
 */
final class CopilotOrbDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CopilotOrbDrawable(boolean paused) {
        paint.setColor(paused ? Color.rgb(92, 64, 12) : Color.rgb(37, 99, 235));
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
