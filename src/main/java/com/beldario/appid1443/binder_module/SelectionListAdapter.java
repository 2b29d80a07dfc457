/*
 * Lists the "name" of each JSONObject in a JSONArray and marks the row at selectedIndex by showing
 * its icon. The row count is the array size, and getView fetches the object at each position
 * itself.
 */
package com.beldario.appid1443.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SelectionListAdapter extends BaseAdapter{
	
	Context 		context;	
	JSONArray  items;         
	/**
	 * Reassigned on every getView call, so these fields hold the views of whichever row was bound
	 * last.
	 */
	TextView 		titleView;
	ImageView        iconView;
	/**
	 * Fixed at construction; a value outside 0 to size-1, such as -1, leaves every icon hidden.
	 */
	int				selectedIndex;

	public SelectionListAdapter(Context context, JSONArray items,int selectedIndex	) {
		this.context = context;
		this.items = items;
		this.selectedIndex = selectedIndex;

	}

	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {
		
			LayoutInflater inflater = LayoutInflater.from(context);
			View vi = convertView;
			if (vi == null) {
				vi = inflater.inflate(R.layout.standart_listview_item, parent, false);
			}
	

		titleView = (TextView)vi.findViewById(R.id.standart_listview_item_text);
		
		iconView = (ImageView)vi.findViewById(R.id.standart_listview_item_icon);
		
				
		if(position == selectedIndex){
			iconView.setVisibility(vi.VISIBLE);
		} 
		else{
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up the same on
			// selected and unselected rows.
			iconView.setVisibility(vi.INVISIBLE);
		}
		
		JSONObject item = (JSONObject) items.get(position);
		
		if (item != null) {
			Object title = item.get("name");
			if (title != null) {
				titleView.setText(title.toString());
			}
			
		}
		
		return vi;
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

}
