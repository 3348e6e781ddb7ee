/*
 * Draws a fixed-layout offer card on a Canvas, taking every string from an OfferCardData and a
 * theme name given at construction. onMeasure asks for a 360dp-wide card whose height grows with
 * the system font scale. onDraw scales the canvas by density so every later coordinate is in dp,
 * picks the palette, then paints frame, header, metric columns, bottom strip and footer through
 * the text, box, stroke and icon helpers. Those helpers share one Paint and set the style and
 * color they need before drawing. The same values are read out through the content description.
 */
package br.com.welvilix.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

public final class OfferCardView extends View {
    private final OfferCardData data;
    private final String theme;
    private final boolean compact;
    private final boolean showRating;
    private final boolean showTrips;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Palette chosen again on every onDraw from the platform and theme; the helpers read these
     * fields rather than taking each color as an argument.
     */
    private int accent, ink, muted, line, inset, start, end;
    /**
     * Factor applied to every text size; onDraw sets it before any text is drawn.
     */
    private float textScale;
    /**
     * Largest amount in dp by which any text still exceeds its width after shrinking. It is reset
     * at the start of each onDraw and stays 0 when everything fits, since it starts at 0 and only
     * grows.
     */
    float maxTextOverflow;

    public OfferCardView(Context context, OfferCardData data,
                  String theme, boolean compact, boolean showRating, boolean showTrips) {
        super(context);
        this.data = data;
        this.theme = theme;
        this.compact = compact;
        this.showRating = showRating;
        this.showTrips = showTrips;
        this.density = getResources().getDisplayMetrics().density;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The description repeats the drawn values so screen readers get the card as one phrase;
        // rating and trips are added only under the same flags that show them on the card.
        setContentDescription("WELVILIX " + data.platform + ". R$/km " + data.perKm +
                ". R$/hora " + data.perHour +
                (showRating ? ". Nota do passageiro " + data.rating : "") +
                (showTrips ? ". " + data.trips : "") +
                ". " + data.fare + ". " + data.distance + ". " + data.duration + ". " + data.status);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float font = getResources().getConfiguration().fontScale;
        // Extra height for large fonts is 20dp per unit of font scale above 1, capped at scale 2.
        // With scale 1.5 and density 2 it is 20 × 0.5 × 2 = 20px; at scale 1 or below it is 0.
        float dynamic = 20f * Math.max(0f, Math.min(font, 2f) - 1f) * density;
        int base = compact ? 162 : 186;
        // Preferred size is 360dp wide by 162dp (compact) or 186dp, plus the font allowance;
        // resolveSize lets the parent's measure spec override either dimension.
        int width = Math.round(360f * density);
        int height = Math.round(base * density + dynamic);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private int c(String hex) { return Color.parseColor(hex); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and height are converted to dp because the canvas is scaled by density just below,
        // so every constant in the drawing code is a dp value.
        float w = getWidth() / density;
        float h = getHeight() / density;
        canvas.save();
        canvas.scale(density, density);
        maxTextOverflow = 0f;
        // The yellow palette is used only when the platform string equals "99"; the "light" theme
        // switches to dark ink on pale backgrounds.
        boolean yellow = "99".equals(data.platform);
        boolean light = "light".equals(theme);

        accent = c(yellow ? "#F5CB32" : "#69ADFF");
        ink = c(light ? "#111C2D" : "#F7FAFF");
        muted = c(light ? "#42516A" : (yellow ? "#D9CDA7" : "#B5C9E5"));
        line = c(light ? "#BDCADC" : (yellow ? "#655421" : "#284969"));
        inset = c(light ? "#E5EDF7" : (yellow ? "#262315" : "#10233B"));
        start = c(light ? "#FFFFFF" : (yellow ? "#322A0C" : "#112C50"));
        end = c(light ? "#EFF4FA" : (yellow ? "#10100C" : "#061221"));
        // The black and navy themes replace only the three background colors, keeping accent, ink,
        // muted and line from the palette chosen above.
        if ("black".equals(theme)) { start = c("#222225"); end = c("#0C0D10"); inset = c("#1D1E22"); }
        if ("navy".equals(theme)) { start = c("#112C50"); end = c("#061221"); inset = c("#10233B"); }
        // Text scale follows the font scale capped at 1.35, times 0.92 when compact; compact at
        // font scale 1.5 gives 0.92 × 1.35 = 1.242.
        textScale = (compact ? 0.92f : 1f) * Math.min(1.35f, getResources().getConfiguration().fontScale);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(end);
        // The fill is inset 1dp so its 15dp-radius corners sit inside the outline drawn next.
        canvas.drawRoundRect(1f, 1f, w - 1f, h - 1f, 15f, 15f, paint);
        paint.setShader(null);

        // Border and badge color follow the evaluated grade; any other grade value falls back to
        // the accent color.
        int qualityColor = data.evaluatedGrade == OfferCardData.GRADE_RUIM ? c("#F87171")
                : data.evaluatedGrade == OfferCardData.GRADE_MEDIA ? c("#FACC15")
                : data.evaluatedGrade == OfferCardData.GRADE_BOA ? c("#34D399") : accent;
        paint.setColor(qualityColor);
        // A grade of 0 or more gets a 3dp border, anything below gets 1.5dp.
        paint.setStrokeWidth(data.evaluatedGrade >= 0 ? 3f : 1.5f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(2f, 2f, w - 2f, h - 2f, 14f, 14f, paint);
        paint.setStyle(Paint.Style.FILL);

        float pad = 12f;
        icon(canvas, "bars", pad, 12f, 15f, accent);
        // The status badge takes 34% of the width, at most 106dp, and no space when the status is
        // empty; at 360dp, 360 × 0.34 = 122.4, so 106 is used. The title width then subtracts the
        // badge plus a 7dp gap.
        float badgeW = data.status.isEmpty() ? 0f : Math.min(106f, w * .34f);
        text(canvas, "WELVILIX · " + data.platform, pad + 22f, 26f,
                w - pad * 2f - 22f - badgeW - (badgeW > 0f ? 7 : 0), 15f, ink, true);
        if (badgeW > 0f) {
            float bx = w - pad - badgeW;
            box(canvas, bx, 9f, badgeW, 26f, 13f, qualityColor, qualityColor);
            text(canvas, data.quality(), bx + 14f, 27f, badgeW - 28f, 12f, c("#111827"), true);
        }
        stroke(canvas, pad, 42f, w - pad, 42f, line);

        float bottomY = h - 53f;
        // Values move down as text grows, 30dp per unit of text scale above the base; compact at
        // 1.242 gives 92 + 0.322 × 30 ≈ 101.7.
        float firstTextY = (compact ? 92f : 102f) + Math.max(0f, textScale - (compact ? .92f : 1f)) * 30f;
        // Rating adds a third column; the arrays below hold three entries and only the first two
        // are read when rating is off. At 360dp with three columns each is (360 − 24) / 3 = 112dp
        // wide.
        int columns = showRating ? 3 : 2;
        float gap = 5f;
        float cw = (w - pad * 2f) / columns;
        String[] labels = {"R$/km", "R$/hora", "Nota"};
        String[] values = {data.perKm, data.perHour, data.rating};
        String[] icons = {"road", "clock", "star"};
        for (int i = 0; i < columns; i++) {
            float x = pad + i * cw;
            if (i > 0) stroke(canvas, x - gap, 56f, x - gap, bottomY - 8f, line);
            box(canvas, x, 50f, 22f, 22f, 6f, inset, line);
            icon(canvas, icons[i], x + 4f, 54f, 14f, accent);
            text(canvas, labels[i], x + 27f, 65f, cw - 34f, 10f, muted, false);
            text(canvas, values[i], x, firstTextY, cw - 10f, compact ? 25f : 29f, ink, true);
            // Trip count sits under the rating value when both are shown; with rating hidden it
            // spans the full width below the values instead.
            if (i == 2 && showTrips) {
                text(canvas, data.trips, x, firstTextY + 16f, cw - 10f, 9f, muted, false);
            }
        }
        if (!showRating && showTrips) {
            text(canvas, data.trips, pad, firstTextY + 16f, w - pad * 2f, 9f, muted, false);
        }

        box(canvas, pad, bottomY, w - pad * 2f, 31f, 9f, inset, line);
        String[] bottom = {data.fare, data.distance, data.duration};
        String[] bIcons = {"money", "pin", "timer"};
        // Fare, distance and duration always share the bottom strip in three equal cells, whatever
        // the flags.
        float bw = (w - pad * 2f) / 3f;
        for (int i = 0; i < 3; i++) {
            float x = pad + i * bw;
            if (i > 0) stroke(canvas, x, bottomY + 8f, x, bottomY + 23f, line);
            icon(canvas, bIcons[i], x + 7f, bottomY + 9f, 13f, accent);
            text(canvas, bottom[i], x + 25f, bottomY + 20f, bw - 30f, 11f, ink, true);
        }
        text(canvas, data.loading ? "Lendo oferta…" : "Receita bruta · busca + viagem",
                pad, h - 9f, w - pad * 2f, 8f, muted, false);
        // Undoes the density scale saved at the start of onDraw.
        canvas.restore();
    }

    /**
     * Draws one line of text at baseline y, shrinking it to fit width. Each pass multiplies the
     * size by width / measured and then 0.97, for at most four passes: text measuring 80dp in a
     * 50dp slot gets factor 0.625 × 0.97 ≈ 0.606 after one pass. A width of zero or less drives
     * the size to 0. Whatever still overflows is recorded in maxTextOverflow.
     */
    private void text(Canvas c, String value, float x, float y, float width, float size, int color, boolean bold) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size * textScale);
        paint.setColor(color);
        float measured = paint.measureText(value);
        for (int i = 0; i < 4 && measured > width && measured > 0f; i++) {
            paint.setTextSize(paint.getTextSize() * Math.max(0f, width) / measured * .97f);
            measured = paint.measureText(value);
        }
        maxTextOverflow = Math.max(maxTextOverflow, paint.measureText(value) - width);
        c.drawText(value, x, y, paint);
    }

    /**
     * Draws a thin 0.8dp line and leaves the paint style as the caller left it.
     */
    private void stroke(Canvas c, float x1, float y1, float x2, float y2, int color) {
        paint.setColor(color);
        paint.setStrokeWidth(.8f);
        c.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Fills a rounded box with one color and outlines it with another, then leaves the paint in
     * FILL for the next helper.
     */
    private void box(Canvas c, float x, float y, float w, float h, float r,
                     int fill, int stroke) {
        paint.setColor(fill);
        paint.setStyle(Paint.Style.FILL);
        c.drawRoundRect(x, y, x + w, y + h, r, r, paint);
        paint.setColor(stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.8f);
        c.drawRoundRect(x, y, x + w, y + h, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a named glyph designed on a 24-unit grid, translated to (x, y) and scaled to size, so
     * size 15 gives a factor of 0.625. Strokes are 2 grid units with round caps and joins, and the
     * canvas state is restored afterwards.
     */
    private void icon(Canvas c, String name, float x, float y, float size, int color) {
        c.save();
        c.translate(x, y);
        float scale = size / 24f;
        c.scale(scale, scale);
        paint.setColor(color);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        Path p = new Path();
        if ("bars".equals(name)) {
            paint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(1, 15, 6, 24, 1, 1, paint);
            c.drawRoundRect(9, 8, 14, 24, 1, 1, paint);
            c.drawRoundRect(17, 1, 22, 24, 1, 1, paint);
        } else if ("star".equals(name)) {
            // Star outline with ten vertices 36° apart starting at the top, alternating radius 11
            // and 5 around the grid center (12, 12).
            for (int i = 0; i < 10; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 5;
                float rr = i % 2 == 0 ? 11f : 5f;
                float px = 12f + (float) Math.cos(a) * rr;
                float py = 12f + (float) Math.sin(a) * rr;
                if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
            }
            p.close();
            paint.setStyle(Paint.Style.FILL);
            c.drawPath(p, paint);
        } else if ("road".equals(name)) {
            p.moveTo(3, 23); p.lineTo(8, 1); p.lineTo(16, 1); p.lineTo(21, 23); p.close();
            c.drawPath(p, paint);
            c.drawLine(12,3,12,7,paint); c.drawLine(12,11,12,15,paint); c.drawLine(12,19,12,23,paint);
        } else if ("pin".equals(name)) {
            p.moveTo(12, 23); p.cubicTo(1, 12, 1, 1, 12, 1); p.cubicTo(23, 1, 23, 12, 12, 23);
            c.drawPath(p, paint);
            c.drawCircle(12, 9, 3, paint);
        } else if ("money".equals(name)) {
            c.drawCircle(12,12,10,paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(17);
            c.drawText("$",7,18,paint);
        } else {
            // Any name not matched above draws a clock; "timer" moves the dial down to center (12,
            // 14) with radius 8 and adds the button on top.
            c.drawCircle(12, "timer".equals(name) ? 14 : 12, "timer".equals(name) ? 8 : 10, paint);
            c.drawLine(12, "timer".equals(name) ? 14 : 12, 12, "timer".equals(name) ? 9 : 7, paint);
            c.drawLine(12, "timer".equals(name) ? 14 : 12, 16, "timer".equals(name) ? 16 : 14, paint);
            if ("timer".equals(name)) { c.drawLine(9,1,15,1,paint); c.drawLine(12,1,12,5,paint); }
        }
        paint.setStyle(Paint.Style.FILL);
        c.restore();
    }
}
