/*
 * Caches a title color in memory and persists it through MyPreferencesManager under the key
 * "titleColor". Static helpers build ARGB colors from a JSON array, or as black with a given
 * alpha.
 */
package com.beldario.appid1443.helper;

import android.content.Context;
import android.graphics.Color;

import org.json.simple.JSONArray;

public class ColorsManager {
    final static String LOG_TAG = "ColorsManager";
    int titleColor = 0;
    Context context;

    public ColorsManager(Context context) {
        this.context = context;
    }

    public int getTitleColor() {
        // A cached value of 0 counts as not loaded, so a color of exactly 0 (fully transparent
        // black) is never served from the cache.
        if (titleColor != 0){
            return titleColor;
        } else {
            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            titleColor = myPreferencesManager.loadIntPreferences("titleColor");
            // When nothing is stored, or 0 is stored, this returns Color.BLUE without caching it,
            // so the next call reads preferences again.
            if (titleColor == 0) {
                return Color.BLUE;
            } else {
                return titleColor;
            }
        }
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        myPreferencesManager.saveIntPreferences("titleColor", this.titleColor);
    }

    /**
     * Get color from an array object holding the r, g and b values.
     */
    public static int getColorByArray(Object rgba, int alpha) {
        JSONArray jsonArray = (JSONArray) rgba;
        // Each element is parsed from its text, so numbers and numeric strings both work. For
        // example, [255, 128, 0] with alpha 200 gives argb(200, 255, 128, 0). Any element after
        // the third is ignored.
        int r = Integer.valueOf(jsonArray.get(0).toString());
        int g = Integer.valueOf(jsonArray.get(1).toString());
        int b = Integer.valueOf(jsonArray.get(2).toString());
        return Color.argb(alpha, r, g, b);
    }

    public static int getDarkColorWithAlpha(int alpha) {
        return Color.argb(alpha, 0, 0, 0);
    }

}
