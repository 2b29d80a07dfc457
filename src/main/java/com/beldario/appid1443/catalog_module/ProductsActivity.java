/*
 * Lists products. onCreate sets the products layout, and downloadJSON starts a MyTaskGet on the
 * intent's "url" extra. showProducts turns a JSON object's "items" array into a CategoriesAdapter
 * for the list view.
 */
package com.beldario.appid1443.catalog_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.MyActivity;
import com.beldario.appid1443.helper.MyTaskGet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProductsActivity extends MyActivity implements ActivityInterface {
	private final String tag="ProductsActivity";
	
	public void showProducts(Object object){
		JSONArray array=null;
		 JSONObject jo=(JSONObject)object;
		 // A null object, or one without "items", leaves the list without an adapter, so it shows
		 // nothing.
		 if(jo!=null)
		 {
			 array=(JSONArray)jo.get("items");
		 }
		ListView lv= (ListView)findViewById(R.id.products_listview);
		if(array!=null)
		{
			lv.setAdapter(new CategoriesAdapter(this,array));
		}
	}
	@Override
	public void downloadJSON() {
		String url=getIntent().getStringExtra("url");
		MyTaskGet mtg=new MyTaskGet(this, "ProductsActivity");
		// Without a url extra, no download is started.
		if(url!=null){mtg.execute(url);}
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.products);
        downloadJSON();
    }
    
	
	@Override
	public void onResume() {
        super.onResume();
        Log.d(tag,"onResume");
    }

}
