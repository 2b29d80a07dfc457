/*
 * Opens a grid of thumbnails for the picture arrays passed in the intent, after recording an
 * analytics event each time it is created. The four arrays go to ImagesGridAdapter unchanged. The
 * grid gets an adapter only when at least one URL is present, so a missing or empty URL array
 * leaves it blank.
 */
package com.beldario.appid1443.images;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.SubActivity;

public class ImagesGridViewActivity extends SubActivity
{
	final String logTag = "ImagesGridViewActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.images_grid_activity);
        super.loadLeftMenu();
        // Sent on every onCreate, including each recreation of the activity.
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("image grid", "loads counter", "loads", null).build());
        
        GridView grid = (GridView) findViewById(R.id.images_grid_activity_grid);
        Intent i = this.getIntent();
        
        String[] picUrls = i.getStringArrayExtra("pics_urls");
        String[] authors = i.getStringArrayExtra("pics_authors");
        String[] names = i.getStringArrayExtra("pics_names");
        String[] licenses = i.getStringArrayExtra("pics_licenses");
        if(picUrls != null && picUrls.length > 0)
        	grid.setAdapter(new ImagesGridAdapter(this, picUrls, authors, names, licenses));
	}

	@Override
	public void setActionBarTitle()
	{
	}
}
