/*
 * Draws a country flag inline in text in place of a span of characters, and gives Russian display
 * names for country codes. The constructor finds a drawable resource named "flag_" plus the
 * lower-case code and sizes a 26×17 dp box. draw fits the flag to that box.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import java.util.Locale;

final class CountryFlag extends ReplacementSpan {
    private final Drawable flag;
    private final int w;
    private final int h;

    CountryFlag(Context context, String country) {
        int id = context.getResources().getIdentifier(
                "flag_" + country.toLowerCase(Locale.ROOT), "drawable",
                context.getPackageName());
        // With no matching resource the span draws nothing but still takes up its width.
        flag = id == 0 ? null : context.getDrawable(id);
        float scale = context.getResources().getDisplayMetrics().density;
        w = (int) (26f * scale);
        h = (int) (17f * scale);
    }

    @Override public int getSize(Paint paint, CharSequence text, int start,
            int end, Paint.FontMetricsInt fm) {
        // Reserves the flag width plus 8 unscaled px of gap; fm is left untouched, so line height
        // does not change.
        return w + 8;
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start,
            int end, float x, int top, int y, int bottom, Paint paint) {
        if (flag == null) {
            return;
        }
        int sourceHeight = flag.getIntrinsicHeight();
        int sourceWidth = flag.getIntrinsicWidth();
        // Keeps the flag's aspect ratio within the box. With scale 3 (w 78, h 51) and a 640×480
        // source, 78 * 480 / 640 = 58, capped to 51. max(1, …) avoids dividing by a zero or
        // negative width.
        int drawHeight = Math.min(h, (int) ((float) w * sourceHeight
                / Math.max(1, sourceWidth)));
        canvas.save();
        // y is the baseline, so the flag's bottom edge sits on it.
        canvas.translate(x, y - drawHeight);
        flag.setBounds(0, 0, w, drawHeight);
        flag.draw(canvas);
        canvas.restore();
    }

    static String name(String code) {
        // UK is mapped to GB before the lookup; an empty code gives a fixed Russian placeholder.
        String resolved = code.equals("UK") ? "GB" : code;
        return code.isEmpty()
                ? "Страна не указана"
                : new Locale("", resolved).getDisplayCountry(new Locale("ru"));
    }
}
