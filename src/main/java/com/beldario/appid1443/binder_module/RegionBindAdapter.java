/*
 * Lists remembered region ids by the display names stored under "region_bind_activity_name_" plus
 * the id. RegionBindActivity.selectRegion writes these names when a region is picked from the
 * remote list.
 */
package com.beldario.appid1443.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.ArrayList;

public class RegionBindAdapter extends BaseAdapter {

    MyPreferencesManager preferences;

    Context context;
    ArrayList<String> items;

    /**
     * Holds only the label of the most recently bound row; getView reassigns it on every call.
     */
    TextView nameView;

    RegionBindAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        preferences = new MyPreferencesManager(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }



    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        nameView = (TextView)convertView.findViewById(R.id.standart_listview_item_text);
        // Positions match the list passed in, so RegionBindActivity's click handler reads the id
        // at the same index as the name shown here.
        nameView.setText(preferences.loadStringPreferences("region_bind_activity_name_" + items.get(position)));
        return convertView;
    }
}
