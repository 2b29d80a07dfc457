/*
 * Builds one footer button for the product page: a vertical LinearLayout with an icon above a
 * small white label. The icon is loaded from the given URL when one is provided; otherwise it is
 * picked from built-in drawables by type. A click dispatches on the same type. "product_info" and
 * "product_description" call togglePanel, "busket" calls addToCart, and "make_call" hands "call"
 * to IntentChooser. The context must therefore be a ProductPageActivity for every type except the
 * call.
 */
package com.beldario.appid1443.catalog_module;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.IntentChooser;

public class ProductPageBottomButton extends LinearLayout {
	final String tag="ProductPageBottomButton";

	public ProductPageBottomButton(final Context context, String text,String icon, final String type) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		// A fixed size from Helper.dipToPixels with 85 and 50, so the buttons line up evenly in
		// the footer.
		this.setLayoutParams(new LinearLayout.LayoutParams((int)Helper.dipToPixels(context, 85), (int)Helper.dipToPixels(context, 50)));
		final ImageView image=new ImageView(context);
		
		if(icon!=null&&!icon.equals(""))
		{
			image.setScaleType(ScaleType.FIT_CENTER);
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			}
			// Caches icons in memory and resets the view before the remote icon arrives.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
		            .resetViewBeforeLoading(true)
		            .build();
			imageLoader.displayImage(icon, image, options);
		}
			else
			{
				// A type outside the four known ones gets no drawable, which leaves an empty image
				// slot above the label.
				if(type.equals("product_info")){image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_storage));}
				if(type.equals("product_description")){image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_about_white));}
				if(type.equals("make_call")){image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_call));}
				if(type.equals("busket")){image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_shopping_cart));}
				
			}
				int iconSize=(int)Helper.dipToPixels(context, 40);
				// Weight 1 lets the icon take the height left over after the label.
				LinearLayout.LayoutParams imageParam=new LinearLayout.LayoutParams(iconSize, iconSize, 1);
				this.addView(image,imageParam);
			
			
		
		TextView tv=new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		tv.setTextSize(12F);
		
		tv.setTextColor(Color.WHITE);
		this.addView(tv);
		
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unknown types do nothing except the log line below.
				if(type.equals("product_info")){((ProductPageActivity)context).togglePanel(type);}
				if(type.equals("product_description")){((ProductPageActivity)context).togglePanel(type);}
				if(type.equals("make_call")){new IntentChooser(context, "call", null, "");}
				if(type.equals("busket")){((ProductPageActivity)context).addToCart();}
				Log.d(tag,"type= "+type);
			}
		});
	}

}
