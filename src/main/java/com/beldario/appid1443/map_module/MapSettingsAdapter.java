/*
 * Shows the map settings list, where only the first row is active: it shows the current map type
 * as raster or vector and opens a single-choice dialog to change it. The user's choice is kept in
 * the map_setting_type_user preference as 1 for raster or 2 for vector, and any other value falls
 * back to map_setting_type_server, where 0 means raster. Picking in the dialog saves the value and
 * calls notifyDataSetChanged, so getView runs again and the subtitle shows the new choice.
 */
package com.beldario.appid1443.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;

public class MapSettingsAdapter extends BaseAdapter {

    Context context;
    String[] items;
    /**
     * Reads and writes the integer map type preferences used by getView and the dialog.
     */
    MyPreferencesManager preferences;

    public MapSettingsAdapter(Context c, String[] arr) {
        this.context = c;
        this.items = arr;

        preferences = new MyPreferencesManager(this.context);

    }

    @Override
    public int getCount() {
        return items.length;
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
    public View getView(int position, View v, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView1 = v;

        if (rowView1 == null) {
            rowView1 = inflater.inflate(R.layout.map_settings_item, null);
        }

        TextView title = (TextView) rowView1.findViewById(R.id.map_settings_item_title);
        TextView subTitle = (TextView) rowView1.findViewById(R.id.map_settings_item_subtitle);

        // Rows other than position 0 get no title, subtitle or click handler here.
        if (position == 0) {

            // Captured when the row is bound so the dialog can preselect it; each
            // notifyDataSetChanged rebinds the row and captures the saved value again.
            final int typeUser = preferences.loadIntPreferences("map_setting_type_user");

            if (typeUser == 1) {
                subTitle.setText(context.getString(R.string.map_settings_type_raster));
            } else if (typeUser == 2) {
                subTitle.setText(context.getString(R.string.map_settings_type_vector));
            } else {

                // Reached when the user has made no choice yet (for example a stored 0), so the
                // server-given type decides the label.
                if (preferences.loadIntPreferences("map_setting_type_server") == 0) {
                    //raster
                    subTitle.setText(context.getString(R.string.map_settings_type_raster));
                } else {
                    //vector
                    subTitle.setText(context.getString(R.string.map_settings_type_vector));
                }
            }

            title.setText(items[position]);

            rowView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // alert dialog;
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);                    
                    alert.setTitle(items[0]);

                    String[] arr = {context.getString(R.string.map_settings_type_raster), context.getString(R.string.map_settings_type_vector)};

                    // Maps the stored 1 or 2 to item index 0 or 1; with no user choice, e.g. 0,
                    // the index is -1 and no item starts checked.
                    alert.setSingleChoiceItems(arr, typeUser - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            Log.d("", "i= " + arg1);
                            // Picking an item saves at once and redraws the list, without waiting
                            // for OK.
                            if (arg1 == 0) {
                                preferences.saveIntPreferences("map_setting_type_user", 1);
                            } else if (arg1 == 1) {
                                preferences.saveIntPreferences("map_setting_type_user", 2);
                            }
                            notifyDataSetChanged();
                        }
                    });

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            notifyDataSetChanged();

                        }

                    });

                    alert.show();
                }
            });

        }

        return rowView1;
    }
}
