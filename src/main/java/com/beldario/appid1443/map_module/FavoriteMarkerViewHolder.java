/*
 * Holds the row widgets that FavoriteMarkersAdapter looks up in getView, so one row's views can be
 * handed around together.
 */
package com.beldario.appid1443.map_module;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class FavoriteMarkerViewHolder{
	TextView titleView;
	TextView citeView;
	TextView typeView;
	ImageView iconView;
	ImageView recommendedView;
	ImageView favoriteView;
	ImageView editView;
	TextView descriptionView;
	LinearLayout descriptionLayout;
	TextView openView;
	ImageView shareView;
}
