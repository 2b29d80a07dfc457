/*
 * List adapter that shows one row per category, with the row's title, and opens the category when
 * the row is tapped. Rows are looked up in the SparseArray by a key equal to the list position, so
 * its keys are expected to run from 0 to size-1. Each row gets its own pressed, focused and normal
 * background and its own click listener.
 */
package com.beldario.appid1443.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.IntentChooser;

import java.util.HashMap;

public class CategoryListAdapter extends BaseAdapter {
	final String tag = "MarkersAdapter";
	SparseArray<HashMap<String, String>> items;
	Context context;
	StateListDrawable stateDrawable;
	ShapeDrawable normalDrawable, pressedDrawable, focusedDrawable;
	TextView titleView;
	public CategoryListAdapter(Context c, SparseArray<HashMap<String, String>> arr) {
		this.context = c;
		this.items = arr;
	}
	@Override
	public int getCount() {
		// getItem and getItemId return null and 0, so row data reaches the list only through
		// getView.
		return this.items.size(); 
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(tag, "getView");
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi = convertView;
		
		// A recycled view is reused; only a missing one is inflated.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.search_poi_categories_item, null);
		}
		// A new StateListDrawable is built for every row: lavender when pressed or focused, white
		// otherwise. The empty state set is added last, because the first matching entry wins and
		// an empty set matches any state.
		stateDrawable = new StateListDrawable(); 		
		pressedDrawable = new ShapeDrawable(new RectShape());
		pressedDrawable.getPaint().setColor(context.getResources().getColor(R.color.Lavender)); 
		stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);  
		focusedDrawable = new ShapeDrawable(new RectShape());
		focusedDrawable.getPaint().setColor(context.getResources().getColor(R.color.Lavender)); 
		stateDrawable.addState(new int[] { android.R.attr.state_focused }, focusedDrawable);  
		normalDrawable = new ShapeDrawable(new RectShape());
		normalDrawable.getPaint().setColor(Color.WHITE); 
		stateDrawable.addState(new int[] {}, normalDrawable);  
		vi.setBackgroundDrawable(stateDrawable);
		
		titleView = (TextView) vi.findViewById(R.id.search_poi_categories_item_title);
		final HashMap<String, String>item = items.get(position);
		final Object title = item.get("title");
		// A missing title shows as empty text instead of the word null.
		titleView.setText(title != null ? title.toString() : "");
		// A new listener is set each time, so a recycled view acts on the row it now shows.
		vi.setOnClickListener(new CategoryClickListener(this, item, title));
		return vi;
	}

	/**
	 * Click handler for one category row. It logs an analytics event with the row's title, then
	 * creates an IntentChooser with the type map, the row's button_id and its title, or null when
	 * there is no title.
	 */
	static class CategoryClickListener implements View.OnClickListener
	{

		public void onClick(View view)
		{
			com.google.analytics.tracking.android.EasyTracker.getInstance(adapter.context).send(com.google.analytics.tracking.android.MapBuilder.createEvent("search_category", "button_press", (String)map.get("title"), null).build());
			new IntentChooser(adapter.context, "map", (String)map.get("button_id"), title != null ? title.toString() : null);
		}

		CategoryClickListener(CategoryListAdapter adapter, HashMap map, Object title)
		{
			this.adapter = adapter;
			this.map = map;
			this.title = title;
		}

		final CategoryListAdapter adapter;
		final HashMap map;
		final Object title;
	}
}
