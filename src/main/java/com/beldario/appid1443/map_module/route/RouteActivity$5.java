/*
 * Click handler for the empty-state create button. It starts default route creation, which opens a
 * dialog on API 11 and up.
 */
package com.beldario.appid1443.map_module.route;

import android.view.View;

class RouteActivity$5
    implements android.view.View.OnClickListener
{

    RouteActivity$5(RouteActivity routeactivity)
    {
        activity = routeactivity;
    }

    public void onClick(View view)
    {
        activity.createDefaultRoutes();
    }

    final RouteActivity activity;
}
