/*
 * Confirms deletion: it removes the route and its points, renames the remaining routes to
 * consecutive day numbers, then reloads the list, in that order so the new names are shown.
 */
package com.beldario.appid1443.map_module.route;

import android.content.DialogInterface;

class RouteActivity$3
    implements android.content.DialogInterface.OnClickListener
{

    RouteActivity$3(RouteActivity routeactivity, String deletedRouteId)
    {
        activity = routeactivity;
        routeId = deletedRouteId;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.deleteRoute(routeId);
        activity.renumberDays();
        activity.refresh();
    }

    final RouteActivity activity;
    final String routeId;
}
