package com.beldario.appid1443.map_module;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Overlay that draws nothing and only logs the map coordinate of each touch.
 */
public class DroidOverlay extends org.osmdroid.e.a.a_2 {
	final String tag = "DroidOverlay";
	Context context;

	public DroidOverlay(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void a(Canvas canvas, org.osmdroid.e.e mapView, boolean shadow) {

	}

	@Override
	public boolean a(MotionEvent e, org.osmdroid.e.e mapView) {
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		Object coord = mapView.getProjection_2().a(x, y);
		Log.d(tag, "p= " + coord);
		// Returning false lets other overlays and the map handle the event too.
		return false;
	}

}
