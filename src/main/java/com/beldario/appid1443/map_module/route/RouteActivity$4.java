/*
 * Cancel action of the delete dialog. It does nothing; the dialog closes by itself and the route
 * is left untouched.
 */
package com.beldario.appid1443.map_module.route;

import android.content.DialogInterface;

class RouteActivity$4
    implements android.content.DialogInterface.OnClickListener
{

    RouteActivity$4(RouteActivity routeactivity)
    {
        activity = routeactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
    }

    final RouteActivity activity;
}
