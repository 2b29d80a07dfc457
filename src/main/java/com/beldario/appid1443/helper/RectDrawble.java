/*
 * ShapeDrawable whose paint takes the given color; with no shape set, it fills its whole bounds as
 * a rectangle.
 */
package com.beldario.appid1443.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color) {
        Paint paint = getPaint();
        paint.setColor(color);
    }
}
