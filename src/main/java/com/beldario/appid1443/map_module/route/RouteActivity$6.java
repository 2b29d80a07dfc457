/*
 * Click handler for the empty-state download button, which is shown only when a guide is
 * available. It passes an event to easyTracker and then opens DownloadRouteActivity.
 */
package com.beldario.appid1443.map_module.route;

import android.content.Intent;
import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;

class RouteActivity$6
    implements android.view.View.OnClickListener
{

    RouteActivity$6(RouteActivity routeactivity)
    {
        activity = routeactivity;
    }

    public void onClick(View view)
    {
        activity.easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "download routes press", null).build());
        activity.startActivity(new Intent(activity, DownloadRouteActivity.class));
    }

    final RouteActivity activity;
}
