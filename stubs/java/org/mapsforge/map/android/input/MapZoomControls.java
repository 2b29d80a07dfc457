// Stand-in for mapsforge-map-android 0.5 (not served by any registry): the zoom controls of a MapView; keeps the
// zoom range it is given and shows no buttons.
package org.mapsforge.map.android.input;

import android.content.Context;
import android.widget.LinearLayout;

import org.mapsforge.map.android.view.MapView;

public class MapZoomControls extends LinearLayout {

    private final MapView mapView;
    private byte zoomLevelMin = 0;
    private byte zoomLevelMax = 22;

    public MapZoomControls(Context context, MapView mapView) {
        super(context);
        this.mapView = mapView;
    }

    public void setZoomLevelMin(byte zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
    }

    public void setZoomLevelMax(byte zoomLevelMax) {
        this.zoomLevelMax = zoomLevelMax;
    }

    public byte getZoomLevelMin() {
        return zoomLevelMin;
    }

    public byte getZoomLevelMax() {
        return zoomLevelMax;
    }
}
