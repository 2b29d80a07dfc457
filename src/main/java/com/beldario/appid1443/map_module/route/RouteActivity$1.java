/*
 * Handles a tap on a route row, looked up by position in the activity's routes. In pick mode it
 * copies the marker given by serverId into that route, returns result -1 (Activity.RESULT_OK) and
 * closes. Otherwise it opens RouteMapActivity for the route.
 */
package com.beldario.appid1443.map_module.route;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;

class RouteActivity$1 implements AdapterView.OnItemClickListener {
    final RouteActivity activity;
    final boolean selectable;
    final String serverId;

    RouteActivity$1(RouteActivity routeActivity, boolean isSelectable, String pointServerId) {
        activity = routeActivity;
        selectable = isSelectable;
        serverId = pointServerId;
    }

    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        HashMap<String, String> hashmap = activity.routes.get(i);
        // A position with no entry in routes is ignored.
        if (hashmap == null) {
            return;
        }
        if (selectable) {
            activity.easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "add point to route", null).build());
            activity.addPointToRoute(serverId, hashmap.get("id"));
            activity.setResult(-1);
            activity.finish();
            return;
        }
        activity.easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "open route", null).build());
        Intent intent = new Intent(activity, RouteMapActivity.class);
        // The route id is sent under the "url" extra and its name under "title".
        intent.putExtra("url", hashmap.get("id"));
        intent.putExtra("title", hashmap.get("name"));
        activity.startActivity(intent);
    }
}
