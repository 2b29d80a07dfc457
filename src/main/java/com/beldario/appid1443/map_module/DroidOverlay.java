/*
 * An osmdroid overlay that draws nothing and only logs the map coordinate under each touch. It
 * returns false, so the touch is not consumed.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

public class DroidOverlay extends org.osmdroid.views.overlay.Overlay {
	final String tag = "DroidOverlay";
	Context context;

	public DroidOverlay(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void draw(Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent e, org.osmdroid.views.MapView mapView) {
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		// fromPixels turns the screen point into a map position, which is used only for the log.
		Object coord = mapView.getProjection().fromPixels(x, y);
		Log.d(tag, "p= " + coord);
		return false;
	}

}
