/*
 * Adapter for search results from the app's own table, where the address is held under
 * "msa_address". It fills each row with that address and a distance in miles or kilometres. On tap
 * it saves the result as a user point with a random server id, zeros the saved last map position
 * and zoom, and finishes SearchActivity with the point. Unlike SearchAddressAdapter, it sets no
 * pressed-state background, returns the coordinates as doubles and adds the address as "name".
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

public class SearchAddressOwnTableAdapter extends BaseAdapter {

    private Logger logger = Helper.getMyLog(SearchAddressOwnTableAdapter.class.getName());
    private final String tag = "SearchAddressOwnTableAdapter";

    /**
     * Reassigned on each getView call, so they refer only to the latest row. The click listener
     * uses captured locals.
     */
    TextView titleView;
    TextView coordinateView;
    LinearLayout layout;
    SortableMarker[] results;
    Context context;
    MyPreferencesManager preferences;

    public SearchAddressOwnTableAdapter(Context context, SortableMarker[] results) {
        this.context = context;
        this.results = results;
        preferences = new MyPreferencesManager(this.context);
    }

    @Override
    public int getCount() {
        return results.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_by_address_adapter, parent,
                    false);
        }

        titleView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        coordinateView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);

        final HashMap data = results[position].data;
        final Object address = data.get("msa_address");
        // Computed once per row, so the stored name, stored address and returned name all use the
        // same text. A missing address gives an empty string.
        final String addressText = address != null ? address.toString() : "";
        if (address != null) {
            titleView.setText(address.toString());
        }

        // A distance of 0 means unknown and clears a reused row's text. US and GB locales show
        // miles, so 8.04672 km reads as 5.00.
        if (results[position].distance != 0) {
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                float dist = (float) (results[position].distance / 1.609344); //miles
                coordinateView.setText(String.format("%.2f", dist) + " " + context.getString(R.string.default_mills));
            } else {
                coordinateView.setText(String.format("%.2f", results[position].distance) + " " + context.getString(R.string.default_kilometers));
            }
        } else {
            coordinateView.setText("");
        }


        layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbManager db = new UserTable(context);
                ContentValues values = new ContentValues();
                // A random int id for the inserted row, returned as search_server_id so the result
                // can be matched to it.
                int serverId = new Random().nextInt();
                values.put("server_id", serverId);
                // A missing "msa_address" is stored and returned as an empty name.
                values.put("name",  addressText);
                values.put("country", "");
                values.put("city", "");
                values.put("address", addressText);
                values.put("icon_url", "");
                values.put("latitude", (String)data.get("latitude"));
                values.put("longitude", (String)data.get("longitude"));
                values.put("more_info_url", "");
                values.put("favorite", 0);
                values.put("user_point", 1);
                values.put("description", "");
                db.insert(values);
                db.closeDatabase();

                preferences.saveFloatPreferences("last_latitude",0);
                preferences.saveFloatPreferences("last_longitude", 0);
                preferences.saveIntPreferences("last_zoom",0);

                Intent intent = new Intent();
                // Latitude and longitude are parsed to doubles here, so the stored values must be
                // numeric strings, or Double.valueOf throws.
                intent.putExtra("latitude", Double.valueOf((String)data.get("latitude")));
                intent.putExtra("longitude", Double.valueOf((String)data.get("longitude")));
                intent.putExtra("name",  addressText);
                intent.putExtra("search_server_id", String.valueOf(serverId));
                // The context must be the SearchActivity itself for this cast to succeed.
                SearchActivity activity = (SearchActivity) context;
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        return convertView;
    }


}
