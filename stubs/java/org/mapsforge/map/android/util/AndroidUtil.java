// Stand-in for mapsforge-map-android 0.5 (not served by any registry): makes an in-memory tile cache big enough for
// the screen (scaled by screenRatio) with its overdraw; no file cache is kept.
package org.mapsforge.map.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;

public final class AndroidUtil {

    private AndroidUtil() {
    }

    public static TileCache createTileCache(Context context, String id, int tileSize, float screenRatio,
            double overdraw) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int across = tilesAcross(metrics.widthPixels * screenRatio * overdraw, tileSize);
        int down = tilesAcross(metrics.heightPixels * screenRatio * overdraw, tileSize);
        return new InMemoryTileCache(Math.max(4, across * down));
    }

    private static int tilesAcross(double pixels, int tileSize) {
        // one more tile than fits, as the view seldom starts on a tile edge
        return (int) Math.ceil(pixels / tileSize) + 1;
    }
}
