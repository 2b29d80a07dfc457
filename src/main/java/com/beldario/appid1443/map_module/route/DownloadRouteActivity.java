/*
 * Lists routes available for download. onCreate inflates the list into the drawer layout, onResume
 * fetches the list again each time through MyTaskGet, and showRouteList binds the received data to
 * a DownloadRouteAdapter.
 */
package com.beldario.appid1443.map_module.route;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.SubActivity;

import java.util.Locale;

public class DownloadRouteActivity extends SubActivity {
    ListView routeListView;
    ProgressBar progressBar;
    final String logTag = "DownloadRouteActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        easyTracker.send(MapBuilder.createEvent("route activity", "download", "download list", null).build());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.route_download, null, false);
        // Index 0 puts the content first among the drawer's children, ahead of the drawer panel.
        mDrawer.addView(contentView, 0);
        routeListView = (ListView) findViewById(R.id.route_download_list);

        // Only Russian locales get the explanatory header. It is added before any adapter is set,
        // which older ListView versions require.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            TextView textView = new TextView(this);
            // 16 dp converted to pixels and used on all four sides.
            int padding = (int) new Helper(this).dipToPixel(16);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(getResources().getColor(R.color.Black));
            textView.setText("Здесь представлен список Путеводителей доступных для скачивания. После загрузки, Вы сможете отредактировать маршрут, добавив новые дни или точки.");
            routeListView.addHeaderView(textView);
        }

        progressBar = (ProgressBar) findViewById(R.id.route_download_progressBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchRouteList();
    }

    private void fetchRouteList() {
        String API_URL = "http://routes.example/gid/api/getList";
        String language = Locale.getDefault().getLanguage();

        // For language en, the request ends in getList/lang/en/appId/1443.
        String strUrl = API_URL + "/lang/" + language + "/appId/1443";
        final MyTaskGet task = new MyTaskGet(DownloadRouteActivity.this, logTag, progressBar);
        task.execute(new String[]{strUrl});
    }

    private void showEmptyState() {
    }

    /**
     * Public so it can receive the fetched result. Non-null data is cast to org.json.simple.JSONArray and
     * replaces the list adapter; null goes to showEmptyState.
     */
    public void showRouteList(Object data) {

        if (data != null) {
            org.json.simple.JSONArray response = (org.json.simple.JSONArray) data;
            DownloadRouteAdapter adapter = new DownloadRouteAdapter(DownloadRouteActivity.this, response, easyTracker);
            routeListView.setAdapter(adapter);
        } else {
            showEmptyState();
        }
    }

    @Override
    public void setActionBarTitle() {
    }
}
