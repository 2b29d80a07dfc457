/*
 * Shows one product page. onCreate sets the layout and calls downloadJSON, which starts a
 * MyTaskGet on the "url" extra of the launching intent. showProduct fills the screen from a
 * product JSON object and stores it in the product field. togglePanel and addToCart, which
 * ProductPageBottomButton clicks call, use that stored object and the paramsLayout found in
 * showProduct, so showProduct has to run before either of them. Cart rows go to Orders in the
 * database file named by Settings.
 */
package com.beldario.appid1443.catalog_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.Orders;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyActivity;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.menu.BasketButton;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProductPageActivity extends MyActivity implements ActivityInterface {
	final String tag="ProductPageActivity";
	/**
	 * Null until showProduct runs; togglePanel and addToCart read it.
	 */
	JSONObject product;
	/**
	 * Set in showProduct; it starts hidden and is shown or hidden by togglePanel.
	 */
	LinearLayout paramsLayout; 
			
	/**
	 * A product counts as in the cart when any Orders row has its product_id, whatever that row's
	 * amount or sent value.
	 */
	private boolean isInCart(String id){
		Orders orders =new Orders(this,new Settings().getDbFileName(this));
		
		if(orders.select(new String[]{"product_id"}, "product_id=?", new String[]{id}).size()>0)
			return(true);
		else
			return (false);
		
	}
	/**
	 * Adds a product at most once: a new row starts with amount 1 and sent 0, while a repeat press
	 * only shows an alert and changes nothing.
	 */
	public void addToCart() {
		
		if(!isInCart(product.get("product_id").toString())){
			DbManager orders =new Orders(this,new Settings().getDbFileName(this));
			ContentValues values = new ContentValues();
			
			values.put("product_id", product.get("product_id").toString());
			values.put("product_name", product.get("product_name").toString());
			// Stores the product_price text exactly as received, so an empty price is saved as an
			// empty string.
			values.put("price", product.get("product_price").toString());
			values.put("amount", 1);
			values.put("sent", 0);
			values.put("icon_url", product.get("product_pic").toString());
			orders.insert(values);
			
		}
		else{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	        alertbox.setMessage("Товар уже добавлен в корзину!");
	        alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface arg0, int arg1) {
	            	
	            }
	        });
	        alertbox.show();			
		}
		// The basket badge count is refreshed after both outcomes, but only on Honeycomb (API 11)
		// and later.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			BasketButton.refreshCount(this);
		}
	}
	public void showProduct(Object object){
		Log.d(tag,"loadMyView");
		// Kept in a field because togglePanel and addToCart run later from button clicks.
		product=(JSONObject)object;
    	

		ImageView image=(ImageView)findViewById(R.id.product_page_image);
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();
			
		// load pic
		Object product_pic_url = (Object)product.get("product_pic");
		
		// A missing product_pic leaves the image view as laid out; here absent keys are checked
		// against null before toString is called.
		if(product_pic_url!=null)
		{
			imageLoader.displayImage(product_pic_url.toString(), image, options);
		}
		LinearLayout bottomFooter=(LinearLayout)findViewById(R.id.product_page_bottom_footer);
		// Alpha 150 of 255 gives a semi-transparent black strip behind the buttons.
		bottomFooter.setBackgroundColor(Color.argb(150, 0, 0, 0));
		JSONArray product_buttons=(JSONArray)product.get("product_buttons");
		
		if(product_buttons!=null)
		{
			// Adds one ProductPageBottomButton per entry, in array order; each entry's name, icon
			// and type set its label, image and click action.
			for(int i=0;i<product_buttons.size();i++)
			{
				JSONObject button=(JSONObject)product_buttons.get(i);
				
				ProductPageBottomButton myView=new ProductPageBottomButton(this,button.get("name").toString(),button.get("icon").toString(),button.get("type").toString());
				bottomFooter.addView(myView);
			}
		}
			
		paramsLayout=(LinearLayout)findViewById(R.id.product_page_params);
		// The params panel always starts hidden, so the first togglePanel call shows it.
		paramsLayout.setVisibility(View.GONE);
		paramsLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
		
		TextView title=(TextView)findViewById(R.id.product_page_title);
		TextView price=(TextView)findViewById(R.id.product_page_price);
		TextView special_price=(TextView)findViewById(R.id.product_page_special_price);
		LinearLayout line=(LinearLayout)findViewById(R.id.product_page_line);
	
		Object special=product.get("product_special_price");
		ColorsManager cm=new ColorsManager(this);
		
		// Hides the special price when the key is missing or empty; otherwise its visibility and
		// the red line's are left as laid out.
		if(special==null||special.toString().equals(""))
		{
			line.setVisibility(View.GONE);
			special_price.setVisibility(View.GONE);
		}
		else
		{
			line.setBackgroundColor(Color.RED);
			
			special_price.setTextColor(Color.argb(125, 255, 255, 255));
			special_price.setBackgroundColor(cm.getTitleColor());
			special_price.setText(special.toString());
		}
		Object mainPrice=product.get("product_price");
		// Starting from "" lets a missing price and an empty one both take the hide branch.
		String text="";
		if(mainPrice!=null)
		{
			text=mainPrice.toString();
		}
		if(text.equals(""))
		{
			price.setVisibility(View.GONE);
		}
		else{
			price.setTextColor(Color.argb(125, 255, 255, 255));
			price.setBackgroundColor(cm.getTitleColor());
			price.setText(text);
		}
		title.setTextColor(Color.argb(125, 255, 255, 255));
		title.setBackgroundColor(cm.getTitleColor());
		Object productTitle=product.get("product_name");
		if(productTitle!=null)
		{
			title.setText(productTitle.toString());
		}
		
	}
	/**
	 * Rebuilds the panel for "product_info" or "product_description", then flips its visibility
	 * for any type. Pressing info twice shows the panel and then hides it. Pressing info and then
	 * description replaces the contents but hides the panel, so a third press is needed to see the
	 * description.
	 */
	public void togglePanel(String type) {
		if(type.equals("product_info")){
			
			paramsLayout.removeAllViews();
			JSONArray parameters=(JSONArray)product.get("product_parameters");
			// Each parameter title goes into its own ScrollView inside the panel.
			for(int i=0;i<parameters.size();i++){
				JSONObject parameter=(JSONObject)parameters.get(i);
				ScrollView layout=new ScrollView(this);
				layout.setScrollbarFadingEnabled(false);
				
				TextView tv=new TextView(this);
				tv.setText(parameter.get("title").toString());
				tv.setTextColor(Color.WHITE);
				int padding=(int)Helper.dipToPixels(this, 10);
				// Half the vertical padding keeps parameter lines closer together than the single
				// description block below.
				tv.setPadding(padding, padding/2, padding, padding/2);
				layout.addView(tv);
				paramsLayout.addView(layout);
			}
		}
		if(type.equals("product_description")){
			
			paramsLayout.removeAllViews();
			
			ScrollView layout=new ScrollView(this);
			layout.setScrollbarFadingEnabled(false);
			TextView tv=new TextView(this);
			tv.setText(product.get("product_text").toString());
			tv.setTextColor(Color.WHITE);
			int padding=(int)Helper.dipToPixels(this, 10);
			tv.setPadding(padding, padding, padding, padding);
			layout.addView(tv);
			paramsLayout.addView(layout);
			
		}
		if(paramsLayout.getVisibility()==View.GONE){
			paramsLayout.setVisibility(View.VISIBLE);	
		}
		else
		{
			paramsLayout.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void downloadJSON() {
		String url=getIntent().getStringExtra("url");
		MyTaskGet mtg=new MyTaskGet(this, "ProductPageActivity");
		// With no url extra, no request is made and the page stays as laid out.
		if(url!=null){mtg.execute(url);}
		
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.product_page);
        // downloadJSON runs after setContentView, so the views exist when the product is shown.
        downloadJSON();
       
       
    }
	
	@Override
	public void onResume() {
        super.onResume();
        Log.d(tag,"onResume");
    }

}
