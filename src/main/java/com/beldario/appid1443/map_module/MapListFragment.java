/*
 * Shows the host map activity's items as a scrollable list, plus a tip panel when there are none.
 * In onCreateView it wires its ListView and a ScrollHideListener into the host BaseMapActivity,
 * and the host later calls refreshList to redraw the tip. Picking a sort option in the menu stores
 * the sort type in preferences, re-sorts the markers for whichever host adapter exists, and asks
 * the host to reload its points. Most methods read the host through the activity field, so they
 * rely on onAttach having run first.
 */
package com.beldario.appid1443.map_module;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.route.AttractionsRouteMapActivity;
import com.beldario.appid1443.map_module.route.RouteMapActivity;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * List view of the map items
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapListFragment extends Fragment{
	final String tag = "MapListViewFragment";
	/**
	 * Set in onAttach and null before that, so every method that reads it assumes the fragment is
	 * attached.
	 */
	BaseMapActivity activity;	
	/**
	 * Created in onCreateView and read in onPause to restore the toolbar.
	 */
	private ScrollHideListener scrollListener;
	TextView noUserTip;
	View rootView;
	
	@Override  
	public void onAttach(Activity activity) {  
		super.onAttach(activity);  
        // The cast makes a host that is not a BaseMapActivity fail at attach with a
        // ClassCastException.
        this.activity = (BaseMapActivity)activity;  
	}  
	
	/**
	 * Updates list adapters for each type of maps and then reloads the points
	 */
	private void refreshMapLists(){
		// Each host type keeps its adapter in its own field, so the types are checked one by one;
		// the new array comes from sorting the host's items against its current location, using
		// the sort type that was just saved.
		if (activity instanceof AttractionsRouteMapActivity){
			if (((AttractionsRouteMapActivity)activity).adapter != null)
				((AttractionsRouteMapActivity)activity).adapter
					.setMarkers(activity.pointSorter.sortItems(activity.mapTracker.getCurrentLocation(), activity.mapItems));
		}
		if (activity instanceof MapActivity){
			if (((MapActivity)activity).adapter != null)
				((MapActivity)activity).adapter
					.setMarkers(activity.pointSorter.sortItems(activity.mapTracker.getCurrentLocation(), activity.mapItems));
		}
		if (activity instanceof EasyMapActivity){
			if (((EasyMapActivity)activity).listAdapter != null)
				((EasyMapActivity)activity).listAdapter
					.setMarkers(activity.pointSorter.sortItems(activity.mapTracker.getCurrentLocation(), activity.mapItems));
		}
		// Runs for every host, even one that matches none of the checks above.
		activity.loadPoints();
	}
		
	public void hideNoUserTip(){
	    if (noUserTip != null){
	    	noUserTip.setVisibility(View.GONE);
	    }		
	}
	
    /**
     * Called by the host after it reloads its items. Before onCreateView there is nothing to
     * redraw; onCreateView updates the tip itself.
     */
    public void refreshList(){
    	if (rootView != null)
    		updateTipVisibility();
    }

    public void updateTipVisibility(){
    	// Needs rootView, so it can only be called after onCreateView; refreshList checks this
    	// first.
    	LinearLayout tipsLayout = (LinearLayout) rootView.findViewById(R.id.map_listview_tip_layout);
    	Button addRoadpointToUserRouteButton = (Button) rootView.findViewById(R.id.map_listview_add_button);
        // The tip shows when the host's items are null or empty, and is hidden otherwise.
        if (activity.mapItems == null || activity.mapItems.size() <= 0){
        	tipsLayout.setVisibility(View.VISIBLE);
            // Only route hosts get the add button, tinted with the title color; clicking it asks
            // the host to refresh its visible fragments.
            if (activity instanceof RouteMapActivity){
            	ColorsManager colorsManager = new ColorsManager(activity);
            	addRoadpointToUserRouteButton.setBackgroundColor(colorsManager.getTitleColor());
            	addRoadpointToUserRouteButton.setVisibility(View.VISIBLE);
            	addRoadpointToUserRouteButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View view) {
						((RouteMapActivity)activity).refreshVisibleFragments();
					}});            	
            	
                // For a Russian default locale the tip text is replaced with a built-in Russian
                // text; other locales keep the layout's text.
                if (Locale.getDefault().getLanguage().equals("ru")){
                	noUserTip.setText("Здесь Вы можете добавлять точки к Вашему маршруту и выставлять порядок их обхода. Точки могут быть добавлены из каталога достопримечательностей или из Избранного. Если Вы хотите добавить свою точку (например по координатам), сначала добавьте ее в Избранное. Чтобы удалить добавленную точку, выполните длительное нажатие.");
                }
            }
        }
        else{
        	tipsLayout.setVisibility(View.GONE);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		this.setHasOptionsMenu(true);
		
		// A rootView left from an earlier call is detached from its old parent before a new one is
		// inflated.
		if (rootView != null) {
		    ViewGroup parent = (ViewGroup) rootView.getParent();
		    if (parent != null)
		        parent.removeView(rootView);
		}
		
		rootView = inflater.inflate(R.layout.map_listview, container, false);
		noUserTip = (TextView) rootView.findViewById(R.id.map_listView_no_user_markers_tip);
		// The host's listView and its scroll listener are replaced on each view creation, so they
		// point to the newest list.
		activity.listView = (ListView) rootView.findViewById(R.id.map_listView);
		scrollListener = new ScrollHideListener(activity.switcherLayout);
		activity.listView.setOnScrollListener(scrollListener);
		// Hands the host its current location, with the other two arguments null, as if a location
		// result had just arrived.
		activity.onLocationResult(activity.mapTracker.getCurrentLocation(), null, null); 

    	updateTipVisibility();
		return rootView;
	}
	
	/**
	 * After detaching, reflection sets the support Fragment's private mChildFragmentManager field
	 * to null; if the field is absent or not accessible, the checked exception is rethrown as a
	 * RuntimeException.
	 */
	@Override 
	public void onDetach() { 
	    super.onDetach(); 
	    try { 
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager"); 
	        childFragmentManager.setAccessible(true); 
	        childFragmentManager.set(this, null); 
	    } catch (NoSuchFieldException e) { 
	        throw new RuntimeException(e); 
	    } catch (IllegalAccessException e) { 
	        throw new RuntimeException(e); 
	    } 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId())
		{
			// Sort type 0 is by distance and 1 is by name; MapHelper.sortItems reads the same
			// maplist_sort_type key. Each choice also sends an analytics event before the lists
			// are refreshed.
			case R.id.map_favorite_list_action_bar_sort_by_distance:
				this.activity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 0);				
				activity.easyTracker.send(MapBuilder.createEvent("map list", "sort", "sort by distance", null).build());
				refreshMapLists();
				result = true;
				break;
			case R.id.map_favorite_list_action_bar_sort_by_name:
				this.activity.myPreferencesManager.saveIntPreferences("maplist_sort_type", 1);
				activity.easyTracker.send(MapBuilder.createEvent("map list", "sort", "sort by name", null).build());
				refreshMapLists();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Puts the toolbar back at zero margin, so it is not left hidden while the fragment is
		// paused.
		scrollListener.resetMargins();
	}
}
