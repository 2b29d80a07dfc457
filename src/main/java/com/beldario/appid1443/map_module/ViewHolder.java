/*
 * Groups the child views of one marker list row so MarkersAdapter.getView can fill them; a new
 * holder is made on each getView call.
 */
package com.beldario.appid1443.map_module;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {

        TextView titleView;
        TextView citeView;
        TextView typeView;
        TextView openView;
        ImageView iconView;
        LinearLayout mainLayout;
        ImageView shareView;
        ImageView onMapView;
        ImageView recommendedView;
        ImageView favoriteView;
    
}
