/*
 * Binds an array of SortableMarker entries to list rows of favorite points, each row showing name,
 * distance, map name, icon, description, favorite star, share action and route link. The
 * constructor resolves one map name from the first marker's map_id and keeps a FavoriteHelper for
 * star state. getView then reads each marker's data map, queries the route tables for that row and
 * wires the click handlers. Taps lead back to the hosting activity: a row tap either returns
 * coordinates as an activity result or opens a contact page, and route actions start RouteActivity
 * or the route chooser. The context must be an Activity, and several paths cast it to specific
 * activity types.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1443.map_module.route.RouteActivity;

import java.util.HashMap;
import java.util.Locale;

public class FavoriteMarkersAdapter extends BaseAdapter{
	
	final String logTag = "MarkersAdapter";
	Context context;
	/**
	 * Rows to show. The array must be non-null by the time getCount runs, since getCount reads its
	 * length directly.
	 */
	SortableMarker[] markers;
	FavoriteHelper favoriteStore;
	/**
	 * Shared by every row's type label, and stays empty when no map row matches.
	 */
	String mapName = "";
	/**
	 * Set only when the context is a BaseMapActivity and null otherwise, so the null checks in the
	 * click handlers skip analytics for other hosts.
	 */
	BaseMapActivity host;
	int titleColor;
	
	public FavoriteMarkersAdapter(Context context, SortableMarker[] markers){		
		this.context = context;		
		if (this.context instanceof BaseMapActivity){
			host = (BaseMapActivity) this.context;
		}
		this.markers = markers;
		ColorsManager colorsManager = new ColorsManager(this.context);
		titleColor = colorsManager.getTitleColor();
		MapList mapTable = new MapList(this.context, new Settings().getDbFileName(this.context));
		String mapId = "";
		// The map id comes from the first marker only, so all rows are labelled with that one
		// map's name.
		if(this.markers != null && this.markers.length > 0){
			mapId = this.markers[0].data.get("map_id");
		}
		// The lookup is skipped when the table is missing or the id is null or empty, which leaves
		// mapName as the empty string.
		if(mapTable.isTableExists() && mapId != null && !mapId.equals("")){			
			SparseArray<HashMap<String, String>> data =  mapTable.select(new String[]{"map_name"}, "map_id=?", new String[]{mapId}, 
					null, null, null, null);
			mapTable.closeDatabase();
			if(data != null && data.size() > 0){
				mapName = data.get(0).get("map_name");
			}
		}
		favoriteStore = new FavoriteHelper(this.context);
	}
	
	/**
	 * Opens RouteActivity in selection mode for this point's server id. The result returns to the
	 * hosting FavoriteMapActivity under request code 5444, and the cast throws ClassCastException
	 * for any other host.
	 */
	private void startRouteSelection(String serverId ){
		
		Intent intent = new Intent(context, RouteActivity.class);
		intent.putExtra("is_selectable_action", true);
		intent.putExtra("server_id", serverId);
		((FavoriteMapActivity) context).startActivityForResult(intent, 5444);
	}
	
	final void openRouteChooser(String routeId, String routeName) {
		IntentChooser intentChooser = new IntentChooser(context, "route", routeId, "");
	}	
	
	/**
	 * List and route-map screens act as pickers: they hand back the point's coordinates and server
	 * id, then finish. Any other host must be a BaseMapActivity, which shows the contact page.
	 * Double.valueOf throws if latitude or longitude is missing or not numeric.
	 */
	private void selectMarker(HashMap<String, String> row){
		final Activity activity = (Activity) this.context;
		if(activity instanceof FavoriteListActivity || activity instanceof FavoriteRouteMapActivity ){
			Intent intent = new Intent();
			intent.putExtra("latitude", Double.valueOf(row.get("latitude")));
			intent.putExtra("longitude", Double.valueOf(row.get("longitude")));
			intent.putExtra("search_server_id", row.get("server_id"));
			activity.setResult(activity.RESULT_OK, intent);
			activity.finish();
		}else{
			((BaseMapActivity) context).openContactPage(row);			
		}
		
	}
	
	/**
	 * Swapping the array and notifying makes the ListView call getCount and getView again with the
	 * new data.
	 */
	public void setItems(SortableMarker[] markers){
		this.markers = markers;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.markers.length;
	}
	
	@Override
	public Object getItem(int i) {
		return null;
	}
	
	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	@Override
	public View getView(int i, View row, ViewGroup parent) {
		// A new holder is filled on every call, whether the row is freshly inflated or recycled,
		// so every widget below is rebound each time.
		FavoriteMarkerViewHolder holder = new FavoriteMarkerViewHolder();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(row == null)
			row = inflater.inflate(R.layout.favorite_markers_adapter, parent, false);
		holder.titleView = (TextView)row.findViewById(R.id.favorite_markers_adapter_title);
		holder.citeView = (TextView)row.findViewById(R.id.favorite_markers_adapter_cite);
		holder.typeView = (TextView)row.findViewById(R.id.favorite_markers_adapter_type);
		holder.iconView = (ImageView)row.findViewById(R.id.favorite_markers_adapter_icon);
		holder.favoriteView = (ImageView)row.findViewById(R.id.favorite_markers_adapter_favorite_button);
		holder.editView = (ImageView)row.findViewById(R.id.favorite_markers_adapter_edit);
		holder.descriptionView = (TextView)row.findViewById(R.id.favorite_markers_adapter_description);
		holder.descriptionLayout = (LinearLayout)row.findViewById(R.id.favorite_markers_adapter_description_layout);
		holder.openView = (TextView)row.findViewById(R.id.favorite_markers_adapter_open);
		holder.shareView = (ImageView)row.findViewById(R.id.favorite_markers_adapter_share);
		
		final HashMap<String, String> data = this.markers[i].data;
		
		holder.shareView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// Builds plain text such as "Cafe (40.1, -3.2)" from the name and coordinates
					// and sends it with ACTION_SEND to an app that accepts text/plain.
					sendIntent.putExtra(Intent.EXTRA_TEXT, data.get("name") + " (" + data.get("latitude") + ", " + data.get("longitude") + ")");
					sendIntent.setType("text/plain");
					context.startActivity(sendIntent);			
				}
			});
		
		final String description = data.get("description");
		// A row without a description hides the whole layout, so a recycled row does not keep
		// showing an earlier description.
		if(description != null && !description.equals("")){
			holder.descriptionLayout.setVisibility(View.VISIBLE);
			holder.descriptionView.setText(description);
			holder.descriptionLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AddUserPointActivity.class);
					intent.putExtra("id", data.get("id"));
					context.startActivity(intent);					
				}
			});
		}else{
			holder.descriptionLayout.setVisibility(View.GONE);
		}
		
		holder.editView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (host != null) host.easyTracker.send(MapBuilder.createEvent("favorite map list", "edit button press", "", null).build());
				Intent intent = new Intent(context, AddUserPointActivity.class);
				intent.putExtra("id", data.get("id"));
				context.startActivity(intent);
			}
		});
		/*
		 * Route selection block
		 */
		RoutePointsTable routesTable = new RoutePointsTable(context);
		routesTable.createTableIfNotExists();
		if(routesTable.isTableExists()){			
			// Finds the route (its id is stored in map_id) that holds this point's server id.
			// These queries run on every bind, so scrolling hits the database once per row shown.
			SparseArray<HashMap<String, String>> routePoints = routesTable.select(new String[]{"map_id"}, "server_id=?", new String[]{data.get("server_id")});
			routesTable.closeDatabase();
			// There are three outcomes. A point on a route shows the route name and opens the
			// chooser. A point whose route row is missing is cleared. A point with no route shows
			// the no-route label and starts route selection.
			if(routePoints.size() > 0){
				final HashMap<String, String> point = routePoints.get(0);
				RouteTable routes = new RouteTable(context);
				final SparseArray<HashMap<String, String>> routeData =  routes.select(new String[] {"name"}, "id=?", new String[]{point.get("map_id")});
				routes.closeDatabase();
				// When the point exists but its route row does not, openView is cleared.
				if(routeData.size() > 0){
					holder.openView.setText( routeData.get(0).get("name").toUpperCase());
					holder.openView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (host != null) host.easyTracker.send(MapBuilder.createEvent("favorite map list", "open route", "loads", null).build());
							openRouteChooser(point.get("map_id"), routeData.get(0).get("name"));
						}
					});
				}else{
					holder.openView.setText("");
					holder.openView.setOnClickListener(null);
				}
			}else{
				 holder.openView.setText(context.getString(R.string.no_route).toUpperCase());
				 holder.openView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (host != null) host.easyTracker.send(MapBuilder.createEvent("favorite map list", "add point to route", "loads", null).build());
						startRouteSelection(data.get("server_id"));
					}
				});
			}
		}

		// End route selection block
		
		if(favoriteStore.getFavoriteState(data.get("server_id")) == 0){
			holder.favoriteView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_star_grey600_24dp));
		}else{
			holder.favoriteView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
		}
		
		// Click handling for the star is delegated to FavoriteHelper, which gets this row's data.
		favoriteStore.setListFavoriteClick(holder.favoriteView, data, null, null, false);
		
		
		Object title = data.get("name");
		if(title != null){
			holder.titleView.setText(title.toString());
		}
		// Zero distance is treated as unknown, so citeView is left empty.
		holder.citeView.setText("");
		if(this.markers[i].distance != 0){
			//use Locale to identify country
			if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")){
				// Distances are treated as kilometres and divided by 1.609344 for US and GB
				// locales, so 5.0 shows as 3.11. String.format uses the default locale, so the
				// decimal separator follows it.
				float distance = (float) (markers[i].distance / 1.609344);
				holder.citeView.setText(String.format("%.2f",distance) + " " + this.context.getString(R.string.default_mills));
			}else{				
				// Other countries see the stored value as it is, so 5 shows as "5.00" followed by
				// the kilometres label.
				holder.citeView.setText(String.format("%.2f",this.markers[i].distance) + " " + this.context.getString(R.string.default_kilometers));
			}
			holder.citeView.setTextColor(titleColor);
		}			
		String author = (String)data.get("author");	
		String iconUrl = data.get("icon_url");
		// Picasso loads the icon asynchronously and shows the placeholder until the image arrives.
		// Without a URL, the icon view is hidden.
		if(iconUrl != null && !iconUrl.equals("")){
			holder.iconView.setVisibility(View.VISIBLE);			
			com.squareup.picasso.Picasso.with(context)
				.load(iconUrl)
				.placeholder(R.drawable.ic_noimage_small)
				.into(holder.iconView);
		}else{
			holder.iconView.setVisibility(View.GONE);
		}					
		if(mapName != null && !mapName.equals("")){
			holder.typeView.setText(mapName);
		}else{
			holder.typeView.setText("");
		}				
		if(author != null && author.equals("Yelp")){
			
		}else if(author != null && author.equals("Foursquare")){
			
		}else{
			
		}				
		holder.recommendedView = (ImageView)row.findViewById(R.id.favorite_markers_adapter_recommended);
		String recommended = (String)data.get("recommended");
		// Only the value 1 shows the badge. A string that is not an integer makes Integer.valueOf
		// throw NumberFormatException.
		if (recommended != null && Integer.valueOf(recommended) == 1) {
			holder.recommendedView.setVisibility(View.VISIBLE);
		}else{
			holder.recommendedView.setVisibility(View.GONE);
		}
		final Activity activity = (Activity) this.context;
		// A tap on the rest of the row goes to selectMarker, which either returns the point to the
		// caller or opens its contact page.
		row.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMarker(data);
			}
		});
		return row;
	}
}
