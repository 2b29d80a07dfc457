/*
 * Fills one list row for each element of a JSON array of products. getCount reports the array
 * size, and getView binds one object's title, price, special price and picture into the
 * products_listview_item layout, reusing the row passed in when there is one. Each row gets a
 * pressed/focused/default background, text tinted from ColorsManager, a picture loaded through the
 * shared ImageLoader, and a click handler. That handler hands the item's item_url to IntentChooser
 * as a "product_page" request. The adapter keeps the array it was given and reads it on every
 * call.
 */
package com.beldario.appid1443.catalog_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.IntentChooser;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CategoriesAdapter extends BaseAdapter{
	/**
	 * Used for inflating rows and for every ColorsManager, ImageLoader and IntentChooser created
	 * here.
	 */
	Context context;
	JSONArray items;
	private final String tag="CategoriesAdapter";
	
	
	public CategoriesAdapter(Context context, JSONArray array) {
		super();
		this.context = context;
		this.items = array;
	}

	/**
	 * Holds only the row most recently returned by getView; each call overwrites it, so it is not
	 * a cache of any particular position.
	 */
	private View cachedView;
	/**
	 * Like cachedView, this points only at the image of the last row bound.
	 */
	ImageView image;
	@Override
	public int getCount() {
		Log.d(tag,"array.size()= "+items.size());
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
	public View getView(int index, View convertView, ViewGroup arg2) {
		Log.d(tag,"getView");
		// Inflates only when the list has no recycled row to reuse; a recycled row keeps its old
		// views, and every value below is rewritten so nothing from its previous item remains.
		cachedView=convertView;
		
		LayoutInflater ltInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (cachedView == null) {
			cachedView = (View)ltInflater.inflate(R.layout.products_listview_item, null);
		}
		TextView tv=(TextView)cachedView.findViewById(R.id.products_listview_title);
		
		image=(ImageView)cachedView.findViewById(R.id.products_listview_image);
		
		RelativeLayout mainLayout=(RelativeLayout)cachedView.findViewById(R.id.products_listview_main);
		// Rows map one-to-one onto array positions, so index must be below getCount.
		final JSONObject item=(JSONObject)items.get(index);
		TextView price=(TextView)cachedView.findViewById(R.id.products_listview_price);
		TextView special_price=(TextView)cachedView.findViewById(R.id.products_listview_special_price);
		LinearLayout line=(LinearLayout)cachedView.findViewById(R.id.products_listview_line);
		
		// StateListDrawable picks the first entry whose states match, and the empty state set
		// matches everything, so the gray default has to be added last or it would hide the
		// pressed and focused states.
		StateListDrawable states = new StateListDrawable();
		ShapeDrawable rect = new ShapeDrawable(new RectShape());
	    rect.getPaint().setColor(Color.DKGRAY);
	    states.addState(new int[] {android.R.attr.state_pressed}, rect);
	 
	    rect = new ShapeDrawable(new RectShape());
	    rect.getPaint().setColor(Color.DKGRAY);
	    states.addState(new int[] {android.R.attr.state_focused}, rect);
	 
	    rect = new ShapeDrawable(new RectShape());
	    rect.getPaint().setColor(Color.GRAY);
	    states.addState(new int[] { }, rect);
	    mainLayout.setBackgroundDrawable(states);
		ColorsManager cm=new ColorsManager(context);
		// An empty string hides the red line and the special price; for example, special_price ""
		// leaves only the regular price visible, while "990" shows both.
		String special=item.get("special_price").toString();
		
		if(special.equals(""))
		{
			line.setVisibility(View.GONE);
			special_price.setVisibility(View.GONE);
		}
		else
		{
			// Both branches set visibility explicitly because a recycled row may have had these
			// views hidden.
			line.setVisibility(View.VISIBLE);
			special_price.setVisibility(View.VISIBLE);
			line.setBackgroundColor(Color.RED);
			
			// Alpha 125 of 255 makes the white text roughly half transparent over the title color.
			special_price.setTextColor(Color.argb(125, 255, 255, 255));
			special_price.setBackgroundColor(cm.getTitleColor());
			special_price.setText(item.get("special_price").toString());
		}
		String mainPrice=item.get("price").toString();
		if(mainPrice.equals(""))
		{
			price.setVisibility(View.GONE);
		}
		else{
			price.setVisibility(View.VISIBLE);
			price.setTextColor(Color.argb(125, 255, 255, 255));
			price.setBackgroundColor(cm.getTitleColor());
			price.setText(mainPrice);
		}
		tv.setTextColor(Color.argb(125, 255, 255, 255));
		tv.setBackgroundColor(cm.getTitleColor());
		tv.setText(item.get("title").toString());
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton and must be initialised before displayImage; the
		// check lets whichever screen runs first do it.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();
		imageLoader.displayImage(item.get("pic_url").toString(), image, options,new SimpleImageLoadingListener() {
	     }); 

		// item is final, so the listener created afresh for each bind captures this position's
		// object.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new IntentChooser(context, "product_page", item.get("item_url").toString(), "");
			}
		});
		
		return cachedView;
	}

}
