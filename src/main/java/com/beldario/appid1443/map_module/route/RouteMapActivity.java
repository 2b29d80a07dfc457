/*
 * Shows the points of one route, selected by mapId, on a map and in a list whose header gives the
 * total distance and the car and walking times. Points come from RoutePointsTable ordered by
 * my_order, and the list and header are built in onLocationResult once points exist. New points
 * are picked through a source dialog that launches a favorites or attractions picker with request
 * code 464. onActivityResult copies the chosen marker or user point into RoutePointsTable with the
 * next free order. After each change toggleSortType starts CalcRouteService, whose completion
 * broadcast reloads the list, the header and the route drawing of both map fragments.
 */
package com.beldario.appid1443.map_module.route;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.database.VersionTable;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.TipRightCornerActivity;
import com.beldario.appid1443.map_module.BaseMapActivity;
import com.beldario.appid1443.map_module.CircleSmallView;
import com.beldario.appid1443.map_module.CircleView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class RouteMapActivity extends BaseMapActivity  {

	/**
	 * Stays null until onLocationResult finds at least one point; every caller checks it before
	 * reloadItems, and onActivityResult uses its absence to build the list the first time.
	 */
	RouteDayAdapter adapter;
	ProgressDialog progressDialog;
	/**
	 * These views live inside the inflated list header and are null until it is inflated, so
	 * getOfflineMapUrl checks each one before writing to it.
	 */
	TextView headerDistance, headerCarTime, headerFootTime;
	/**
	 * Handles both the order-complete and the order-error broadcasts, unregistering itself and
	 * dismissing progressDialog in either case.
	 */
	BroadcastReceiver calcOrderReceiver;
	/**
	 * toggleSortType registers this receiver for each calculation, and it unregisters itself after
	 * the completion broadcast, so each registration is paired with one unregister.
	 */
	BroadcastReceiver calcDistanceReceiver;
	
	final String logTag4 = "RouteMapActivity";
	public final String defaultTitle = "Route";
	
	/**
	 * Kept so the single-choice click handler can close the source dialog before acting on the
	 * choice.
	 */
	android.app.AlertDialog sourceDialog = null;
  
	/**
	 * Sets the inherited mapType before the base class's onCreate runs.
	 */
	public RouteMapActivity() {
		this.mapType = "Route";
	}
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTipIfNeeded();
    
		// Определяем обработчик события
		calcOrderReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        // проверяем наш ли это intent
	        if (action.equals("com.beldario.CALC_MARKERS_ORDER_COMPLETE")) {
				    Log.d(logTag4, "Закончили расчет порядка обхода точек");
				    // The list refresh and the follow-up distance calculation need a built
				    // adapter; without one the receiver only cleans up.
				    if (adapter != null) {
					      adapter.reloadItems();
					      toggleSortType();
				    }
				    if (calcOrderReceiver != null) unregisterReceiver(calcOrderReceiver);
				    progressDialog.dismiss();	
	        }
	        // The error branch skips any reload and only unregisters and dismisses the progress
	        // dialog.
	        if (action.equals("com.beldario.CALC_MARKERS_ORDER_ERROR")) {
				    if (calcOrderReceiver != null) unregisterReceiver(calcOrderReceiver);
				    progressDialog.dismiss();
			}
		}};
		
		calcDistanceReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context arg0, Intent intent) {
				// проверяем наш ли это intent
				if (intent.getAction().equals("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE")) {
					Log.d(logTag4, "Закончили расчет расстояния между точками");
	        		// The adapter reload and header refresh need the list to exist. The route is
	        		// redrawn in whichever map fragment is present.
	        		if (adapter != null) {
	        			adapter.reloadItems();
					    getOfflineMapUrl();
					}
	        		if (offlineMapFragment != null) offlineMapFragment.redrawRoute();
	        		if (onlineMapFragment != null) onlineMapFragment.redrawRoute();
	        		// Unregistering here matters because toggleSortType registers this receiver
	        		// again on every run.
	        		if (calcDistanceReceiver != null) unregisterReceiver(calcDistanceReceiver);
				}
			
				
			}
		};
	    
	    // The summed route length comes back as text in km. It is "0" when the table is missing,
	    // the route has no rows, all distances are zero or the first distance cannot be parsed,
	    // and that is taken as a route whose distances still need calculating.
	    String allDistance = isOfflineMapMissing();
	    Log.d(logTag4, "allDistance= " + allDistance);
	    if (allDistance.equals("0")) {
	    	Log.d(logTag4, "Начали расчет расстояния");
	    	toggleSortType();
	    } 
	    
	}

	/**
	 * Returns true when UserTable holds at least one row with favorite=1; only ids are selected
	 * because only the row count matters.
	 */
	private boolean setupBannerAd(){
	    boolean needShowBanner = false;
    	UserTable userTable = new UserTable (this);
    	SparseArray<HashMap <String, String>> allUserPoints = userTable.select(new String[] {"id"}, "favorite=?", new String[] {"1"});
    	userTable.closeDatabase();
    	if (allUserPoints.size() > 0) {  
    		needShowBanner = true;
    	}
	    return needShowBanner;
	}
	
	/**
	 * With no favorites, a dialog explains this, and its second button opens the first map with
	 * type_id 4. Otherwise FavoriteRouteMapActivity opens with request code 464, the same code
	 * onActivityResult handles for the attractions picker.
	 */
	final void shouldShowBuyDialog(){
		//Check if there is any points in favorites
	    if (!setupBannerAd()){
		      easyTracker.send(MapBuilder.createEvent("route activity", "add", "add from favorites, action bar press, no points in favorites", null)
		          .build());
		      AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		      builder1.setMessage(getString(R.string.add_at_least_one_point_to_favorites));
		      builder1.setPositiveButton(
		          getString(R.string.default_ok),
		          new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
		                  easyTracker.send(MapBuilder.createEvent("route activity", "add", "add from favorites, action bar press, no points in favorites, ok pressed", null)
		                      .build());
		              }
		          });
		      builder1.setNegativeButton(getString(R.string.go_to_attractions),
		          new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
		            	  	MapList mapList = new MapList(RouteMapActivity.this, mainDbFileName);
		            	  	SparseArray<HashMap <String, String>> allAttractions = mapList.select(new String[] {"map_id", "map_name"}, "type_id=?", new String[] {"4"});
		            	  	mapList.closeDatabase();
                			// With no type 4 maps the button does nothing beyond closing the
                			// dialog.
                			if (allAttractions.size() > 0){
		            	  		easyTracker.send(MapBuilder.createEvent("route activity", "add", "add from favorites, action bar press, no points in favorites, go to attractions", null)
		                          .build());
		            	  		new IntentChooser(RouteMapActivity.this, "map", allAttractions.get(0).get("map_id"), allAttractions.get(0).get("map_name"));
                			}
		              }
		          });
		      builder1.show();
	      
	    } else {
	      easyTracker.send(MapBuilder.createEvent("route activity", "add", "add from favorites, action bar press", null).build());          
	      
	      Intent intent = new Intent(this, FavoriteRouteMapActivity.class);
			// map_trigger tells the picker which map to show, chosen by whether offline access is
			// granted.
			if (isOfflineAccessGranted) {
				intent.putExtra("map_trigger", "offline_map");
			} else {
				intent.putExtra("map_trigger", "online_map");
			}
	      startActivityForResult(intent, 464);
	    } 		
	}
  
	/**
	 * Returns the my_order for a point appended to this route: the largest stored my_order plus
	 * one, or 0 when the route has no rows. Unparsable values count as 0, so orders 0, 1 and 4
	 * give 5, and a single row with a blank order gives 1.
	 */
	private int refreshFragments() {

		int allItems = 0;
	    
		RoutePointsTable table = new RoutePointsTable(this);
		SparseArray<HashMap<String, String>> mapItems = table.select(new String[] {"my_order"}, "map_id=?", new String[] {mapId});
		table.closeDatabase();
	    
		if (mapItems.size() != 0) {
			int maxOrder = 0;
			for (int i = 0; i < mapItems.size(); i++) {
				HashMap<String, String> map = mapItems.get(i);
			
				int myOrder = 0;
				try {
					myOrder = Integer.parseInt(map.get("my_order"));
				} catch (Exception e) {}
			
				if (myOrder > maxOrder) {
					maxOrder = myOrder;
				}
			}
			allItems = maxOrder + 1;
		}
	    
		return allItems;
	
	}
  
	/**
	 * Does nothing without mapId; the service receives the route id as the mapId extra.
	 */
	/**
	 * Lets RouteCalcService find the visit order with the shortest walk; calcOrderReceiver reloads
	 * the list and dismisses the progress dialog when it is done.
	 */
	void startOrderCalculation() {
		IntentFilter intentFilter = new IntentFilter("com.beldario.CALC_MARKERS_ORDER_COMPLETE");
		intentFilter.addAction("com.beldario.CALC_MARKERS_ORDER_ERROR");
		registerReceiver(calcOrderReceiver, intentFilter);
		progressDialog = ProgressDialog.show(this, null, getString(R.string.route_order_progress));
		Intent intent = new Intent(this, RouteCalcService.class);
		intent.putExtra("mapId", mapId);
		startService(intent);
	}

	private void startCalcService() {
		if (mapId != null) {
			Intent intent = new Intent(this, CalcRouteService.class);
			intent.putExtra("mapId", mapId);
			startService(intent);
		}
	}
  
	/**
	 * The tip opens while the stored tip_routes_key_add_point value is 0, which includes the case
	 * where it was never stored. Nothing in this method changes that value.
	 */
	private void showTipIfNeeded() {
	    MyPreferencesManager preferences = new MyPreferencesManager(this);
	    int colorTags = preferences.loadIntPreferences("tip_routes_key_add_point");
		if (colorTags == 0){
		  		Intent tipIntent = new Intent(this, TipRightCornerActivity.class);
		  		tipIntent.putExtra("tip_key", 1);
		  		startActivity(tipIntent);
		}
	}
  
	/**
	 * A saved map_trigger_for_add_point_to_route preference takes precedence. Only when it is
	 * empty is the trigger chosen from offline access. Both pickers share request code 464.
	 */
	final void addFromAttractions(String typeId, String sourceMapName){
		easyTracker.send(MapBuilder.createEvent("route activity", "add", "add from attractions, action bar press", null).build());
	   
		Intent intent = new Intent(RouteMapActivity.this, AttractionsRouteMapActivity.class);
  		String savedMapTrigger = myPreferencesManager.loadStringPreferences("map_trigger_for_add_point_to_route");
		if (savedMapTrigger.equals("")){
			if (isOfflineAccessGranted) {
				intent.putExtra("map_trigger", "offline_map");
			} else {
				intent.putExtra("map_trigger", "online_map");
			}
		} else {
			intent.putExtra("map_trigger", savedMapTrigger);
		}
		intent.putExtra("type_id", typeId);
		intent.putExtra("title", sourceMapName);
		startActivityForResult(intent, 464);
	}
	
	/**
	 * Fills the list header with the total distance and with travel times at 40 km/h by car and 5
	 * km/h on foot, shown as h:mm with minutes truncated. For 12.5 km the car time is 18.75
	 * minutes, shown as 0:18, and the foot time is 150 minutes, shown as 2:30.
	 */
	protected void getOfflineMapUrl() {
		String allDistance = isOfflineMapMissing();
		if (headerDistance != null) {
			headerDistance.setText(allDistance + " km.");
		}
	    
		double allDistanceDouble = 0;
		try {
			// DecimalFormat follows the default locale and may write a comma as the decimal
			// separator, so the comma is swapped for a point before parsing. If parsing fails the
			// distance stays 0.
			allDistanceDouble = Double.parseDouble(allDistance.replace(",", "."));
		} catch (Exception e) {}
	    
		String myCarTimeFormated;
		String myFootTimeFormated;
	    
	    if (allDistanceDouble != 0) {
            double carTimeDouble = (allDistanceDouble/40)*60; // в минутах
            double footTimeDouble = (allDistanceDouble/5)*60; // в минутах
	    
            // The cast applies before the division, so hours and minutes are integer parts of the
            // truncated minute count.
            int carTimeHours = (int) carTimeDouble/60;
            int carTimeMinutes = (int) carTimeDouble%60;	    
            myCarTimeFormated = String.format("%d:%02d", carTimeHours, carTimeMinutes);	 

            int footTimeHours = (int) footTimeDouble/60; 
            int footTimeMinutes = (int) footTimeDouble%60;
            myFootTimeFormated = String.format("%d:%02d", footTimeHours, footTimeMinutes);   
	    } else {
		   // A zero or unparsable distance shows placeholders instead of 0:00.
		   myCarTimeFormated = "-:--";
	       myFootTimeFormated = "-:--";
	    }
	    
	    if (headerCarTime != null) {
	    	headerCarTime.setText(myCarTimeFormated);
	    }
	    
	    if (headerFootTime != null) {
	    	headerFootTime.setText(myFootTimeFormated);
	    }
	    
	}
	
	/**
	 * Sums the distance column of this route's rows, in metres, and returns the total in km with
	 * at most two decimals: 12340 gives "12.34" and 5000 gives "5". Returns "0" when the route
	 * table does not exist.
	 */
	public String isOfflineMapMissing() {
	    String result = "0";
	    
	    RoutePointsTable routePointsTable = new RoutePointsTable(this);
	    if (routePointsTable.isTableExists()) {
			SparseArray<HashMap<String, String>> mapItems = routePointsTable.select(new String[]{"id", "distance"}, "map_id=?", new String[]{mapId});
			routePointsTable.closeDatabase();
			if (mapItems != null) {
				Double allDistance = 0.0;
				for (int i = 0; i < mapItems.size(); i++) {
					HashMap<String, String> map = mapItems.get(i);
                    try {
                    	allDistance += Double.parseDouble(map.get("distance"));
                    } catch (Exception e) {
                    	// skip an unparsable distance and keep summing the later points
                    	continue;
                    }
				}
				DecimalFormat myFormatter = new DecimalFormat("#.##");
				String allDistanceFormated = myFormatter.format(allDistance/1000);	    
				result = allDistanceFormated;
			}
		} else {
			routePointsTable.closeDatabase();
		}
		return result;
	}

	@Override
	protected BaseAdapter getListAdapter() {
		return adapter;
	}
	
	/**
	 * The location and view arguments are not used. The list is built only when loadPoints found
	 * rows, so an empty route leaves the adapter and header unset.
	 */
	@Override
	protected void onLocationResult(Location location,
			CircleView ageView, CircleSmallView accuracyView) {	
		
		if (mapItems != null && mapItems.size() > 0) {
			//Заполняем объект адаптера
			adapter = new RouteDayAdapter(this, mapItems);
			
			if (listView != null) {
			   	 // Находим view заголовка
	    		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		// getOfflineMapUrl fills the header texts before the header is attached.
	    		// addHeaderView comes before setAdapter, which older Android versions require.
	    		View headerView = layoutInflater.inflate(R.layout.route_listview_header, null, false);

	    		headerDistance = (TextView)headerView.findViewById(R.id.route_listview_header_distance);
	    		headerCarTime = (TextView)headerView.findViewById(R.id.route_listview_header_car);
	    		headerFootTime = (TextView)headerView.findViewById(R.id.route_listview_header_foot); 
	    		getOfflineMapUrl();
	    		listView.addHeaderView(headerView);

	    		// Assign adapter to ListViews
	    		this.hideButtons();
	    		this.showRouteButton(1);
	    		listView.setAdapter(adapter);
	    	}
		}		      	
	}
  
	/**
	 * Passes the loaded mapItems to mapController together with the map views; without a
	 * controller nothing happens.
	 */
	@Override
	protected void initMapView(HashMap<String, String> mapInfo,  RelativeLayout containerWithMap, View mapView, GoogleMap mapInstance) {
		if (mapController != null) {		
			mapController.showRouteDayInfo(mapInfo, containerWithMap, mapView, mapInstance, mapItems);	
		}
	}
	
	@Override
	protected void initLayout() {
		  
		if (mapController != null) {
			mapController.hideInfoWindow();
		}	  
	}

	/**
	 * Reloads mapItems sorted by my_order ascending, so the list and map follow the stored visit
	 * order. If the table is missing, the previous mapItems is kept and returned. The list
	 * fragment refreshes after every load.
	 */
	@Override
	protected SparseArray<HashMap<String, String>> loadPoints() {
		RoutePointsTable routePointsTable = new RoutePointsTable(this);
		if (routePointsTable.isTableExists()) {
			mapItems = routePointsTable.select(RoutePointsTable.allUserColumns, "map_id=?", new String[]{mapId}, null, null, "my_order ASC", null);
		}
		routePointsTable.closeDatabase();
		if (mapListFragment != null) {
			mapListFragment.refreshList();
		}

		return mapItems;
	}
  
	/**
	 * Builds the add-point source dialog: entry 0 is favorites, followed by the names of maps with
	 * type_id 4 or 3. Choosing entry 0 calls shouldShowBuyDialog. Any other entry i calls
	 * addFromAttractions with that entry's map type_id and name.
	 */
	public void refreshVisibleFragments() {

		final String typeIds[] = new String[] {"4", "3"};
	    
		MapList mapList = new MapList(this, mainDbFileName);
		final SparseArray<HashMap<String, String>> maps = mapList.select(new String[]{"map_name", "type_id"}, "type_id=? OR type_id=?", typeIds);
		mapList.closeDatabase();
	    
		final String[] items = new String[maps.size() + 1];
		for (int i = 0; i < items.length; i++) {
			if (i == 0) {
				items[0] = getString(R.string.default_favorite);
			} else {
				items[i] = maps.get(i-1).get("map_name");
			}
		}
	    
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.default_source));
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {		            
		      if (sourceDialog != null) sourceDialog.dismiss();
		      if ( item == 0 ) {
		        shouldShowBuyDialog();
		      } else {
		        addFromAttractions(maps.get(item-1).get("type_id"), items[item]);
		      }					       
		  }
		});
		sourceDialog = builder.show();
	}
	
	/**
	 * Handles the result of either picker (request 464). The chosen search_server_id is looked up
	 * in MarkersTable, falling back to UserTable when no marker matches. All of this runs only
	 * when the VersionTable sqlite value is above 1; without that table, or with a value of 1 or
	 * less, nothing is added.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.d(logTag4, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (requestCode == 464) {
	          if (resultCode == RESULT_OK) {	        	        	  

	            	String markerServerId = data.getStringExtra("search_server_id");
	            	easyTracker.send(MapBuilder.createEvent("route activity", "route item list", "add point success, serverId=" + markerServerId + ", mapId=" + mapId + " for " + getString(R.string.app_name), null)
	                    .build());
	        	  
	            	VersionTable versionTable = new VersionTable(this, mainDbFileName);
	        	    int sqliteVersion = 0;
	        	    if (versionTable.isTableExists()){
	        	    	SparseArray<HashMap<String, String>> versionList = versionTable.select(new String[] {"sqlite"});
	        	    	
	        	    	if (versionList != null && versionList.size() != 0) {
	        	    		sqliteVersion = Integer.valueOf(versionList.get(0).get("sqlite"));
	        	    	}
	        	    }
	        	    versionTable.closeDatabase();
	        	  
	        	    if (sqliteVersion > 1) {
	        	    	String pickerFields[] = new String[] {"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "author", "gallery_author", "gallery", "user_point", "address", 
	        	    			"description", "tel_ext", "website", "email", "opening_hours", "descriptionAuthor", "descriptionUrl", "ratingPlus", "ratingMinus"};
	        	    	MarkersTable markersTable = new MarkersTable(this, mainDbFileName);
	        	    	SparseArray<HashMap <String, String>> selectedPoint = markersTable.select(pickerFields, "server_id=?", new String[] {markerServerId});
	            	    markersTable.closeDatabase();
	            	  
	            	    if (selectedPoint != null && selectedPoint.size() > 0) {
		            	    // The string map becomes ContentValues with the same keys.
		            	    ContentValues contentValues = new ContentValues();
		            	    for (Map.Entry<String, String> field : selectedPoint.get(0).entrySet()) contentValues.put(field.getKey(), field.getValue());
		            	  
		            	    Intent intentMap = this.getIntent();
		            	    // Insertion requires a url extra on this activity's intent. That url
		            	    // becomes both map_id and route_id, because route_id is read back from
		            	    // map_id after the put.
		            	    if (intentMap != null && intentMap.getStringExtra("url") != null){
		            	    	String mapUrl = intentMap.getStringExtra("url");
		            	    	contentValues.put("map_id", mapUrl);
		            	    	contentValues.put("route_id", contentValues.getAsString("map_id"));
	            	    	
		            	    	// my_order is computed before the insert, so the new point goes
		            	    	// after the current last one.
		            	    	contentValues.put("my_order", refreshFragments());

		            	    	RoutePointsTable table = new RoutePointsTable(this);
		            	    	table.insert(contentValues);
		            	    	table.closeDatabase();
	            	    	
		            	    	// Before the first point there is no adapter, so the list is built
		            	    	// by reloading points and running onLocationResult. Either way,
		            	    	// distances are recalculated afterwards.
		            	    	if (adapter != null) {
		            	    		adapter.reloadItems();
		            	    	} else {
		            	    		loadPoints();
		            	    		onLocationResult(mapTracker.getCurrentLocation(), null, null);
		            	    	}
		            	    	toggleSortType();
		            	    }  
	            	    } else {
	            	    	// the point is not among the markers, look for it in the user's points
	            	    	UserTable userTable = new UserTable(this);
			    	    	// User points are used only when UserTable reports version 1 or
			    	    	// higher. Each match goes through the same conversion, url check and
			    	    	// insert as a marker.
			    	    	if (userTable.getVersion() >= 1) {
			    	    		SparseArray<HashMap <String, String>> userPoint = userTable.select(UserTable.allUserColumns, "server_id=?", new String[] {markerServerId});
			            		if (userPoint != null && userPoint.size() > 0) {
			            			ContentValues contentValues = new ContentValues();
			            	    	for (Map.Entry<String, String> field : userPoint.get(0).entrySet()) contentValues.put(field.getKey(), field.getValue());
			            	  
			            	    	Intent intentMap = this.getIntent();
			            	    	if (intentMap != null && intentMap.getStringExtra("url") != null){
			            	    		String mapUrl = intentMap.getStringExtra("url");
			            	    		contentValues.put("map_id", mapUrl);
			            	    		contentValues.put("route_id", contentValues.getAsString("map_id"));
		            	    	
			            	    		contentValues.put("my_order", refreshFragments());

			            	    		RoutePointsTable table = new RoutePointsTable(this);
			            	    		table.insert(contentValues);
			            	    		table.closeDatabase();
		            	    	
			            	    		if (adapter != null) {
			            	    			adapter.reloadItems();
			            	    		} else {
			            	    			loadPoints();
			            	    			onLocationResult(mapTracker.getCurrentLocation(), null, null);
			            	    		}
			            	    		toggleSortType();
			            	    	}
			            		}
			            	}
			            	userTable.closeDatabase();
	            	    }
	        	    }
		          }
		    }
	}
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.route_items, menu);
		return super.onCreateOptionsMenu(menu);
	}
	  
	/**
	 * The route_add item opens the source dialog; every other item is left to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
		// Handle item selection
	      switch (item.getItemId()) {
		      case R.id.route_add:
			          refreshVisibleFragments();
			          result = true;
			          break;
		      case R.id.route_order:
			          startOrderCalculation();
			          result = true;
			          break;
	         default:
			          result = super.onOptionsItemSelected(item);
	      }
	      return result;
    }

	@Override
	public void onResume() {
	    super.onResume();
	    Log.d(logTag4, "onResume");
	}
  
	@Override
	public void setActionBarTitle(){
		// Only when the launching intent carries no title extra does it hand the routes string to
		// the support action bar.
		if (this.getIntent().getStringExtra("title") == null){
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		    if (actionBar != null) {
		      actionBar.setTitle(getString(R.string.routes));
		    }
		}      
	}

	/**
	 * Registers calcDistanceReceiver for the distance-complete broadcast before starting
	 * CalcRouteService, so the receiver is in place before the service can report completion.
	 */
	public void toggleSortType() {
            // create intentfilet
		IntentFilter intentFilter = new IntentFilter();
        // set action
        intentFilter.addAction("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");
        // регистрируем наш ресивер
        registerReceiver(calcDistanceReceiver, intentFilter);
        startCalcService();
	            
	}

	/**
	 * After a point was moved or removed elsewhere (the map's info window): reloads the list in the
	 * stored order and recalculates the distances, whose completion redraws the header and route.
	 */
	public void refreshRouteList() {
		if (adapter != null) {
			adapter.reloadItems();
		}
		toggleSortType();
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(calcDistanceReceiver);
		} catch (IllegalArgumentException e) {}
		try {
			unregisterReceiver(calcOrderReceiver);
		} catch (IllegalArgumentException e) {}
		super.onDestroy();
	}
  
}
