// Stand-in for osmbonuspack's Marker (org.osmdroid.bonuspack.overlays.Marker; not served by any registry): an
// osmdroid 4.3 Overlay that draws its icon at its position, anchored at (anchorU, anchorV) of the icon, and on a
// tap on the icon calls onMarkerClickDefault, which centres the map on the marker.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    protected GeoPoint mPosition;
    protected Drawable mIcon;
    protected float mAnchorU = 0.5f;
    protected float mAnchorV = 0.5f;

    private final Point screenPoint = new Point();
    private final Rect iconBounds = new Rect();

    public Marker(MapView mapView) {
        super(mapView.getContext());
        mPosition = new GeoPoint(0.0, 0.0);
    }

    public void setPosition(GeoPoint position) {
        mPosition = position.clone();
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /** Takes this marker off the map's overlays. */
    public void remove(MapView mapView) {
        mapView.getOverlays().remove(this);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null || !updateIconBounds(mapView)) {
            return;
        }
        mIcon.setBounds(iconBounds);
        mIcon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (hitTest(event, mapView)) {
            return onMarkerClickDefault(this, mapView);
        }
        return super.onSingleTapConfirmed(event, mapView);
    }

    /** What a tap on the marker does unless a subclass does otherwise: centre the map on it. */
    protected boolean onMarkerClickDefault(Marker marker, MapView mapView) {
        mapView.getController().animateTo(marker.getPosition());
        return true;
    }

    private boolean hitTest(MotionEvent event, MapView mapView) {
        if (mIcon == null || !updateIconBounds(mapView)) {
            return false;
        }
        // The projection's pixels are relative to the map view, as are the event's coordinates.
        return iconBounds.contains((int) event.getX(), (int) event.getY());
    }

    private boolean updateIconBounds(MapView mapView) {
        if (mapView.getProjection() == null) {
            return false;
        }
        mapView.getProjection().toPixels(mPosition, screenPoint);
        int width = mIcon.getIntrinsicWidth();
        int height = mIcon.getIntrinsicHeight();
        int left = screenPoint.x - Math.round(width * mAnchorU);
        int top = screenPoint.y - Math.round(height * mAnchorV);
        iconBounds.set(left, top, left + width, top + height);
        return true;
    }
}
