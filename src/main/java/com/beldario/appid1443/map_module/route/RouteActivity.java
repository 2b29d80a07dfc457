/*
 * Lists the saved day routes for the current app id and lets the user open one, delete one, create
 * a default set or, when opened to pick a route, attach a marker to it. onResume calls refresh,
 * which reloads routes from RouteTable and then shows either the list or an empty-state panel. The
 * click listeners read the shared routes field by list position, so it must be reloaded after
 * every change. Deletion runs deleteRoute, then renumberDays, then refresh, so the remaining
 * routes are renamed before they are shown.
 */
package com.beldario.appid1443.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;

import java.util.HashMap;
import java.util.Locale;

public class RouteActivity extends SubActivity {

    final String tag = "RouteActivity";

    /**
     * Columns read by loadRoutes; "id" and "name" are the values the click listeners pass on to
     * other screens.
     */
    final String[] columns = new String[]{
            "name",
            "type",
            "id"
    };

    /**
     * Loaded routes keyed by position. It stays null until loadRoutes finds the table, and
     * updateViews treats null as an empty list.
     */
    SparseArray<HashMap<String, String>> routes;

    ListView listView;

    /**
     * Filled from Settings in onCreate; used to filter queries and tag inserts where the table has
     * an app_id column.
     */
    String appId = "";

    /**
     * Asks for confirmation before deleting. OK removes the route and renumbers the rest; Cancel
     * does nothing, so a single long press never deletes.
     */
    final void showDeleteDialog(final String routeId) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(getString(R.string.default_delete) + "?");

        ad.setPositiveButton(getString(R.string.default_ok), new DeleteRouteConfirmListener(this, routeId));

        ad.setNegativeButton(getString(R.string.default_cancel), new DeleteRouteCancelListener(this));
        ad.show();
    }

    /**
     * RoutePointSaveHelper does the copying; this only forwards the marker's server id and the
     * target route id.
     */
    final void addPointToRoute(String markerId, String routeId) {
        new RoutePointSaveHelper(this).copyMarkerToRoute(markerId, routeId);
    }

    /**
     * Renames every route of this app id to "Day 1", "Day 2", ... in the order they were made, closing the
     * gap a deletion leaves: after deleting "Day 2" from Day 1..Day 3, the rows named Day 1 and
     * Day 3 become Day 1 and Day 2.
     */
    final void renumberDays() {
        RouteTable routeTable = new RouteTable(this);
        SparseArray<HashMap<String, String>> routes = routeTable.select(new String[]{"id"},
                "app_id=?",
                new String[]{appId},
                "id ASC");

        for (int i = 0; i < routes.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("name", "Day " + (i + 1));
            // SparseArray.get looks up by key, not by index, so this relies on select keying rows
            // 0..size-1.
            HashMap<String, String> route = routes.get(i);
            routeTable.update(values, "id=?",
                    new String[]{route.get("id")});
        }

        routeTable.closeDatabase();
    }

    /**
     * Points are removed first, by map_id equal to the route id, so no points are left attached to
     * a route row that is gone.
     */
    final void deleteRoute(String routeId) {
        RoutePointsTable pointsTable = new RoutePointsTable(this);
        pointsTable.delete("map_id=?", new String[]{routeId});
        pointsTable.closeDatabase();

        RouteTable routeTable = new RouteTable(this);
        routeTable.delete("id=?", new String[]{routeId});
        routeTable.closeDatabase();
    }

    /**
     * Chooses between three states: a filled list, a download button when a guide is available, or
     * a creation tip otherwise.
     */
    private void updateViews() {

        final Button download = (Button) findViewById(R.id.route_download);
        TextView tipText = (TextView) findViewById(R.id.route_tip_text);
        Button tipCreate = (Button) findViewById(R.id.route_tip_create);
        tipCreate.setBackgroundColor(new ColorsManager(this).getTitleColor());
        final LinearLayout tipLayout = (LinearLayout) findViewById(R.id.route_tip_layout);
        tipCreate.setOnClickListener(new CreateRoutesClickListener(this));


        if (routes != null && routes.size() > 0) {
            tipLayout.setVisibility(View.GONE);
            download.setVisibility(View.GONE);

            RouteListAdapter routeListAdapter = new RouteListAdapter(this, routes);
            listView.setAdapter(routeListAdapter);

        } else {
            // Clears the adapter so rows from an earlier load do not remain after the last route
            // is deleted.
            listView.setAdapter(null);

            if (myPreferencesManager.loadIntPreferences("is_have_guide") == 1) {
                tipLayout.setVisibility(View.GONE);
                download.setBackgroundColor(new ColorsManager(this).getTitleColor());
                download.setVisibility(View.VISIBLE);
                download.setOnClickListener(new DownloadRoutesClickListener(this));
            } else {
                download.setVisibility(View.GONE);
                tipLayout.setVisibility(View.VISIBLE);
                // Only Russian locales get tip text; for other languages the tip is left blank.
                boolean isRus = (Locale.getDefault().getLanguage().equals("ru")) ? true : false;
                if (isRus) {
                    tipText.setText("Здесь Вы можете создавать план осмотра достопримечательностей по дням. Нажмите 'Создать' и введите количество дней поездки, после этого Вы сможете добавлять достопримечательности к каждому дню. Скачайте офлайн карту, чтобы автоматически рассчиталось расстояние Вашего маршрута.");
                } else {
                    tipText.setText("");
                }
            }
        }
    }

    /**
     * A schema version above 1 has an app_id column, so this app's rows and rows stored with app
     * id "0" are both shown; older tables have no such column, so every row is read. If the table
     * does not exist, routes keeps its previous value.
     */
    private void loadRoutes() {
        RouteTable routeTable = new RouteTable(this);
        if (routeTable.isTableExists()) {
            if (routeTable.getVersion() > 1) {
                routes = routeTable.select(columns,
                        "app_id=? OR app_id=?",
                        new String[]{appId, "0"},
                        "name ASC");
            } else {
                routes = routeTable.select(columns);
            }
        }
        routeTable.closeDatabase();
    }

    /**
     * From API 11 the days dialog handles creation. Older devices get five routes, "Day 1" to "Day
     * 5", inserted directly, but only when the query returns no rows, so repeated taps add no
     * duplicates.
     */
    final void createDefaultRoutes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ShowCreateRoutesDialog(this).showDaysDialog();
        } else {
            RouteTable routeTable = new RouteTable(this);
            SparseArray<HashMap<String, String>> routes;
            if (routeTable.getVersion() > 1) {
                routes = routeTable.select(
                        new String[]{"id"}, "app_id=?", new String[]{appId}, "id ASC");
            } else {
                routes = routeTable.select(
                        new String[]{"id"});
            }

            if (routes.size() == 0) {
                for (int i = 0; i < 5; i++) {
                    int day = i + 1;
                    ContentValues values = new ContentValues();
                    values.put("name", "Day " + day);
                    values.put("type", "user");
                    // app_id is written only when the schema version has that column.
                    if (routeTable.getVersion() > 1) {
                        values.put("app_id", appId);
                    }
                    routeTable.insert(values);
                }
            }

            routeTable.closeDatabase();
            refresh();
        }
    }

    /**
     * Order matters: updateViews reads the routes that loadRoutes has just stored.
     */
    public void refresh() {
        loadRoutes();
        updateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "loads", null).build());
        appId = new Settings().getAppId(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated into the drawer at index 0. onCreate does not load routes; the first load
        // happens in onResume.
        View routeView = inflater.inflate(R.layout.route, null, false);
        mDrawer.addView(routeView, 0);

        Intent intent = getIntent();
        // When true, tapping a route attaches the marker with serverId to it and closes this
        // screen instead of opening the route.
        final boolean selectable = intent.getBooleanExtra("is_selectable_action", false);
        final String serverId = intent.getStringExtra("server_id");

        listView = (ListView) findViewById(R.id.route_listview);

        listView.setOnItemClickListener(new RouteItemClickListener(this, selectable, serverId));
        listView.setOnItemLongClickListener(new RouteItemLongClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The download item appears only when a guide is available, which matches the empty-state
        // download button.
        if (myPreferencesManager.loadIntPreferences("is_have_guide") == 1) {
            getMenuInflater().inflate(R.menu.route_main, menu);
        } else {
            getMenuInflater().inflate(R.menu.route_main_no_download, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean subItemSelected = true;
        switch (item.getItemId()) {
            case R.id.route_add:
                break;
            case R.id.route_edit:
                easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "action bar create route press", null).build());
                createDefaultRoutes();
                // After creating the routes, the item is also passed on to the base class.
                subItemSelected = super.onOptionsItemSelected(item);
                break;
            case R.id.route_download:
                easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "action bar download routes press", null).build());
                startActivity(new Intent(RouteActivity.this, DownloadRouteActivity.class));
                break;
            case R.id.route_upload:
                easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "action bar upload routes press", null).build());
                startActivity(new Intent(RouteActivity.this, UploadRouteActivity.class));
                break;
            default:
                subItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return subItemSelected;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void setActionBarTitle() {
        String title = getIntent().getStringExtra("title");
        // When a "title" extra is present this method does nothing; the routes string is used only
        // when no title was passed.
        if (title == null) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.routes));
        }
    }

    /*
     * Handles a tap on a route row, looked up by position in the activity's routes. In pick mode it
     * copies the marker given by serverId into that route, returns result -1 (Activity.RESULT_OK) and
     * closes. Otherwise it opens RouteMapActivity for the route.
     */
    static class RouteItemClickListener implements AdapterView.OnItemClickListener {
        final RouteActivity activity;
        final boolean selectable;
        final String serverId;

        RouteItemClickListener(RouteActivity routeActivity, boolean isSelectable, String pointServerId) {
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

    /*
     * A long press on a route row asks, through showDeleteDialog, whether to delete that route. It
     * returns true even when no entry exists, which consumes the press so no normal click follows.
     */
    static class RouteItemLongClickListener
        implements AdapterView.OnItemLongClickListener
    {

        RouteItemLongClickListener(RouteActivity routeActivity)
        {
            activity = routeActivity;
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

    /*
     * Confirms deletion: it removes the route and its points, renames the remaining routes to
     * consecutive day numbers, then reloads the list, in that order so the new names are shown.
     */
    static class DeleteRouteConfirmListener
        implements android.content.DialogInterface.OnClickListener
    {

        DeleteRouteConfirmListener(RouteActivity routeActivity, String deletedRouteId)
        {
            activity = routeActivity;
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

    /*
     * Cancel action of the delete dialog. It does nothing; the dialog closes by itself and the route
     * is left untouched.
     */
    static class DeleteRouteCancelListener
        implements android.content.DialogInterface.OnClickListener
    {

        DeleteRouteCancelListener(RouteActivity routeActivity)
        {
            activity = routeActivity;
        }

        public void onClick(DialogInterface dialoginterface, int i)
        {
        }

        final RouteActivity activity;
    }

    /*
     * Click handler for the empty-state create button. It starts default route creation, which opens a
     * dialog on API 11 and up.
     */
    static class CreateRoutesClickListener
        implements android.view.View.OnClickListener
    {

        CreateRoutesClickListener(RouteActivity routeActivity)
        {
            activity = routeActivity;
        }

        public void onClick(View view)
        {
            activity.createDefaultRoutes();
        }

        final RouteActivity activity;
    }

    /*
     * Click handler for the empty-state download button, which is shown only when a guide is
     * available. It passes an event to easyTracker and then opens DownloadRouteActivity.
     */
    static class DownloadRoutesClickListener
        implements android.view.View.OnClickListener
    {

        DownloadRoutesClickListener(RouteActivity routeActivity)
        {
            activity = routeActivity;
        }

        public void onClick(View view)
        {
            activity.easyTracker.send(MapBuilder.createEvent("route activity", "routes list", "download routes press", null).build());
            activity.startActivity(new Intent(activity, DownloadRouteActivity.class));
        }

        final RouteActivity activity;
    }
}
