/*
 * Paints the app background: a bitmap scaled to cover the bounds, or a light diagonal gradient if
 * the picture is unavailable, then a tint whose strength follows the shared dark flag. The bitmap
 * is decoded once into a static field and reused by every instance.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class IceBackdrop extends Drawable {
    private static Bitmap image;
    /**
     * Read on every draw, so a change shows at the next redraw of each backdrop.
     */
    static boolean dark = true;
    private final Paint paint = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    IceBackdrop(Context context) {
        if (image == null) {
            int id = context.getResources().getIdentifier(
                    "ice_background", "drawable", context.getPackageName());
            // getIdentifier returns 0 for a missing resource; the image then stays null and the
            // gradient is used.
            if (id != 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 has no alpha and uses half the memory of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                image = BitmapFactory.decodeResource(context.getResources(), id,
                        options);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (image != null) {
            // Scale to cover the bounds, centred.
            float scale = Math.max(bounds.width() / (float) image.getWidth(),
                    bounds.height() / (float) image.getHeight());
            float width = image.getWidth() * scale;
            float height = image.getHeight() * scale;
            canvas.drawBitmap(image, null, new RectF(
                    bounds.centerX() - width / 2,
                    bounds.centerY() - height / 2,
                    bounds.centerX() + width / 2,
                    bounds.centerY() + height / 2), paint);
        } else {
            paint.setShader(new LinearGradient(0, 0, bounds.width(),
                    bounds.height(), new int[] {0xFFFCFFFF, 0xFFDDECF5,
                            0xFFF6FCFF}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
        }
        // drawColor tints the whole canvas clip over either background, the dark tint far more
        // opaque than the light one.
        canvas.drawColor(dark ? 0xDD101923 : 0x55475D6C);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
