/*
 * Draws the highlight shown behind a focused or pressed channel: a faint rounded fill, a white
 * rounded outline, and a light band that sweeps across once in the first 850 ms after the
 * highlight turns on. onStateChange switches the active flag, and begin records the start time and
 * schedules the drawable itself as a Runnable. run then redraws about every 16 ms until the sweep
 * ends. draw works out how far the sweep has got from the time since start, so begin must run
 * before the sweep can show.
 */
package ru.zennoto.iptv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class ChannelSelector extends Drawable implements Runnable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Screen density; the inset, corner radius and stroke width are given in dp and multiplied by
     * it.
     */
    private final float density;
    /** The host's alpha, applied over each colour that draw sets on the paint. */
    private int alpha = 255;
    /**
     * True while the host state includes focused or pressed; draw paints nothing when it is false.
     */
    private boolean active;
    /**
     * Uptime in ms when the current sweep began; run and draw both measure elapsed time from it.
     */
    private long start;

    ChannelSelector(float density) {
        this.density = density;
    }

    /**
     * Unscheduling first leaves at most one pending frame callback, so a restart does not double
     * the frame rate.
     */
    private void begin() {
        start = SystemClock.uptimeMillis();
        unscheduleSelf(this);
        invalidateSelf();
        scheduleSelf(this, start + 16);
    }

    /**
     * Returning true makes the host pass its state to onStateChange.
     */
    @Override public boolean isStateful() {
        return true;
    }

    @Override protected boolean onStateChange(int[] states) {
        boolean next = false;
        for (int state : states) {
            if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed) {
                next = true;
            }
        }
        if (next != active) {
            active = next;
            if (next) {
                begin();
            } else {
                unscheduleSelf(this);
            }
            invalidateSelf();
        }
        return true;
    }

    /**
     * A resize while active replays the sweep at the new size.
     */
    @Override protected void onBoundsChange(Rect bounds) {
        if (active) {
            begin();
        }
    }

    @Override public void run() {
        invalidateSelf();
        // Keeps ticking only while the sweep lasts; the invalidate after 850 ms draws the final
        // frame with phase 1 and no band.
        if (active && SystemClock.uptimeMillis() - start < 850) {
            scheduleSelf(this, SystemClock.uptimeMillis() + 16);
        }
    }

    /**
     * Hiding the drawable stops the ticks, and a restart while active replays the sweep.
     */
    @Override public boolean setVisible(boolean visible, boolean restart) {
        if (!visible) {
            unscheduleSelf(this);
        } else if (restart && active) {
            begin();
        }
        return super.setVisible(visible, restart);
    }

    @Override public void draw(Canvas canvas) {
        if (!active) {
            return;
        }
        RectF bounds = new RectF(getBounds());
        // Insetting by 2 dp keeps the 2 dp outline, which straddles the path, inside the bounds.
        bounds.inset(density * 2f, density * 2f);
        paint.setShader(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x22ffffff);
        // The fill's own alpha is scaled by the host alpha, e.g. host alpha 128 gives 0x22 * 128 /
        // 255 = 17.
        paint.setAlpha(0x22 * alpha / 255);
        canvas.drawRoundRect(bounds, density * 12f, density * 12f, paint);

        // A highlight band sweeps across the selector once after it becomes active.
        float phase = Math.min(1f,
                (SystemClock.uptimeMillis() - start) / 850f);
        // Phase runs from 0 to 1 over 850 ms; at 425 ms it is 0.5, and from 850 ms on no band is
        // drawn.
        if (phase < 1f) {
            Path clip = new Path();
            clip.addRoundRect(bounds, density * 12f, density * 12f,
                    Path.Direction.CW);
            canvas.save();
            // Clipping to the rounded shape keeps the band from spilling past the corners.
            canvas.clipPath(clip);
            // The band is 40% of the width and travels from fully off the left edge to fully off
            // the right. With width 100 and shine 40, left moves 180 units in all, so at phase 0.5
            // the band starts 50 units into the bounds.
            float shine = bounds.width() * .40f;
            float left = bounds.left - shine
                    + phase * (bounds.width() + shine * 2f);
            // CLAMP extends the transparent end colours, so the whole-rect draw shows only the
            // band.
            paint.setShader(new LinearGradient(left, 0, left + shine, 0,
                    new int[] { 0x00ffffff, 0x66ffffff, 0x00ffffff },
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            // The shader is cleared so the outline below is a plain colour.
            paint.setShader(null);
            canvas.restore();
        }

        paint.setColor(0xffffffff);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(density * 2f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(bounds, density * 12f, density * 12f, paint);
        // Leaves the paint in fill style for the next draw's fill step.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Kept apart from the paint because draw resets the paint's colour, and with it the alpha, on
     * every call.
     */
    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }
}
