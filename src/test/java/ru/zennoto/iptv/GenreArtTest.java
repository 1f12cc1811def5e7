/*
 * Checks that a GenreArt card paints its bitmap with the alpha set on it, on every draw and not
 * only the first, by recording the paint's alpha from a canvas instead of drawing pixels.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The genre cards of the main screen, drawn through the real paint, whose colour carries its alpha. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenreArtTest {
    @Test
    public void genreCardKeepsItsAlphaFromDrawToDraw() {
        List<Integer> alphas = new ArrayList<>();
        // Only this drawBitmap overload is recorded, and it draws nothing, so each bitmap draw
        // through it adds one alpha to the list.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap bitmap, Rect source, RectF destination, Paint paint) {
                alphas.add(paint.getAlpha());
            }
        };
        GenreArt card = new GenreArt(RuntimeEnvironment.getApplication(), "Спорт");
        card.setBounds(0, 0, 300, 200);
        card.setAlpha(128);
        card.draw(canvas);
        card.draw(canvas);
        // Two entries of 128 mean one bitmap draw per card draw, with the first draw leaving the
        // alpha unchanged.
        assertEquals(List.of(128, 128), alphas);
    }
}
