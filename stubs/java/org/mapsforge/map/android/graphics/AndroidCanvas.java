// Stand-in for mapsforge-map-android 0.5 (not served by any registry): a mapsforge core Canvas drawing with an
// Android Canvas into the bitmap it is given.
package org.mapsforge.map.android.graphics;

import android.graphics.PorterDuff;
import android.graphics.Region;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.Dimension;

class AndroidCanvas implements Canvas {

    private final android.graphics.Canvas canvas = new android.graphics.Canvas();
    private android.graphics.Bitmap target;
    private boolean clipped;

    @Override
    public void destroy() {
        target = null;
    }

    @Override
    public Dimension getDimension() {
        return new Dimension(getWidth(), getHeight());
    }

    @Override
    public int getHeight() {
        return target == null ? 0 : target.getHeight();
    }

    @Override
    public int getWidth() {
        return target == null ? 0 : target.getWidth();
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        target = bitmap == null ? null : ((AndroidBitmap) bitmap).bitmap;
        canvas.setBitmap(target);
        // Android's Canvas.setBitmap resets the save/restore stack, so no saved clip is left to
        // restore and clipped can be cleared without calling restore.
        clipped = false;
    }

    @Override
    public void drawBitmap(Bitmap bitmap, int left, int top) {
        canvas.drawBitmap(((AndroidBitmap) bitmap).bitmap, left, top, null);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix) {
        canvas.drawBitmap(((AndroidBitmap) bitmap).bitmap, ((AndroidMatrix) matrix).matrix, null);
    }

    @Override
    public void drawCircle(int x, int y, int radius, Paint paint) {
        if (!paint.isTransparent()) {
            canvas.drawCircle(x, y, radius, ((AndroidPaint) paint).paint);
        }
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2, Paint paint) {
        if (!paint.isTransparent()) {
            canvas.drawLine(x1, y1, x2, y2, ((AndroidPaint) paint).paint);
        }
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        if (!paint.isTransparent()) {
            canvas.drawPath(((AndroidPath) path).path, ((AndroidPaint) paint).paint);
        }
    }

    @Override
    public void drawText(String text, int x, int y, Paint paint) {
        if (!paint.isTransparent()) {
            canvas.drawText(text, x, y, ((AndroidPaint) paint).paint);
        }
    }

    @Override
    public void drawTextRotated(String text, int x1, int y1, int x2, int y2, Paint paint) {
        if (!paint.isTransparent()) {
            android.graphics.Path line = new android.graphics.Path();
            line.moveTo(x1, y1);
            line.lineTo(x2, y2);
            canvas.drawTextOnPath(text, line, 0, 3, ((AndroidPaint) paint).paint);
        }
    }

    @Override
    public void fillColor(Color color) {
        fillColor(AndroidGraphicFactory.getColor(color));
    }

    @Override
    public void fillColor(int color) {
        canvas.drawColor(color, PorterDuff.Mode.SRC);
    }

    /**
     * Mapsforge's canvas sets clips with Region.Op.REPLACE and resets them by clipping to the
     * whole bitmap; this stub instead saves the canvas state before each clip and restores it
     * here, so at most one clip save is open at a time, as tracked by clipped.
     */
    @Override
    public void resetClip() {
        if (clipped) {
            canvas.restore();
            clipped = false;
        }
    }

    @Override
    public void setClip(int left, int top, int width, int height) {
        resetClip();
        canvas.save();
        clipped = true;
        canvas.clipRect(left, top, left + width, top + height);
    }

    @Override
    public void setClipDifference(int left, int top, int width, int height) {
        resetClip();
        canvas.save();
        clipped = true;
        canvas.clipRect(left, top, left + width, top + height, Region.Op.DIFFERENCE);
    }
}
