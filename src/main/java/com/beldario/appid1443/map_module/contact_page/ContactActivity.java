/*
 * Screen that shows a contacts list with a progress bar and handles the show-map menu item by
 * passing map_url to an IntentChooser. downloadJSON makes the loader visible and builds a POST
 * task for the url in the launching intent, handing it params and the loader; with no url the task
 * is never run. Menu presses go first to the drawer toggle on API 11 and above, then to the
 * show-map case, and everything else goes to the parent screen.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyTaskPost;
import com.beldario.appid1443.map_module.MapActivity2;

import java.util.List;

import org.apache.http.NameValuePair;

public class ContactActivity extends MapActivity2 implements ActivityInterface{

	private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
	private org.json.simple.JSONObject mapInfo;
	private final String tag2="ContactActivity";
	public ProgressBar loader;
	
	private List<NameValuePair> params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactslist);
		// findViewById yields null when the layout lacks this view, which is why downloadJSON
		// checks loader first.
		loader=(ProgressBar)findViewById(R.id.contactlist_loader);
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu_action_bar_map, menu);
		return super.onCreateOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag2, "press!");
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
                    return true;
            }
		}
		
		// Starts true so the show-map item reports the event as handled.
		boolean flag=true;
		
		switch (item.getItemId()) {
		case R.id.map_action_show_map:
			if(mapInfo!=null){
				Object obj=mapInfo.get("map_url");
				IntentChooser chooser=new IntentChooser(this,"map",obj.toString(),"");
			}
			break;

		default:
			flag=super.onOptionsItemSelected(item);
		}
		
		
		return flag;
	}

	
	@Override
	public void downloadJSON() {
		if(loader!=null){
			loader.setVisibility(View.VISIBLE);
		}
		String url=getIntent().getStringExtra("url");
		MyTaskPost task=new MyTaskPost(this, "MyCurrentLocationListener",params,loader);
		if(url!=null)
		task.execute(url);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag2, "onResume");
	}

	

}
