// Stand-in for mapsforge-map-android 0.5 (not served by any registry): a mapsforge core Bitmap over an Android
// Bitmap, counting its holders; the Android bitmap is recycled when the count falls below zero.
package org.mapsforge.map.android.graphics;

import android.graphics.PorterDuff;

import org.mapsforge.core.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public class AndroidBitmap implements Bitmap {

    android.graphics.Bitmap bitmap;
    private int refCount;

    AndroidBitmap(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void compress(OutputStream outputStream) throws IOException {
        if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream)) {
            throw new IOException("bitmap could not be compressed");
        }
    }

    @Override
    public synchronized void incrementRefCount() {
        refCount++;
    }

    @Override
    public synchronized void decrementRefCount() {
        refCount--;
        if (refCount < 0 && bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public void scaleTo(int width, int height) {
        if (width != getWidth() || height != getHeight()) {
            android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (bitmap.isMutable()) {
            new android.graphics.Canvas(bitmap).drawColor(color, PorterDuff.Mode.DST_OVER);
        }
    }
}
