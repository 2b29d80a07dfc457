/*
 * Gesture listener that shows a toast for an upward fling, or for a left-to-right fling (toasted
 * as "Down Swipe"); flings covering more than 250 pixels vertically are ignored.
 */
package com.beldario.appid1443.helper;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private static final String LOG_TAG = "MyGestureDetector";

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Static, so every instance shares whichever context the most recent constructor call stored.
	 */
	private static Context context;

	public MyGestureDetector(Context context) {

		MyGestureDetector.context = context;

	}

	/**
	 * Returning true here lets GestureDetector keep tracking the gesture and later report onFling.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			Log.d(LOG_TAG, "e1.getY()= " + e1.getY());
			Log.d(LOG_TAG, "e2.getY()= " + e2.getY());
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// Example: a fling from y=500 to y=350 covers 150 pixels, which passes 120 and stays
			// under the 250 limit above, so it counts once vertical speed tops 200.
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				Toast.makeText(context, "UP Swipe", Toast.LENGTH_SHORT).show();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Toast.makeText(context, "Down Swipe", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
		}
		return false;
	}

}
