package com.beldario.appid1443.catalog_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.MyActivity;
import com.beldario.appid1443.helper.MyTaskGet;

import org.b.a.a_2;
import org.b.a.c_2;

public class ProductsActivity extends MyActivity implements ActivityInterface {
	private final String tag="ProductsActivity";
	
	/**
	 * A null object, or one without "items", leaves the list with no adapter, so it stays empty.
	 */
	public void showProducts(Object object){
		a_2 array=null;
		 c_2 jo=(c_2)object;
		 if(jo!=null)
		 {
			 array=(a_2)jo.get("items");
		 }
		ListView lv= (ListView)findViewById(R.id.products_listview);
		if(array!=null)
		{
			lv.setAdapter(new CategoriesAdapter(this,array));
		}
	}
	@Override
	public void downloadJSON() {
		// With no "url" extra nothing is fetched.
		String url=getIntent().getStringExtra("url");
		MyTaskGet mtg=new MyTaskGet(this, "ProductsActivity");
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
