/*
 * List adapter that shows SortableMarker search results as rows with an address and an optional
 * distance, and turns a tapped row into a saved user point returned to SearchActivity. getView
 * fills a new or recycled row, gives it a white background that turns lavender when pressed or
 * focused, and attaches a click listener. The listener inserts the result into the user table
 * under a random server id, zeros the saved last map position and zoom, and finishes
 * SearchActivity with the coordinates and that id as extras.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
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

public class SearchAddressAdapter extends BaseAdapter {
    private Logger logger = Helper.getMyLog(SearchAddressAdapter.class.getName());

    /**
     * These view fields are reassigned on every getView call, so they only point at the row built
     * last. Click handling relies on captured locals instead.
     */
    TextView titleView;
    TextView coordinateView;
    LinearLayout layout;
    SortableMarker[] results;

    Context context;
    MyPreferencesManager preferences;
    ShapeDrawable normalDrawable, pressedDrawable, focusedDrawable;

    StateListDrawable stateDrawable;

    public SearchAddressAdapter(Context context, SortableMarker[] results) {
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

        /**
         * setting pressed color for custom listview
         */
        stateDrawable = new StateListDrawable();

        pressedDrawable = new ShapeDrawable(new RectShape());
        pressedDrawable.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);

        focusedDrawable = new ShapeDrawable(new RectShape());
        focusedDrawable.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        stateDrawable.addState(new int[] { android.R.attr.state_focused }, focusedDrawable);

        // The empty state set matches any state, and a StateListDrawable uses the first entry that
        // matches. The white normal entry therefore has to be added after the pressed and focused
        // ones.
        normalDrawable = new ShapeDrawable(new RectShape());
        normalDrawable.getPaint().setColor(Color.WHITE);
        stateDrawable.addState(new int[0], normalDrawable);
        convertView.setBackgroundDrawable(stateDrawable);
        /**
         * finish setting pressed color
         */


        titleView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        coordinateView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);

        // Final locals captured by the click listener, so each row's listener saves that row's own
        // result.
        final HashMap data = results[position].data;
        final Object address = data.get("address");
        if (address != null) {
            titleView.setText(address.toString());
        }

        // A distance of 0 means "unknown" and is not shown. A reused row has its previous text
        // cleared.
        if (results[position].distance != 0) {
            // For US and GB locales, the distance is taken as kilometres and divided by 1.609344,
            // so 3.218688 shows as 2.00 miles. String.format uses the default locale, so the
            // decimal separator may be a comma.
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
                // A random int id for the new row. The same value is returned as search_server_id,
                // which ties the result to the inserted row.
                int serverId = new Random().nextInt();
                values.put("server_id", serverId);
                values.put("name",  (String)data.get("name"));
                values.put("country", "");
                values.put("city", "");
                // An item with no address is saved with an empty address.
                values.put("address", address != null ? address.toString() : "");
                values.put("icon_url", "");
                values.put("latitude", (String)data.get("latitude"));
                values.put("longitude", (String)data.get("longitude"));
                values.put("more_info_url", "");
                values.put("favorite", 0);
                // Stored as a user point, not a favorite.
                values.put("user_point", 1);
                values.put("description", "");
                db.insert(values);
                db.closeDatabase();

                preferences.saveFloatPreferences("last_latitude",0);
                preferences.saveFloatPreferences("last_longitude", 0);
                preferences.saveIntPreferences("last_zoom",0);

                Intent intent = new Intent();
                // Coordinates go back as the strings held in data, without parsing. The context
                // must be the SearchActivity itself for the cast.
                intent.putExtra("latitude", (String)data.get("latitude"));
                intent.putExtra("longitude", (String)data.get("longitude"));
                intent.putExtra("search_server_id", String.valueOf(serverId));
                SearchActivity activity =(SearchActivity) context;
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();

            }
        });

        return convertView;
    }


}
