/*
 * Draws a span of text as a small rounded badge, with the text at 10dp on a filled rectangle
 * padded 6dp on each side.
 */
package ru.zennoto.iptv;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

final class BadgeSpan extends ReplacementSpan {
    private final float density;

    BadgeSpan(float density) { this.density = density; }

    private Paint small(Paint base) {
        // Copies the base paint so the text size and colours set here don't leak into the
        // surrounding text.
        Paint paint = new Paint(base);
        paint.setTextSize(10f * density);
        return paint;
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
        // Adds 12dp to the text width: 6dp of padding left and right, matching the 6dp text offset
        // in draw.
        return (int) (small(paint).measureText(text, start, end) + 12f * density);
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint small = small(paint);
        int width = getSize(paint, text, start, end, null);
        small.setColor(0xffd2ecf8);
        // The box runs from 13dp above the baseline to 4dp below it, with a 5dp corner radius, so
        // it sits around the smaller text.
        canvas.drawRoundRect(new RectF(x, y - 13f * density, x + width, y + 4f * density), 5f * density, 5f * density, small);
        small.setColor(0xff237da8);
        canvas.drawText(text, start, end, x + 6f * density, y, small);
    }
}
