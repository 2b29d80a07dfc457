// Stand-in for mapsforge-map-android 0.5 (not served by any registry): the mapsforge GraphicFactory over
// android.graphics, as far as the app and the mapsforge classes it builds need it (bitmaps, canvases, paints,
// matrices, paths, colours). Tile bitmaps, resource bitmaps, SVG and text containers are not made: those calls
// throw UnsupportedOperationException.
package org.mapsforge.map.android.graphics;

import android.app.Application;
import android.graphics.drawable.Drawable;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Display;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Position;
import org.mapsforge.core.graphics.ResourceBitmap;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.mapelements.PointTextContainer;
import org.mapsforge.core.mapelements.SymbolContainer;
import org.mapsforge.core.model.Point;

import java.io.InputStream;

public final class AndroidGraphicFactory implements GraphicFactory {

    public static AndroidGraphicFactory INSTANCE;

    private final Application application;

    /**
     * Only the application is stored here, whereas mapsforge's factory also reads the display
     * metrics from it and sets the device scale factor from their density, so no scaling is set up
     * by this stub.
     */
    private AndroidGraphicFactory(Application application) {
        this.application = application;
    }

    public static void createInstance(Application application) {
        INSTANCE = new AndroidGraphicFactory(application);
    }

    /**
     * Draws the drawable at its intrinsic size (1x1 if it has none) into a new bitmap of its own, so that recycling
     * it never touches the drawable's bitmap.
     */
    public static Bitmap convertToBitmap(Drawable drawable) {
        // Mapsforge wraps a BitmapDrawable's own bitmap directly, but this stub always draws the
        // drawable into a fresh ARGB_8888 bitmap, whatever kind of drawable it is.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new AndroidBitmap(bitmap);
    }

    static int getColor(Color color) {
        switch (color) {
        case BLACK:
            return android.graphics.Color.BLACK;
        case BLUE:
            return android.graphics.Color.BLUE;
        case GREEN:
            return android.graphics.Color.GREEN;
        case RED:
            return android.graphics.Color.RED;
        case WHITE:
            return android.graphics.Color.WHITE;
        default:
            return android.graphics.Color.TRANSPARENT;
        }
    }

    @Override
    public Bitmap createBitmap(int width, int height) {
        return createBitmap(width, height, true);
    }

    @Override
    public Bitmap createBitmap(int width, int height, boolean isTransparent) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
                android.graphics.Bitmap.Config.ARGB_8888);
        if (!isTransparent) {
            bitmap.eraseColor(android.graphics.Color.WHITE);
        }
        return new AndroidBitmap(bitmap);
    }

    @Override
    public Canvas createCanvas() {
        return new AndroidCanvas();
    }

    @Override
    public int createColor(Color color) {
        return getColor(color);
    }

    @Override
    public int createColor(int alpha, int red, int green, int blue) {
        return android.graphics.Color.argb(alpha, red, green, blue);
    }

    @Override
    public Matrix createMatrix() {
        return new AndroidMatrix();
    }

    @Override
    public Paint createPaint() {
        return new AndroidPaint();
    }

    @Override
    public Path createPath() {
        return new AndroidPath();
    }

    @Override
    public PointTextContainer createPointTextContainer(Point xy, Display display, int priority, String text,
            Paint paintFront, Paint paintBack, SymbolContainer symbolContainer, Position position, int maxTextWidth) {
        throw new UnsupportedOperationException("the mapsforge stand-in draws no labels");
    }

    @Override
    public ResourceBitmap createResourceBitmap(InputStream inputStream, int hash) {
        throw new UnsupportedOperationException("the mapsforge stand-in makes no resource bitmaps");
    }

    @Override
    public TileBitmap createTileBitmap(InputStream inputStream, int tileSize, boolean isTransparent) {
        throw new UnsupportedOperationException("the mapsforge stand-in makes no tile bitmaps");
    }

    @Override
    public TileBitmap createTileBitmap(int tileSize, boolean isTransparent) {
        throw new UnsupportedOperationException("the mapsforge stand-in makes no tile bitmaps");
    }

    @Override
    public InputStream platformSpecificSources(String relativePathPrefix, String src) {
        throw new UnsupportedOperationException("the mapsforge stand-in reads no render-theme sources");
    }

    @Override
    public ResourceBitmap renderSvg(InputStream inputStream, float scaleFactor, int width, int height, int percent,
            int hash) {
        throw new UnsupportedOperationException("the mapsforge stand-in renders no SVG");
    }
}
