/*
 * Holds the six views of one favourite-marker row that FavoriteRouteAdapter fills.
 */
package com.beldario.appid1443.map_module.route;

import android.widget.ImageView;
import android.widget.TextView;

class FavoriteRouteViewHolder {
    TextView title;
	TextView distance;
	TextView type;
	ImageView icon;
	TextView addButton;
	TextView routeNumber;
}
