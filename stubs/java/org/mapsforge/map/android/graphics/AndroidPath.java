// Stand-in for mapsforge-map-android 0.5 (not served by any registry): a mapsforge core Path over an Android Path.
package org.mapsforge.map.android.graphics;

import org.mapsforge.core.graphics.FillRule;
import org.mapsforge.core.graphics.Path;

class AndroidPath implements Path {

    final android.graphics.Path path = new android.graphics.Path();

    @Override
    public void clear() {
        path.rewind();
    }

    @Override
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    @Override
    public void setFillRule(FillRule fillRule) {
        path.setFillType(fillRule == FillRule.EVEN_ODD ? android.graphics.Path.FillType.EVEN_ODD
                : android.graphics.Path.FillType.WINDING);
    }
}
