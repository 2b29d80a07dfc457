/*
 * A long press on a route row asks, through showDeleteDialog, whether to delete that route. It
 * returns true even when no entry exists, which consumes the press so no normal click follows.
 */
package com.beldario.appid1443.map_module.route;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class RouteActivity$2
    implements AdapterView.OnItemLongClickListener
{

    RouteActivity$2(RouteActivity routeactivity)
    {
        activity = routeactivity;
    }

    public boolean onItemLongClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        HashMap<String, String> hashmap = activity.routes.get(i);
        if(hashmap != null)
        {
            String routeId = hashmap.get("id");
            activity.showDeleteDialog(routeId);
        }
        return true;
    }

    final RouteActivity activity;
}
