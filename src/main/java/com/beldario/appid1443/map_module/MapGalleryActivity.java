/*
 * Full-screen picture gallery that pages through images passed by the launching intent. onCreate
 * reads four parallel string arrays (URLs, authors, names, licenses) and a start index into
 * package-visible fields, then shows them in a ViewPager whose PicturePagerAdapter receives this
 * activity. The left menu is populated last.
 */
package com.beldario.appid1443.map_module;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.menu.LeftMenuPopulator;

public class MapGalleryActivity extends SubActivity {
	private ViewPager pager;
	private PagerAdapter pagerAdapter;

	String[] picUrls, picAuthors, picNames, picLicenses;
	int picPosition;

	public void showMenu() {
		LeftMenuPopulator lmp = new LeftMenuPopulator();
		lmp.populate(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_gallery_activity);

		EasyTracker analytics = EasyTracker.getInstance(this);
		analytics.send(MapBuilder.createEvent("gallery", "loads counter", "loads", null).build());

		// hide() is called only on API 14 and above, and only when a support action bar exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		picUrls = getIntent().getStringArrayExtra("pics_urls");
		picAuthors = getIntent().getStringArrayExtra("pics_authors");
		picNames = getIntent().getStringArrayExtra("pics_names");
		picLicenses = getIntent().getStringArrayExtra("pics_licenses");
		// Defaults to 0, which opens the first picture.
		picPosition = getIntent().getIntExtra("pic_position", 0);

		pager = (ViewPager) findViewById(R.id.map_gallery_activity_pager);
		pagerAdapter = new PicturePagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		// Set after the adapter is attached, since the pager can only move to a page its adapter
		// provides.
		pager.setCurrentItem(picPosition);

		showMenu();
	}

	/**
	 * Empty override, so the gallery sets no action-bar title.
	 */
	@Override
	public void setActionBarTitle() {
	}
}
