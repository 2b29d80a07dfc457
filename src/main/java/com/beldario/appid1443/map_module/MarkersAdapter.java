/*
 * Binds an array of SortableMarker entries to list rows, each showing a name, distance, map name,
 * icon, recommended flag and favourite star. The constructor reads the route table once to set
 * hasRoutes, and counts favourites to update the badge and star views. The same views and
 * hasRoutes are then handed to FavoriteHelper for every row's star button. Tapping a row or its
 * more-info label goes through handleSelection, and setMarkers swaps the array and redraws.
 */
package com.beldario.appid1443.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {

    final String TAG = "MarkersAdapter";
    Context context;
    SortableMarker[] markers;
    int titleColor;    
    FavoriteHelper favoriteCounter;
    CircleView badgeCallback;
    CircleSmallView favoriteStore;
    /**
     * Route rows with id and name, loaded in the constructor only when the route table exists;
     * otherwise left null.
     */
    SparseArray<HashMap<String, String>> routes;
    /**
     * True when at least one route exists; it stops the star animation in the constructor and is
     * passed to each favourite click handler.
     */
    boolean hasRoutes =  false;

    HashMap<String, String> mapNameCache = new HashMap<String, String>();
    
	/**
	 * Returns an empty string when the id is null or empty. Otherwise it tries mapNameCache first,
	 * and on a miss or an empty entry it opens the database named by Settings and takes map_name
	 * from the first matching row, closing the database either way. If the table is missing or no
	 * row matches, the cache result is returned, which is null on a cache miss.
	 */
	private String lookupMapName(final String mapId){
		String mapName = "";
        Log.d(TAG, "Map id = " + mapId);
        if (mapId != null && ! mapId.equals("")){
        	// check cache
        	mapName = mapNameCache.get(mapId);
        	if (mapName == null || mapName.equals(""))
        	{
        		Settings settings = new Settings();
        		String dbName = settings.getDbFileName(context);

        		// query db
                MapList mappers = new MapList(context, dbName);
                if (mappers.isTableExists()) {

                    SparseArray<HashMap<String, String>> maps = mappers.select(new String[]{"map_name"},
            				"map_id=?", new String[]{mapId}, null, null, null, null);
                    if (maps != null && maps.size() > 0) {
                    	mapName = maps.get(0).get("map_name");
                    }
                }
                mappers.closeDatabase();
        	}
        }
        return mapName;
	}

	/**
	 * The context must be an Activity. A favourites screen gets latitude and longitude as doubles
	 * plus name and server_id as an OK result and is finished; any other activity must be a
	 * BaseMapActivity, and it opens the contact page. Double.valueOf throws if either coordinate
	 * is missing or not a number.
	 */
	private void handleSelection(final HashMap<String, String> data){
        Activity activity = (Activity)context;
		if(activity instanceof FavoriteListActivity || activity instanceof FavoriteRouteMapActivity){
			Intent extras = new Intent();
			double lat = Double.valueOf(data.get("latitude"));
			double lng = Double.valueOf(data.get("longitude"));
			extras.putExtra("latitude", lat);
			extras.putExtra("longitude", lng);
			extras.putExtra("name", data.get("name"));
			extras.putExtra("search_server_id", data.get("server_id"));
			activity.setResult(Activity.RESULT_OK, extras);
			activity.finish();
		}else{		
			((BaseMapActivity) context).openContactPage(data);
		}
	}

	public MarkersAdapter(final Context c, final SortableMarker[] arr, final CircleView badgeCallback, final CircleSmallView star) {
        this.context = c;
        this.markers = arr;

        titleColor = new ColorsManager(this.context).getTitleColor();
        this.badgeCallback = badgeCallback;
        this.favoriteStore = star;

        RouteTable routeTable = new RouteTable(context);
        if (routeTable.isTableExists()) {
            routes = routeTable.select(new String[]{"id", "name"}, "id ASC");
            if (routes.size() > 0) {
                hasRoutes = true;
            }
        }
        routeTable.closeDatabase();

        favoriteCounter = new FavoriteHelper(context);
        // A count of 0 sets the badge to "0" and starts its vibration; the star only animates in
        // when favourites exist and no routes do.
        int favCount = favoriteCounter.countFavorites();
        if (badgeCallback != null) {
        	badgeCallback.setCircleText(favCount + "");
            if (favCount == 0) {
            	badgeCallback.startVibrate();
            }
        }
        if (star != null && favCount > 0 && !hasRoutes) {
        	star.showCircleWithAnimate();
        }
    }

    /**
     * Replaces the shown array and calls notifyDataSetChanged so every visible row is rebound.
     */
    public void setMarkers(SortableMarker[] arr) {
        this.markers = arr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return markers.length;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new holder is made on every call and not stored on the row, so the child views are
        // looked up each time.
        ViewHolder holder = new ViewHolder();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = convertView;

        if (rowView == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it to the parent.
            rowView = inflater.inflate(R.layout.contacts_listview_item, parent, false);
        }

        holder.titleView = (TextView) rowView.findViewById(R.id.contacts_listview_title);
        holder.citeView = (TextView) rowView.findViewById(R.id.contacts_listview_cite);
        holder.typeView = (TextView) rowView.findViewById(R.id.contacts_listview_type);
        holder.iconView = (ImageView) rowView.findViewById(R.id.contacts_listview_icon);

        holder.openView = (TextView) rowView.findViewById(R.id.contacts_listview_open);

        holder.mainLayout = (LinearLayout) rowView.findViewById(R.id.contacts_listview_item_main);

        holder.shareView = (ImageView) rowView.findViewById(R.id.contacts_listview_share);

        holder.onMapView = (ImageView) rowView.findViewById(R.id.contacts_listview_on_map);
        
        holder.favoriteView = (ImageView) rowView.findViewById(R.id.contacts_listview_favorite_button);

        final HashMap<String, String> data = markers[position].data;

        holder.shareView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares plain text such as "Cafe (52.1, 4.3)", built from the raw latitude and
                // longitude strings.
                sendIntent.putExtra(Intent.EXTRA_TEXT, data.get("name") + " (" + data.get("latitude") + ", " + data.get("longitude") + ")");
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            }
        });

        holder.openView.setText(this.context.getString(R.string.more_info).toUpperCase());

        holder.openView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	handleSelection(data);
            }
        });

        // A state of 0 shows the filled grey star; any other state shows the outline star.
        if (favoriteCounter.getFavoriteState(data.get("server_id")) == 0) {
        	holder.favoriteView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_star_grey600_24dp));
        } else {
        	holder.favoriteView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        }

        // FavoriteHelper wires the star's click, receiving this row's data plus the badge, star
        // view and hasRoutes from this adapter.
        favoriteCounter.setListFavoriteClick(holder.favoriteView, data, badgeCallback, favoriteStore, hasRoutes);

        Object objName = data.get("name");

        holder.titleView.setText(objName != null ? objName.toString() : "");

        // distance in miles or kilometers
        if (markers[position].distance != 0) {
            // A distance of exactly 0 leaves the text empty. In US and GB locales the value is
            // treated as kilometres and divided by 1.609344, so 5.0 becomes 3.107, shown as "3.11"
            // with the miles label; elsewhere it is shown in kilometres with two decimals.
            // String.format uses the default locale, so the decimal separator may be a comma.
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                float miles = (float) (markers[position].distance / 1.609344);
                holder.citeView.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));
            } else {
                holder.citeView.setText(String.format("%.2f", markers[position].distance) + " " + context.getString(R.string.default_kilometers));
            }
            holder.citeView.setTextColor(titleColor);
        } else {
            holder.citeView.setText("");
        }

        String author = data.get("author");

        String iconUrl = data.get("icon_url");

        // Picasso loads the icon asynchronously into the row's ImageView and shows the small
        // no-image drawable until it arrives; rows without an icon_url hide the view.
        if (iconUrl != null && !iconUrl.equals("")) {
            holder.iconView.setVisibility(View.VISIBLE);

            com.squareup.picasso.Picasso.with(context).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(holder.iconView);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }

        // get id map
        String id = data.get("map_id");
        // Runs a database query on each bind whenever the name is not in mapNameCache.
        String mapName = lookupMapName(id);
        holder.typeView.setText(mapName);

        if (author != null && author.equals("Yelp")) {

        } else if (author != null && author.equals("Foursquare")) {

        } else if (author == null) {

        }

        holder.recommendedView = (ImageView) rowView.findViewById(R.id.contacts_listview_recommended);
        String recommended_str = data.get("recommended");

        if (recommended_str != null && recommended_str.equals("1")) {
            holder.recommendedView.setVisibility(View.VISIBLE);
        } else {
            holder.recommendedView.setVisibility(View.GONE);
        }

        // Tapping the whole row behaves the same as tapping the more-info label.
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	handleSelection(data);
            }
        });

        return rowView;
    }
}
