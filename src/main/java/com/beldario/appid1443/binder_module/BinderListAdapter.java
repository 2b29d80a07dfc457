/*
 * Turns a JSON array of apps into list rows. Each row shows the item's "name" and one of two
 * icons, depending on whether the app in "package" is installed. Tapping a row hands the item to
 * Helper.openActivityForm. The owning Activity sets context and items directly before attaching
 * the adapter.
 */
package com.beldario.appid1443.binder_module;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.Helper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BinderListAdapter extends BaseAdapter {
    Context context;
    JSONArray items = null;
    

    /**
     * items must be assigned before the list asks for a count, since it starts as null.
     */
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
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        // Recycled rows are reused, so the text, icon and click listener are all reset below for
        // the current position.
        if (convertView == null) {          
            convertView = inflater.inflate(R.layout.binder_listview_item, null);
        }

        final JSONObject item = (JSONObject) items.get(position);
        Log.d("BinderListAdapter", "item= " + item);
        TextView text = (TextView) convertView.findViewById(R.id.binder_listview_item_text);
        text.setText(item.get("name").toString());

        ImageView icIcon = (ImageView) convertView.findViewById(R.id.binder_listview_item_icon);
        // The icon reflects whether the app is installed at the moment the row is drawn, so it
        // changes after an install only when the row is rebound.
        if (Helper.isPackageInstalled(item.get("package").toString(), context)) {
            icIcon.setImageResource(R.drawable.abc_cab_background_top_material);
        } else {
            icIcon.setImageResource(R.drawable.abc_cab_background_internal_bg);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper helper = new Helper(context);
                helper.openActivityForm(item, context);
                
            }
        });      
        return convertView;
    }
}
