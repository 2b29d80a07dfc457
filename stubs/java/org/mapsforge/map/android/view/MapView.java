// Stand-in for mapsforge-map-android 0.5 (not served by any registry): a FrameLayout holding a real mapsforge Model
// and a real LayerManager (mapsforge-map 0.5.0) with its layer list, scale bar and zoom controls. The layer thread
// is never started, so nothing is rendered; the model and layers keep what the app sets.
// AndroidGraphicFactory.createInstance must have been called before a MapView is made.
package org.mapsforge.map.android.view;

import android.content.Context;
import android.widget.FrameLayout;

import org.mapsforge.core.model.Dimension;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.MapScaleBar;
import org.mapsforge.map.view.FpsCounter;
import org.mapsforge.map.view.FrameBuffer;

/**
 * No touch handling or onDraw is overridden, so gestures neither pan nor zoom the map and the
 * frame buffer is never painted. mapsforge's MapView handles gestures and draws its frame buffer
 * on screen.
 */
public class MapView extends FrameLayout implements org.mapsforge.map.view.MapView {

    private final Model model;
    private final LayerManager layerManager;
    private final FrameBuffer frameBuffer;
    private final FpsCounter fpsCounter;
    private final MapZoomControls mapZoomControls;
    private MapScaleBar mapScaleBar;

    public MapView(Context context) {
        super(context);
        model = new Model();
        frameBuffer = new FrameBuffer(model.frameBufferModel, model.displayModel, AndroidGraphicFactory.INSTANCE);
        fpsCounter = new FpsCounter(AndroidGraphicFactory.INSTANCE, model.displayModel);
        layerManager = new LayerManager(this, model.mapViewPosition, AndroidGraphicFactory.INSTANCE);
        mapScaleBar = new DefaultMapScaleBar(model.mapViewPosition, model.mapViewDimension,
                AndroidGraphicFactory.INSTANCE, model.displayModel);
        mapZoomControls = new MapZoomControls(context, this);
        addView(mapZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        model.mapViewDimension.setDimension(new Dimension(width, height));
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public LayerManager getLayerManager() {
        return layerManager;
    }

    @Override
    public MapScaleBar getMapScaleBar() {
        return mapScaleBar;
    }

    @Override
    public void setMapScaleBar(MapScaleBar mapScaleBar) {
        if (this.mapScaleBar != null) {
            this.mapScaleBar.destroy();
        }
        this.mapScaleBar = mapScaleBar;
    }

    public MapZoomControls getMapZoomControls() {
        return mapZoomControls;
    }

    public void setBuiltInZoomControls(boolean showZoomControls) {
        mapZoomControls.setVisibility(showZoomControls ? VISIBLE : GONE);
    }

    @Override
    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }

    @Override
    public FpsCounter getFpsCounter() {
        return fpsCounter;
    }

    @Override
    public Dimension getDimension() {
        return new Dimension(getWidth(), getHeight());
    }

    @Override
    public void repaint() {
        postInvalidate();
    }

    @Override
    public void destroy() {
        frameBuffer.destroy();
        if (mapScaleBar != null) {
            mapScaleBar.destroy();
        }
        model.mapViewPosition.destroy();
    }
}
