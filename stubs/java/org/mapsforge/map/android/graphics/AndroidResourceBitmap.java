// Stand-in for mapsforge-map-android 0.5 (not served by any registry): resource bitmaps. The stand-in graphic
// factory makes none (createResourceBitmap is unsupported), so there is no cache of them to clear.
package org.mapsforge.map.android.graphics;

import org.mapsforge.core.graphics.ResourceBitmap;

public class AndroidResourceBitmap extends AndroidBitmap implements ResourceBitmap {

    AndroidResourceBitmap(android.graphics.Bitmap bitmap) {
        super(bitmap);
    }

    public static void clearResourceBitmaps() {
    }
}
