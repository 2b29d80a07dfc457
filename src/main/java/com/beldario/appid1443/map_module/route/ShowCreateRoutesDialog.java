/*
 * Shows a number picker dialog for choosing how many day routes (1 to 31) the user keeps, then
 * adds or removes "user" rows in RouteTable so that the count matches. On OK the current routes
 * are read, and one of three paths runs: add the missing days, ask before removing the extra days,
 * or create every day from scratch. All three end the same way: the picker dialog is dismissed,
 * the route table is closed and a RouteActivity host is told to refresh. When the table version is
 * above 1, rows are filtered and tagged by the app id read in the constructor.
 */
package com.beldario.appid1443.map_module.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;

import java.util.HashMap;

public class ShowCreateRoutesDialog {
    final String logTag = "ShowCreateRoutesDialog";
    /**
     * Shared between the picker's change listener and the OK handler; the OK handler reads it when
     * it runs, so it holds whatever the picker last reported.
     */
    int dayCount = 1;
    /**
     * The "id" column is what the delete path uses to remove a route and its points.
     */
    final String[] columnNames = { "name", "type", "id" };
    /**
     * Read once from Settings in the constructor. It is used as the app_id filter and written into
     * new rows only when the table version is above 1.
     */
    String appId = "";
    Activity activity;
    public ShowCreateRoutesDialog(Activity activity){
        this.activity=activity;
        Settings settings=new Settings();
        appId=settings.getAppId(activity);
    }

    /**
     * Builds a new dialog on each call, so each call also resets the picker and dayCount.
     */
    public void showDaysDialog(){
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(activity.getString(R.string.enter_number_routes));
        dialog.setContentView(R.layout.route_dialog);
        Button dialogOk = (Button) dialog.findViewById(R.id.route_dialog_ok);
        Button dialogCancel = (Button) dialog.findViewById(R.id.route_dialog_cancel);
        NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.route_dialog_picker);
        numberPicker.setMaxValue(31);
        numberPicker.setMinValue(1);
        // With wrapping off, scrolling stops at 1 and at 31 rather than cycling round.
        numberPicker.setWrapSelectorWheel(false);
        dayCount = numberPicker.getValue();
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // After the dialog opens, only the change listener updates dayCount; opening the
                // dialog sets dayCount to the value the picker shows.
                dayCount = newVal;
            }
        });
        dialogOk.setOnClickListener(new View.OnClickListener() {
            // Kept as a listener field rather than a local so that the confirm callback below can
            // reselect and reassign it after each delete.
            SparseArray<HashMap<String, String>> routes;

            @Override
            public void onClick(View v) {
                // The analytics event is sent only when the host is a SubActivity; any other host
                // skips tracking.
                if (activity instanceof SubActivity) {
                    ((SubActivity) activity).easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "picker ok press", null).build());
                }
                // Opened on every OK press. The non-delete paths close it at the end of this
                // method, and the delete path closes it in one of the three alert callbacks.
                RouteTable routeTable = new RouteTable(activity);
                // in case database version is below 2, there is no sence to select by app_id
                if(routeTable.getVersion()>1)
                    routes = routeTable.select(columnNames, "type=? AND app_id=?", new String[] { "user", appId });
                else
                    routes = routeTable.select(columnNames, "type=?", new String[] { "user" });
                if (routes.size() > 0 && routes.size() < dayCount)// We already have some routes but we need more. Create them.
                {
                    // Example: 3 existing routes and dayCount 5 give 2 inserts, named "Day 4" and
                    // "Day 5" because the name uses i + size + 1.
                    int numberRoutes = dayCount - routes.size();
                    for (int i = 0; i < numberRoutes; i++) {
                        ContentValues cv = new ContentValues();
                        cv.put("name", "Day " + (i + routes.size() + 1));
                        cv.put("type", "user");
                        if(routeTable.getVersion()>1)
                            cv.put("app_id", appId);
                        routeTable.insert(cv);
                    }
                } else if (routes.size() > 0 && routes.size() > dayCount)// We already have some routes but we need less. Delete them from database
                {
                    // Deletion waits for confirmation, so this branch returns early and leaves
                    // dismissing and closing the database to the alert buttons or its cancellation.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    // Example: 5 existing routes and dayCount 2 give the message "Remove 3 days?".
                    int numberRoutesToOverWrite = routes.size() - dayCount;
                    alertDialog.setMessage("The new number of days is less than the current one. Remove " + numberRoutesToOverWrite + " days?");
                    alertDialog.setPositiveButton(activity.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Recomputed when the user confirms, from the current routes and
                            // dayCount rather than the value shown in the message.
                            int numberRoutesToOverWrite = routes.size() - dayCount;
                            for (int i = 0; i < numberRoutesToOverWrite; i++) {
                                // Looks up the entry stored under key size - 1. The reselect at
                                // the end of each pass refreshes routes, so the next pass looks up
                                // a key taken from the new size.
                                String id = routes.get(routes.size() - 1).get("id");
                                Log.d(logTag, "Route id= " + id);
                                routeTable.delete("id=?", new String[] { id });
                                // A points table is opened and closed on each pass, to delete the
                                // points whose map_id equals the removed route's id.
                                RoutePointsTable pointsTable = new RoutePointsTable(activity);
                                pointsTable.delete("map_id=?", new String[] { id });
                                pointsTable.closeDatabase();
                                // in case database version is below 2, there is no sence to select by app_id
                                if(routeTable.getVersion()>1)
                                    routes = routeTable.select(columnNames, "type=? AND app_id=?", new String[] { "user", appId });
                                else
                                    routes = routeTable.select(columnNames, "type=?", new String[] { "user" });
                            }
                            dialog.dismiss();
                            routeTable.closeDatabase();
                            notifyRoutesChanged();
                        }
                    });

                    alertDialog.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            routeTable.closeDatabase();
                            notifyRoutesChanged();
                        }
                    });
                    // Covers dismissing the alert without a button, so that the picker dialog
                    // still closes and the database is still released.
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            dialog.dismiss();
                            routeTable.closeDatabase();
                            notifyRoutesChanged();
                        }
                    });
                    alertDialog.show();
                    return;
                } else if (routes.size() == 0)
                {
                    // Example: no routes and dayCount 3 insert "Day 1", "Day 2" and "Day 3".
                    for (int i = 0; i < dayCount; i++) {
                        ContentValues cv = new ContentValues();
                        cv.put("name", "Day " + (i + 1));
                        cv.put("type", "user");
                        if(routeTable.getVersion()>1)
                            cv.put("app_id", appId);
                        routeTable.insert(cv);
                    }
                }
                // Also reached when the existing count already equals dayCount, in which case
                // nothing is written and only the closing steps run.
                dialog.dismiss();
                routeTable.closeDatabase();
                notifyRoutesChanged();
            }
        });
        // No table is open at this point, so cancelling only dismisses the dialog.
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Lets the route screen reload its routes after they were changed
     */
    final void notifyRoutesChanged(){
        // Hosts other than RouteActivity get no refresh.
        if(activity instanceof RouteActivity)
            ((RouteActivity)activity).refresh();
    }
}
