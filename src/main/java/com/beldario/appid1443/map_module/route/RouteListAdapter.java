/*
 * List adapter for the route overview. For each route row it queries route_points by the route's
 * id, shows the point count and the summed distance in km, and derives car and foot travel times
 * from that distance. updateTimes writes into the time views that getView has just looked up for
 * the same row, so it must run after those lookups.
 */
package com.beldario.appid1443.map_module.route;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;

import java.text.DecimalFormat;
import java.util.HashMap;

public class RouteListAdapter extends BaseAdapter {
	/**
	 * Контекст + список точек 
	 */
	Context context;
	SparseArray<HashMap<String, String>> items;
	TextView nameView;
	TextView pointsCounter;
	TextView carTimeView;  
	TextView footTimeView; 
	TextView distanceView; 
		
	public RouteListAdapter(Context context, SparseArray<HashMap<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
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
	public View getView( final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (
			      Context.LAYOUT_INFLATER_SERVICE );
		
		View androidView = null;
		
		if ( convertView == null ){
			androidView = inflater.inflate( R.layout.route_item, parent, false );
		} else {
			androidView = convertView;
		}
		
		HashMap<String, String> map = items.get(position);
		
		if (map != null){
			// Тексты
			nameView = (TextView) androidView.findViewById(R.id.route_item_name);
			nameView.setText(map.get("name"));
			carTimeView = (TextView) androidView.findViewById(R.id.route_item_car_time);
			footTimeView = (TextView) androidView.findViewById(R.id.route_item_foot_time);
			
			// Queries the table only if it exists; otherwise the count and distance views keep
			// whatever a recycled row held.
			RoutePointsTable table = new RoutePointsTable(context);
			if (table.isTableExists()){
				SparseArray<HashMap<String, String>> select = table.select(new String[]{"id", "distance"}, "map_id=?", new String[]{map.get("id")});
				table.closeDatabase();
				
				// Счетчик точек
				pointsCounter = (TextView) androidView.findViewById(R.id.route_item_points_counter);
				
				// A null result shows zero points, "0 km" and the "-:--" placeholder times.
				if (select != null){
					pointsCounter = (TextView) androidView.findViewById(R.id.route_item_points_counter);
					pointsCounter.setText(select.size()+"");
					
					// Расстояние
					Double totalDistance = 0.0;
					for (int i=0;i<select.size();i++){
						HashMap<String, String> item = select.get(i);
						try{
							// Distances are summed in metres. A value that can't be parsed is
							// skipped, and later points are still counted.
							totalDistance += Double.parseDouble(item.get("distance"));
						}catch (Exception e){
							continue;
						}
					}
					distanceView = (TextView) androidView.findViewById(R.id.route_item_distance);
					
					String distance = "";
					DecimalFormat formatterDistance = new DecimalFormat( "#.##" );
					// Metres are shown as km. 2500 m gives "2.5" and 12345 m gives "12.35".
					distance = formatterDistance.format(totalDistance/1000);
					// рассчитываем время в пути
					updateTimes(distance);
					
					distanceView.setText(distance + " km");
				} else {
					pointsCounter.setText("0");
					distanceView = (TextView) androidView.findViewById(R.id.route_item_distance);
					distanceView.setText("0 km");
					updateTimes("0");
				}
			} else {
				table.closeDatabase();
			}
		}
		
		return androidView;
	}
	
	private void updateTimes (String distance){
		// рассчитываем время в пути
		double doubleDistance = 0.0;
		try{
			// DecimalFormat may use a comma as the decimal separator, so it is turned into a dot
			// before parsing. A failed parse leaves 0.
			doubleDistance = Double.parseDouble(distance.replace(",", "."));
		} catch (Exception e){}
		
		String carTime = "-:--";
		String footTime = "-:--";
		// Zero distance, including a failed parse, keeps the "-:--" placeholders.
		if (doubleDistance != 0){
			// Minutes at 40 km/h by car and 5 km/h on foot. Example: 10 km gives 15 car minutes
			// ("0:15") and 120 foot minutes ("2:00").
			double carTimeInt = (doubleDistance/40)*60;
			double footTimeInt = (doubleDistance/5)*60;
			
			carTime = String.format("%d:%02d", (int)carTimeInt/60, (int)carTimeInt%60);
			footTime = String.format("%d:%02d", (int)footTimeInt/60, (int)footTimeInt%60);
		}
		if (carTimeView != null){
			carTimeView.setText(carTime);
		}
		if (footTimeView != null){
			footTimeView.setText(footTime);
		}
	}
}
