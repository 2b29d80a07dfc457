/*
 * Abstract swipeable detail screen whose rows come from a subclass's loadContacts. onCreate reads
 * the map_id, id and server_id extras and gets the current location. It loads the rows, has
 * MapHelper sort them against that location into pageItems, attaches ContactPagerAdapter and opens
 * the pager on the requested item. The adapter writes back into fragments, currentFragment and
 * currentPosition as pages are created and calls loadMoreInfo for each new page. Activity results
 * start a photo upload or refresh the current title, and onStop disconnects the location tracker.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.MyTaskPost;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.helper.TipLeftRightActivity;
import com.beldario.appid1443.map_module.LocationTracker;
import com.beldario.appid1443.map_module.PhotoUploadTask;
import com.beldario.appid1443.map_module.MapHelper;
import com.beldario.appid1443.map_module.SortableMarker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class ContactPageActivity extends SubActivity{
	/**
	 * Stays 0 here; NormalContactPageActivity raises it from the database's version table.
	 */
	int sqliteVersion=0;
	final String tag="ContactPageActivity";
	/**
	 * Sorted rows; pager positions index this array and its length is the page count.
	 */
	SortableMarker[] pageItems;
	protected abstract SparseArray<HashMap<String,String>> loadContacts();
	Location location=null;
	
	String ownerId;
	
	ViewPager pager;

	String mapId="";
	String serverId="";
	
	/**
	 * Holds only fragments the adapter currently has instantiated, keyed by position, so
	 * getFragment returns null for pages that were destroyed or never built.
	 */
	SparseArray<Fragment> fragments=new SparseArray<Fragment>();

	/**
	 * Reassigned each time the adapter builds a fragment, so it is the newest one rather than
	 * necessarily the page on screen.
	 */
	public ContactPageFragment currentFragment;
	
	int currentPosition=0;
	
	public Object pageData;
	
	/**
	 * The data is stored even when that page has no live fragment, but it is only delivered to a
	 * fragment that exists now.
	 */
	public void setPageData(Object pageData,int page) {
		this.pageData = pageData;
		
		ContactPageFragment fragment=(ContactPageFragment)getFragment(page);
		
		if(this.pageData!=null && fragment!=null){
			fragment.onPicsDownloaded(this.pageData);
		}
		
		
	}


	public Fragment getFragment(int pos){
		return fragments.get(pos);
	}

	// Falls back to the first page when no item has the id
	private int findPositionById(int id){
		int pos=0;
		
		for(int index=0;index<pageItems.length;index++){
			int itemId=Integer.valueOf(pageItems[index].data.get("id"));
			
			if(itemId==id){
				pos=index;
				break;
			}
		}
		
		return pos;
	}

	/**
	 * Items without a server_id are skipped, and a null serverId2 matches nothing, so the first
	 * page is used.
	 */
	private int findPositionByServerId(String serverId2) {
		int pos=0;
		
		for(int index=0;index<pageItems.length;index++){
			String itemServerId=pageItems[index].data.get("server_id");
			
			if(itemServerId!=null){
				if(itemServerId.equals(serverId2)){
					pos=index;
					break;
				}
			}
		}
		
		return pos;
	}

	private void showContactTip(){
		MyPreferencesManager preferencesManager=new MyPreferencesManager(this);
		// The tip screen opens only while the stored tip_contact_page value reads 0.
		int is_tip_contact_page_show=preferencesManager.loadIntPreferences("tip_contact_page");
		if(is_tip_contact_page_show==0){
			Intent intent=new Intent(this,TipLeftRightActivity.class);
			intent.putExtra("tip_key", 0);
			startActivity(intent);
		}
	}
	
	/**
	 * Read from the id extra with default 0; only an explicit -1 switches the position lookup to
	 * server_id.
	 */
	int pageId=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view= inflater.inflate(R.layout.contact_page, null, false);
		
		// Index 0 puts the page layout ahead of any children the parent already placed in mDrawer.
		mDrawer.addView(view,0);
		
		mapId=getIntent().getStringExtra("map_id");
		pageId=getIntent().getIntExtra("id", 0);
		serverId=getIntent().getStringExtra("server_id");
		
		// The locationProvider field keeps the tracker reachable while the activity lives; onStop
		// still checks the weak reference for null before disconnecting.
		locationProvider=new LocationTracker(this,"ContactPageActivity");
		locationProviderRef=new WeakReference<LocationTracker>(locationProvider);
		location=locationProviderRef.get().getCurrentLocation();
		
		SparseArray<HashMap<String,String>> userItems=loadContacts();
		if(userItems!=null && userItems.size()>1){
			showContactTip();
		}
		
		MapHelper mapHelper=new MapHelper(myPreferencesManager);
		pageItems=mapHelper.sortItems(location,userItems);
		
		// With no rows the pager gets no adapter and pager stays null.
		if(userItems!=null && userItems.size()>0){
			pager=(ViewPager)findViewById(R.id.contact_page_pager);
			ContactPagerAdapter adapter=new ContactPagerAdapter(this, getSupportFragmentManager());
			pager.setAdapter(adapter);
			
			if(pageId!=-1){
				currentPosition=findPositionById(pageId);
			}else{
				currentPosition=findPositionByServerId(serverId);
			}
			
			Log.d(tag, "currentPosition= "+currentPosition);
			
			pager.setCurrentItem(currentPosition);
			
			ColorsManager colorsManager=new ColorsManager(this);
			
			
			
			PagerTabStrip strip=(PagerTabStrip)pager.findViewById(R.id.contact_page_strip);
			strip.setDrawFullUnderline(true);
			strip.setTabIndicatorColor(colorsManager.getTitleColor());
			strip.setBackgroundColor(Color.WHITE);
			strip.setNonPrimaryAlpha(0.5f);
			strip.setTextColor(colorsManager.getTitleColor());
			strip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
			
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean flag=false;
		
		
		switch (item.getItemId()) {
		case R.id.favorite:
			IntentChooser chooser=new IntentChooser(this, "favorites", "", "");
			flag=true;
			break;
		default:
			flag=super.onOptionsItemSelected(item);
		}
		
		
		return flag;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("ContactPageActivity", "onResume");
	}
	
	public void applyActionBarTitle(String title){
		ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null){
			actionBar.setTitle(title);
		}
	}
	
	public void loadMoreInfo(){
		// Acts on currentPosition, which the adapter sets just before calling this, so it fetches
		// for the page being created; the task runs only for a non-empty more_info_url.
		HashMap<String, String> map=pageItems[currentPosition].data;
		String url=map.get("more_info_url");
		
		MyTaskGet task=new MyTaskGet(this, "ContactPageActivity", currentPosition,null);
		if(url!=null && !url.equals(""))
		task.execute(url);
	}


	/**
	 * Called when a photo upload has finished: fetches the shown page's info again, so its gallery
	 * includes the new photo.
	 */
	public void onPhotoUploaded(){
		currentPosition=pager.getCurrentItem();
		loadMoreInfo();
	}
	
	/**
	 * A rating from the page at position: delta 1 is a good vote, -1 a bad one. With a local
	 * database the shown total goes up by one and is written to the markers row of the point's
	 * server_id (and to the loaded row, so a rebuilt page shows it); without one the label shows
	 * just this vote. The vote is posted to the server either way. Both callers pass -1 as the third
	 * argument, which is not read.
	 */
	public void vote(int delta, int position, int unused){
		ContactPageFragment fragment=(ContactPageFragment)getFragment(position);
		String column=delta>0 ? "ratingPlus" : "ratingMinus";
		TextView ratingView=delta>0 ? fragment.goodRatingView : fragment.badRatingView;
		
		if(sqliteVersion>0){
			int total=1+(delta>0 ? fragment.ratingPlus : fragment.ratingMinus);
			ratingView.setText(String.valueOf(total));
			MarkersTable markersTable=new MarkersTable(this,mainDbFileName);
			ContentValues values=new ContentValues();
			values.put(column, total);
			markersTable.update(values, "server_id=?", new String[]{fragment.serverId});
			markersTable.closeDatabase();
			pageItems[position].data.put(column, String.valueOf(total));
		}else{
			ratingView.setText("1");
		}
		
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "rating"));
		params.add(new BasicNameValuePair("add", String.valueOf(delta)));
		params.add(new BasicNameValuePair("server_id", fragment.serverId));
		MyTaskPost task=new MyTaskPost(this, "add_rating_to_object", params, null);
		task.execute("http://maps.example/map/api/saveDataFromApp");
	}
	
	/**
	 * Saves the shown point as the maps' last camera position (the zoom is kept), so the map screen
	 * that finish() returns to opens on it.
	 */
	public void saveMyLocation(){
		HashMap<String, String> map=pageItems[pager.getCurrentItem()].data;
		String latitude=map.get("latitude");
		String longitude=map.get("longitude");
		if(latitude!=null && !latitude.equals("") && longitude!=null && !longitude.equals("")){
			myPreferencesManager.saveFloatPreferences("last_latitude", Float.valueOf(latitude));
			myPreferencesManager.saveFloatPreferences("last_longitude", Float.valueOf(longitude));
		}
	}

	WeakReference<LocationTracker> locationProviderRef;
	LocationTracker locationProvider;
	
	/**
	 * A null URI gives null; otherwise the media provider's data column is read, and when the
	 * query returns no cursor the URI's own path is used.
	 */
	public String getPathFromUri(Uri ImageUri){
		String picturePath=null;
		 if(ImageUri!=null){
			 String[] filePathColumn = {MediaStore.Images.Media.DATA};

			 Cursor cursor = managedQuery(ImageUri,filePathColumn, null, null, null);
			 if(cursor!=null){
				 int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        cursor.moveToFirst();
			        picturePath = cursor.getString(columnIndex);
			 }
			 else{
				 picturePath = ImageUri.getPath();
			 }
			 
		} 
		return picturePath;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(tag, "requestCode= "+requestCode);
		// 799: a picture was picked for upload
		if(requestCode==799){
			Log.d(tag, "resultCode= "+resultCode);
			if(resultCode==Activity.RESULT_OK){
				Log.d(tag, "data= "+data);
				Uri imageUri = data.getData();
				String filePath;
				filePath=getPathFromUri(imageUri);
				
				// Without an ownerId the picked image is not uploaded.
				if(ownerId!=null){
					PhotoUploadTask task=new PhotoUploadTask(this,ownerId,filePath,"picture");
					task.execute("http://api.example/map/api/saveDataFromApp");
				}
					
				
			}
		}
		
		// currentFragment must already be set, which holds once the adapter has built at least one
		// page.
		if(requestCode==5644 && resultCode == Activity.RESULT_OK){
			Log.d(tag, "RESULT_OK");
			pageItems=new MapHelper(myPreferencesManager).sortItems(location,loadContacts());
			currentFragment.showTitle();
		}
		
		
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(locationProviderRef.get()!=null){
			locationProviderRef.get().disconnect();
		}
	}

	
	
	
}
