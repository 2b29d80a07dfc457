// Stand-in for mapsforge-map-android 0.5 (not served by any registry): a mapsforge core Matrix over an Android
// Matrix.
package org.mapsforge.map.android.graphics;

import org.mapsforge.core.graphics.Matrix;

class AndroidMatrix implements Matrix {

    final android.graphics.Matrix matrix = new android.graphics.Matrix();

    @Override
    public void reset() {
        matrix.reset();
    }

    @Override
    public void rotate(float theta) {
        matrix.preRotate((float) Math.toDegrees(theta));
    }

    @Override
    public void rotate(float theta, float pivotX, float pivotY) {
        matrix.preRotate((float) Math.toDegrees(theta), pivotX, pivotY);
    }

    @Override
    public void scale(float scaleX, float scaleY) {
        matrix.preScale(scaleX, scaleY);
    }

    @Override
    public void scale(float scaleX, float scaleY, float pivotX, float pivotY) {
        matrix.preScale(scaleX, scaleY, pivotX, pivotY);
    }

    @Override
    public void translate(float translateX, float translateY) {
        matrix.preTranslate(translateX, translateY);
    }
}
