/*
 * List adapter for the points of one route day. It draws each point with arrows for moving it up
 * or down, a click that opens the contact, a long press that deletes it, and the distance to the
 * next point. The ids array mirrors the display order. The move and delete helpers change ids,
 * then call saveOrder, which writes each index back as my_order and reloads items from
 * RouteMapActivity. getView matches rows by the my_order value, and highlightOrder makes a
 * just-moved row flash.
 */
package com.beldario.appid1443.map_module.route;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Класс создает View-шки для адаптера дня
 */
public class RouteDayAdapter extends BaseAdapter {
	final String logTag = "RouteItemsAdapter";
	
	/**
	 * Контекст + список точек	 
	 */
	Context context;
	/**
	 * Row maps keyed by display index, each holding string values such as id, my_order, name,
	 * icon_url and distance.
	 */
	SparseArray<HashMap<String, String>> items;
	
	ImageView iconView;
	
	TextView orderView;
	/**
	 * -1 means no highlight. Otherwise it holds the my_order of the row to tint once, and getView
	 * resets it after use.
	 */
	int highlightOrder = -1;
	TextView nameView;
	ImageView upArrow;
	ImageView downArrow;
	LinearLayout fromToLayout;
	TextView fromView;
	TextView toView;
	TextView distanceView; 
	
	// Массив с id, для перемещений
	String[] ids;
	
	/**
	 * Конструктор адаптера 
	 */
	RouteDayAdapter(Context context, SparseArray<HashMap<String, String>> items){
		this.context = context;
		this.items = items;
		// ids must be filled before any row listener fires, because the move and delete handlers
		// index into it.
		loadIds();
	}
	
	/**
	 * Удаление элемента из БД
	 */
	final void deleteById(String id){
		// Removes the route_points row whose id column matches, opening and closing the table for
		// this one call.
		RoutePointsTable table = new RoutePointsTable(context);
		table.delete("id=?", new String[]{
			id
		}); 
		table.closeDatabase();
	}
	
	/**
	 * Изменение порядка
	 */
	final void saveOrder(){
		// Each id's array index becomes its my_order. Example: ids {"9","4"} stores my_order 0 for
		// 9 and 1 for 4.
		RoutePointsTable table = new RoutePointsTable(context);
		// записываем порядок по позиции в массиве
		for (int i=0;i<ids.length;i++){ 
			ContentValues values = new ContentValues();
			values.put("my_order", i);
			Log.d(logTag, "new stack= " + ids[i]);
			table.update(values, "id=?", new String[]{ids[i]});
		}
		table.closeDatabase();
		
		// Reloading refreshes items, and so the order values getView reads, and notifies the list
		// to redraw.
		reloadItems();
	}
	
	/**
	 * Метод загрузки списка айдишников
	 */
	final void loadIds(){
		// Заносим id из списка в массив, чтобы брать оттуда нужные элементы
		ids = new String[items.size()];
		// Reads items by keys 0 to size-1, so ids[j] matches row j only while the keys are dense
		// from zero.
		for (int j=0;j<items.size();j++){
			HashMap<String, String> item = items.get(j);
			
			Log.d(logTag, "stack= " + item.get("id"));
			Log.d(logTag, "my_order= " + item.get("my_order"));
			ids[j] = item.get("id");
		}
	}

	/**
	 * Метод повторной перезагрузки List'a, только для этого адаптера
	 */
	public void reloadItems(){
		// The context must be a RouteMapActivity here; any other context fails the cast.
		this.items = ((RouteMapActivity) context).loadPoints();
		notifyDataSetChanged();
	};
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Rows are looked up directly in items, so this returns no item and getItemId always
		// returns 0.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	/**
	 * Builds or reuses a row and rebinds every view and listener from the row map at this
	 * position.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE );
		
		View androidView = null;
		
		// A recycled convertView is reused, so every visibility and background below is set on
		// both branches.
		if ( convertView == null ){
			androidView = inflater.inflate( R.layout.route_day_item, parent, false );
		} else {
			androidView = convertView;
		}
		
		HashMap<String, String> map = items.get(position);
		
		if (map != null){
			// my_order must be present and numeric; a missing value throws here.
			int order = Integer.parseInt(map.get("my_order"));
			
			// SECTION: Диапазон
			fromToLayout = (LinearLayout) androidView.findViewById(R.id.route_day_from_to);
			// SECTION: "Иконка"
			// весь блок
			iconView = (ImageView) androidView.findViewById(R.id.route_day_icon);
			String iconUrl = map.get("icon_url");
			// Rows with no icon URL hide the icon, so a recycled row never shows another row's
			// image.
			if (iconUrl != null && !iconUrl.equals("")){
				iconView.setVisibility(View.VISIBLE);
				Picasso.with(context).load(iconUrl).placeholder( R.drawable.ic_noimage_small ).into( iconView );
			} else {
				iconView.setVisibility(View.GONE);
			}
			
			// SECTION: "Основной блок"
			// весь блок
			LinearLayout orderMainLayout = (LinearLayout) androidView.findViewById(R.id.route_day_order_main);
			// если это новый, или перемещенный элемент
			if(highlightOrder != -1 && highlightOrder == order){
				orderMainLayout.setBackgroundColor(context.getResources().getColor(R.color.Lavender));
				// и убираем
				Handler handler = new Handler();
				handler.postDelayed(new HighlightResetTask(this, orderMainLayout), 1000);
				highlightOrder = -1;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					orderMainLayout.setBackground(context.getResources().getDrawable(R.drawable.background_block_clickable));
				} else {
					orderMainLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_block_clickable));
				}
			}
				
			// поднятие наверх
			upArrow = (ImageView) androidView.findViewById(R.id.route_day_order_up);
			// The first row has no up arrow. INVISIBLE rather than GONE keeps its space, so
			// columns line up.
			if(position == 0){
				upArrow.setVisibility(View.INVISIBLE);
			} else {
				upArrow.setVisibility(View.VISIBLE);
			}
			// The listeners get order, not position. The handlers then use that my_order value as
			// an index into ids.
			upArrow.setOnClickListener(new MoveUpClickListener(this, orderMainLayout, order));
			// спуск вниз
			downArrow = (ImageView) androidView.findViewById(R.id.route_day_order_down);
			// The last row gets no down arrow.
			if(position+1 == items.size()){
				downArrow.setVisibility(View.INVISIBLE);
			} else {
				downArrow.setVisibility(View.VISIBLE);
			}
			downArrow.setOnClickListener(new MoveDownClickListener(this, orderMainLayout, order));
			
			// переход на контакт
			orderMainLayout.setOnClickListener(new RouteContactClickListener(this, map));
			
			// удаление с маршрута
			orderMainLayout.setOnLongClickListener(new DeleteLongClickListener(this, order));
			
			// Тексты
			orderView = (TextView) androidView.findViewById(R.id.route_day_order);
			// my_order starts at 0, so the label is one higher. Order 0 shows "1", and the
			// distance block reads 1 to 2.
			orderView.setText((order+1)+"");
			nameView = (TextView) androidView.findViewById(R.id.route_day_name);
			nameView.setText(map.get("name"));
			
			// SECTION: "Блок с дистанцией"
			fromView = (TextView) androidView.findViewById(R.id.route_day_from);
			fromView.setText((order+1)+"");
			toView = (TextView) androidView.findViewById(R.id.route_day_to);
			toView.setText((order+2)+"");
			distanceView = (TextView) androidView.findViewById(R.id.route_day_distance);
			
			String distance = "";
			double totalDistance = 0;
			// A missing or unparseable distance leaves 0, which shows as "0 m.".
			try{
				totalDistance = Double.parseDouble(map.get("distance"));
			}catch (Exception e){}
			
			// "#.##" keeps at most two decimals. 1234.567 shows as "1234.57", with the locale's
			// decimal separator.
			DecimalFormat formatterDistance = new DecimalFormat( "#.##" );
			distance = formatterDistance.format(totalDistance);
			// Only points before the last have a next point, so the last row hides the distance
			// block.
			if (order+1 < items.size()){
				fromToLayout.setVisibility(View.VISIBLE);
				distanceView.setText(distance + " m."); // TODO: локализация?
			} else {
				fromToLayout.setVisibility(View.GONE);
				distanceView.setText("");
			}
		}
		
		return androidView;
	}
}
