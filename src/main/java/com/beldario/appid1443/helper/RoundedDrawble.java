package com.beldario.appid1443.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class RoundedDrawble extends ShapeDrawable {

    public RoundedDrawble(float radius, int color) {
        super(new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius },
                null, null));
        Paint paint = getPaint();
        paint.setColor(color);
    }
}
