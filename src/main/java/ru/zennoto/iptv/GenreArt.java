/*
 * Paints one tile of a shared genre picture atlas as a rounded card, darkened toward the bottom
 * and outlined. index maps a genre string to a cell number, the constructor keeps it and loads the
 * atlas once, and draw cuts that cell from the grid and scales it to cover the bounds.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

final class GenreArt extends Drawable {
    /**
     * Static and shared by every instance; if decoding leaves it null, draw paints nothing and the
     * next constructor tries again.
     */
    private static Bitmap atlas;
    /**
     * Array position is the atlas cell, row by row over 5 columns: position 7 is column 2, row 1.
     * The 30 names fill the 5 by 6 grid.
     */
    private static final String[] NAMES = {
            "Авто",
            "Бизнес",
            "Детективы и криминал",
            "Детям",
            "Документальные",
            "Животные и природа",
            "История",
            "Классика",
            "Комедии",
            "Кулинария",
            "Культура",
            "Магазины",
            "Музыка",
            "Мультфильмы",
            "Наука и открытия",
            "Новости",
            "Образ жизни",
            "Парламентские",
            "Познавательные",
            "Прочее",
            "Путешествия",
            "Развлечения",
            "Релакс",
            "Религиозные",
            "Семейные",
            "Сериалы",
            "Фильмы",
            "Спорт",
            "Эфирные",
            "Обучение"};
    private final int cell;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** Kept apart from the paint, whose alpha the outline colour replaces during each draw. */
    private int alpha = 255;

    GenreArt(Context context, String genre) {
        // index returns -1 for an unknown genre, so clamping makes such cards show cell 0.
        cell = Math.max(0, index(genre));
        if (atlas == null) {
            int id = context.getResources().getIdentifier("genre_atlas", "drawable", context.getPackageName());
            atlas = BitmapFactory.decodeResource(context.getResources(), id);
        }
    }

    /**
     * Exact, case-sensitive match; a null genre gets past the loop but throws a
     * NullPointerException at the alias checks.
     */
    static int index(String genre) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(genre)) {
                return i;
            }
        }
        if (genre.equals("Все жанры") || genre.equals("Все темы")) {
            return 28;
        }
        // These extra names reuse cells 28 and 14, which the table also gives to other names.
        return genre.equals("Медицина") ? 14 : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        if (atlas == null) {
            return;
        }
        Rect bounds = getBounds();
        // The atlas is a grid of 5 columns by 6 rows.
        float cellWidth = atlas.getWidth() / 5f;
        float cellHeight = atlas.getHeight() / 6f;
        // With a 1000 by 1200 atlas, each cell is 200 by 200; cell 13 is column 3, row 2, giving
        // left 600, top 400, right 800, bottom 600.
        int left = Math.round(cellWidth * (cell % 5));
        int top = Math.round(cellHeight * (cell / 5));
        int right = Math.round(cellWidth * ((cell % 5) + 1));
        int bottom = Math.round(cellHeight * ((cell / 5) + 1));
        // Shrinking the source by 2 pixels per side keeps bitmap filtering from sampling the
        // neighbouring tiles.
        Rect source = new Rect(left + 2, top + 2, right - 2, bottom - 2);
        // save and restore limit the rounded clip to the picture and gradient, so the outline
        // drawn afterwards is not clipped.
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(bounds), 14f, 14f, Path.Direction.CW);
        canvas.clipPath(clip);

        // The larger ratio makes the tile cover the bounds, and the clip crops the overflow:
        // bounds 300 by 200 with a 196 by 196 source give scale 1.53 and a 300 by 300 image, 50
        // pixels of which fall outside at the top and at the bottom.
        float scale = Math.max(bounds.width() / (float) source.width(),
                bounds.height() / (float) source.height());
        float drawWidth = source.width() * scale;
        float drawHeight = source.height() * scale;
        RectF destination = new RectF(
                bounds.centerX() - drawWidth / 2f,
                bounds.centerY() - drawHeight / 2f,
                bounds.centerX() + drawWidth / 2f,
                bounds.centerY() + drawHeight / 2f);
        // The paint is reused, so the gradient left by the previous draw is removed first.
        paint.setShader(null);
        canvas.drawBitmap(atlas, source, destination, paint);
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                new int[] {0x1505111C, 0x8805111C, 0xF005111C}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
        canvas.restore();

        // The stroke is 2 wide and centred on its path, so insetting by 1 keeps it inside the
        // bounds.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0x99FFFFFF);
        paint.setAlpha(0x99 * alpha / 255);
        RectF stroke = new RectF(bounds);
        stroke.inset(1f, 1f);
        canvas.drawRoundRect(stroke, 14f, 14f, paint);
        // FILL and the card's alpha are restored so the next draw fills the gradient rectangle
        // and paints the picture unfaded.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Corners outside the rounded clip stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
