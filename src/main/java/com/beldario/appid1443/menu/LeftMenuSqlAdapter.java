/*
 * Turns left menu rows into list items: each row's item_name becomes the title, and its item_type
 * selects the icon. getView recycles convertView when the list passes one in and inflates
 * left_menu_item only otherwise.
 */
package com.beldario.appid1443.menu;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.R;

import java.util.HashMap;

/**
 * This class inflates layout for left menu button and sets values
 */
public class LeftMenuSqlAdapter extends BaseAdapter {
	final String tag = "LeftMenuSqlAdapter";
	Context context;
	/**
	 * Looked up by list position, so rows are expected under keys 0 to size - 1.
	 */
	SparseArray<HashMap<String, String>> items;
	ImageView iconView;
	TextView titleView;
	
	public LeftMenuSqlAdapter(Context context, SparseArray<HashMap<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Any type not listed falls through to the info icon. type must not be null because equals is
	 * called on it.
	 */
	private int iconForType(String type) {
		return  type.equals("main") ? R.drawable.ic_home_grey600_24dp:
		type.equals("favorites")? R.drawable.ic_favorite_grey600_24dp:
		type.equals("invitation")?R.drawable.ic_event_grey600_24dp:
		type.equals("route")?R.drawable.ic_explore_grey600_24dp:
		type.equals("link_to_single_guide")?R.drawable.ic_file_download_black_24dp:
		type.equals("apps_relations")?R.drawable.ic_map_grey600_24dp:
		type.equals("add_company")?R.drawable.ic_add_grey600_24dp:
		type.equals("contact_us")?R.drawable.ic_mail_grey600_24dp:
		type.equals("settings")?R.drawable.ic_settings_grey600_24dp:
		type.equals("premium_access")?R.drawable.ic_cake_grey600_24dp:
		type.equals("picture")?R.drawable.ic_directions_subway_grey600_24dp:R.drawable.ic_info_grey600_24dp;
	}

	@Override
	public int getCount() {
		// The list length is the number of stored rows.
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// When convertView is not null, we can reuse it directly, there is no
		// need to re-inflate it.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null)
			convertView = inflater.inflate(R.layout.left_menu_item, parent, false);
		
		// get(pos) reads by key, not by index, so this finds the row only when keys match
		// positions.
		HashMap<String, String> rowData = items.get(pos);
		String type=rowData.get("item_type");
		
		titleView = (TextView) convertView.findViewById(R.id.left_menu_item_title);
		Object titleObj = rowData.get("item_name");
		// When item_name is missing, the title keeps whatever text the view already had, which on
		// a recycled view is the previous row's title.
		if (titleObj != null)
			titleView.setText(titleObj.toString());
		iconView = (ImageView) convertView.findViewById(R.id.left_menu_item_icon);
		int icon=iconForType(type);
		if(icon==0)
			iconView.setVisibility(View.GONE);
		else{
			iconView.setImageResource(icon);
			iconView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
