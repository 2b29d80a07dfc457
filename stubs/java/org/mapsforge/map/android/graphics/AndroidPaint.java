// Stand-in for mapsforge-map-android 0.5 (not served by any registry): a mapsforge core Paint over an Android Paint.
package org.mapsforge.map.android.graphics;

import android.graphics.BitmapShader;
import android.graphics.DashPathEffect;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Cap;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.Point;

class AndroidPaint implements Paint {

    /**
     * Only anti-aliasing is set, so cap, join and style start at Android's defaults (butt, miter,
     * fill), whereas mapsforge's paint starts with round caps and round joins.
     */
    final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    @Override
    public int getTextHeight(String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    @Override
    public int getTextWidth(String text) {
        return (int) paint.measureText(text);
    }

    @Override
    public boolean isTransparent() {
        return paint.getShader() == null && paint.getAlpha() == 0;
    }

    @Override
    public void setBitmapShader(Bitmap bitmap) {
        if (bitmap == null) {
            paint.setShader(null);
            return;
        }
        paint.setShader(new BitmapShader(((AndroidBitmap) bitmap).bitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT));
    }

    @Override
    public void setBitmapShaderShift(Point origin) {
        Shader shader = paint.getShader();
        if (shader != null) {
            android.graphics.Matrix shift = new android.graphics.Matrix();
            shift.setTranslate((float) -origin.x, (float) -origin.y);
            shader.setLocalMatrix(shift);
        }
    }

    @Override
    public void setColor(Color color) {
        paint.setColor(AndroidGraphicFactory.getColor(color));
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setDashPathEffect(float[] strokeDasharray) {
        paint.setPathEffect(strokeDasharray == null ? null : new DashPathEffect(strokeDasharray, 0));
    }

    @Override
    public void setStrokeCap(Cap cap) {
        switch (cap) {
        case ROUND:
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            break;
        case SQUARE:
            paint.setStrokeCap(android.graphics.Paint.Cap.SQUARE);
            break;
        default:
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            break;
        }
    }

    @Override
    public void setStrokeJoin(Join join) {
        switch (join) {
        case ROUND:
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            break;
        case BEVEL:
            paint.setStrokeJoin(android.graphics.Paint.Join.BEVEL);
            break;
        default:
            paint.setStrokeJoin(android.graphics.Paint.Join.MITER);
            break;
        }
    }

    @Override
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public void setStyle(Style style) {
        paint.setStyle(style == Style.STROKE ? android.graphics.Paint.Style.STROKE : android.graphics.Paint.Style.FILL);
    }

    @Override
    public void setTextAlign(Align align) {
        switch (align) {
        case CENTER:
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            break;
        case RIGHT:
            paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
            break;
        default:
            paint.setTextAlign(android.graphics.Paint.Align.LEFT);
            break;
        }
    }

    @Override
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    @Override
    public void setTypeface(FontFamily fontFamily, FontStyle fontStyle) {
        Typeface family;
        switch (fontFamily) {
        case MONOSPACE:
            family = Typeface.MONOSPACE;
            break;
        case SANS_SERIF:
            family = Typeface.SANS_SERIF;
            break;
        case SERIF:
            family = Typeface.SERIF;
            break;
        default:
            family = Typeface.DEFAULT;
            break;
        }
        int style;
        switch (fontStyle) {
        case BOLD:
            style = Typeface.BOLD;
            break;
        case BOLD_ITALIC:
            style = Typeface.BOLD_ITALIC;
            break;
        case ITALIC:
            style = Typeface.ITALIC;
            break;
        default:
            style = Typeface.NORMAL;
            break;
        }
        paint.setTypeface(Typeface.create(family, style));
    }
}
