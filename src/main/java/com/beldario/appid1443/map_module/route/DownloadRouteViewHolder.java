/*
 * Holds the four views of one downloadable-route row that DownloadRouteAdapter fills.
 */
package com.beldario.appid1443.map_module.route;

import android.widget.Button;
import android.widget.TextView;

class DownloadRouteViewHolder {
    TextView title;
	TextView description;
	TextView count;
	Button openButton;
}
