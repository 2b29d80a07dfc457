/*
 * Builds the image for one map marker from a row given as a string map. getMarkerIcon picks one of
 * three strategies by the kind of screen held in context. On a RouteMapActivity the point gets a
 * numbered circle from its stored order. On the favorite screens it gets a circle labelled with
 * its route's name. Elsewhere it gets a stock icon picked by the favorite and recommended flags.
 * Both label strategies query the route tables and fall back to the stock favorite or plain icon
 * when no row matches, and getMarkerBitmap flattens the chosen drawable into a Bitmap.
 */
package com.beldario.appid1443.map_module.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.RouteTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.map_module.FavoriteMapActivity;
import com.beldario.appid1443.map_module.route.FavoriteRouteMapActivity;
import com.beldario.appid1443.map_module.route.RouteMapActivity;

import java.util.HashMap;

public class MarkerIconHelper {

	
	Context context;
	ColorsManager colorsManager;
	final String tag="MarkerIconHelper";
	
	public MarkerIconHelper(Context context) {
		super();
		this.context = context;
		colorsManager=new ColorsManager(context);
	}
	
	/**
	 * A BitmapDrawable already holds a bitmap and returns it directly. Any other drawable is
	 * rendered once at its intrinsic size onto a new ARGB_8888 bitmap, so it must report a
	 * positive width and height, which createBitmap requires.
	 */
	private Bitmap drawableToBitmap (Drawable drawable) {
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }else{
	    	 Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
	    	            Bitmap.Config.ARGB_8888);
	    	    Canvas canvas = new Canvas(bitmap);
	    	    // Bounds must cover the whole canvas or the drawable would paint into an empty
	    	    // rectangle and leave the bitmap blank.
	    	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    	    drawable.draw(canvas);
	    	    return bitmap;
	    }
	   
	}

	
	private Drawable loadDrawable(final int resid) {
	    return context.getResources().getDrawable(resid);
	}
	
	// Draws a filled circle in the title color with the label text centered on it
	private Drawable createLabelDrawable(String label,int size,int size_pixel){
		   // A null label leaves just the circle, with no text drawn.
		   if(label==null){
	    		label="";
	    	}
	    	
	    	
	    	// Width and height both derive from size, so the bitmap is square and the circle fills
	    	// it edge to edge.
	    	float circle_size=Helper.dipToPixels(context, size);
	    	float text_size=Helper.dipToPixels(context, size);
	    	float padding=Helper.dipToPixels(context, 3.0f);
	    	
	    	Bitmap bitmap=Bitmap.createBitmap((int)circle_size,(int)text_size, Bitmap.Config.ARGB_8888);
	    	Canvas c=new Canvas(bitmap);
	    	
	    	Paint pnt=new Paint();
	    	pnt.setAntiAlias(true);
	    	pnt.setColor(colorsManager.getTitleColor());
	    	pnt.setStyle(Paint.Style.FILL);
	    	// The int cast happens before dividing by 2f, so center and radius land on whole or
	    	// half pixels: a side of 52.7 becomes 52, giving center and radius 26.
	    	c.drawCircle((int)circle_size/2f, (int)circle_size/2f, (int)circle_size/2f, pnt);

	    	pnt.setColor(Color.WHITE);
	    	pnt.setAntiAlias(true);
	    	// Text size is a fixed 18 pixels whatever size is passed.
	    	pnt.setTextSize(18);
	    	pnt.setTextAlign(Paint.Align.CENTER);
	    	// With center alignment x is the middle of the text; y is the baseline, placed padding
	    	// below the vertical middle so the glyphs sit near the circle's center.
	    	c.drawText(label,(int)circle_size/2f, (int)text_size/2f+(int)padding, pnt);

	    	return new BitmapDrawable(context.getResources(),bitmap);
	}
	
	/**
	 * Flags arrive as strings; missing or unparseable values count as 0, so only an exact 1
	 * selects a special icon.
	 */
	private Drawable pickIcon(HashMap<String, String> item){
		
  		int favorite=0;
  		int recommended=0;
  		
  		Object favorite_obj=item.get("favorite");
  		Object recommended_obj=item.get("recommended");
  		
  		Drawable main_drawable;
  		
  		if(favorite_obj!=null){
  			try {
  	  		 favorite=Integer.parseInt(favorite_obj.toString());
  			} catch (Exception e) {
			}
  		}
  		
  		if(recommended_obj!=null){
  			try {
  	  			 recommended=Integer.parseInt(recommended_obj.toString());
  			} catch (Exception e) {
			}
  		}
  		
  		
		
  		// Favorite outranks recommended: a row with both flags set to 1 shows the favorite icon.
  		if(favorite==1){
  			main_drawable=loadDrawable(R.drawable.ic_map_point_favorite);
   		}
   		else{
   			if(recommended==1){
   				main_drawable=loadDrawable(R.drawable.icon_map_recommended);
   			}
   			else{
   				 main_drawable=loadDrawable(R.drawable.ic_map_point);
   			}
   			
   		}
		
		return main_drawable;
		
	}
	
	// Labels the point with the name of the route it belongs to
	private Drawable routePointIcon(HashMap<String, String> item){
		int favorite=0;
  		Object favorite_obj=item.get("favorite");
  		
  		if(favorite_obj!=null){
  			try {
  	  		 favorite=Integer.parseInt(favorite_obj.toString());
  			} catch (Exception e) {
			}
  		}
  		
  		Drawable main_drawable=null;
  		
  		Object server_id=item.get("server_id");
  		
  		RoutePointsTable routeTable=new RoutePointsTable(context);
  		routeTable.createTableIfNotExists();
  		if(server_id!=null){
  			SparseArray<HashMap<String,String>> routePoint=routeTable.select(new String[]{"map_id"}, 
  					"server_id=?", new String[]{server_id.toString()});
  			  			
  			routeTable.closeDatabase();
  			// Only the first matching point is used; its map_id selects the route row whose
  			// upper-cased name becomes the label.
  			if(routePoint.size()>0){
  				HashMap<String,String> point=routePoint.get(0);
  				RouteTable mainRouteTable=new RouteTable(context);
  				SparseArray<HashMap<String,String>> routeName=mainRouteTable.select(new String[]{"name"}, "id=?", new String[]{point.get("map_id")});
  				mainRouteTable.closeDatabase();
  				
  				// Size 36 makes this badge larger than the 26 used for order numbers.
  				if(routeName.size()>0 && routeName.get(0)!=null && routeName.get(0).get("name")!=null){
  					main_drawable=createLabelDrawable(routeName.get(0).get("name").toUpperCase(), 36, 26);
  				}
  			}
  		}
  		
  		// Reached when server_id is absent, no point matches or its route has no name; unlike pickIcon there is no
  		// recommended icon here.
  		if(main_drawable==null){
  			if(favorite==1){
  				main_drawable=loadDrawable(R.drawable.ic_map_point_favorite);
  			}
  			else{
  				main_drawable=loadDrawable(R.drawable.ic_map_point);
  			}
  		}
  		
  		return main_drawable;
	}
	
	// Labels the point with its 1-based position in the route
	private Drawable routeOrderIcon(HashMap<String, String> item){
		int favorite=0;
  		Object favorite_obj=item.get("favorite");
  		
  		if(favorite_obj!=null){
  			try {
  	  		 favorite=Integer.parseInt(favorite_obj.toString());
  			} catch (Exception e) {
			}
  		}
  		
  		Drawable main_drawable=null;
  		
  		Object server_id=item.get("server_id");
  		Object map_id=item.get("map_id");
  		
  		
  		RoutePointsTable routeTable=new RoutePointsTable(context);
  		
  		// Keying on both server_id and map_id picks the order stored for this point within this
  		// particular route.
  		if(server_id!=null && map_id!=null){
  			SparseArray<HashMap<String,String>> routePoint=routeTable.select(new String[]{"my_order"}, 
  					"server_id=? AND map_id=?", new String[]{server_id.toString(),map_id.toString()});
  			if(routePoint.size()>0){
  				Log.d(tag, "My order= "+routePoint.get(0).get("my_order"));
  				// my_order is stored zero-based and shown one-based: a stored 4 is labelled 5, and
  				// an unreadable value becomes 0 and is labelled 1.
  				int my_order=0;
  				try {
  					my_order=Integer.parseInt(routePoint.get(0).get("my_order"));
				} catch (Exception e) {
				}
  				
  				my_order=my_order+1;
  				main_drawable=createLabelDrawable(my_order+"", 26, 26);
  				
  			}
  		}
  		routeTable.closeDatabase();
        
  		if(main_drawable==null){
  			if(favorite==1){
  				main_drawable=loadDrawable(R.drawable.ic_map_point_favorite);
  			}
  			else{
  				main_drawable=loadDrawable(R.drawable.ic_map_point);
  			}
  		}
  		
  		return main_drawable;
	}
	
	// The icon style depends on which map screen the helper was created for
	public Drawable getMarkerIcon(HashMap<String, String> item){
		Drawable drawable;
		
		// Any other context, including one that is not a map screen at all, gets the flag-based
		// icon.
		if(context instanceof RouteMapActivity){
			drawable=routeOrderIcon(item);
		}else if(context instanceof FavoriteRouteMapActivity || context instanceof FavoriteMapActivity){
			drawable=routePointIcon(item);
		}
		else{
			drawable=pickIcon(item);
		}
		
		return drawable;
	}
	
	public Bitmap getMarkerBitmap(HashMap<String, String> item){
		return drawableToBitmap(getMarkerIcon(item));
	}
	
}
