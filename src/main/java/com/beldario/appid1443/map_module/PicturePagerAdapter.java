/*
 * Builds one GalleryFragment per picture of a MapGalleryActivity. Each fragment gets the picture's
 * url, author, name and license as arguments, read from four parallel arrays on the activity at
 * the same position.
 */
package com.beldario.appid1443.map_module;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldario.appid1443.images.GalleryFragment;

class PicturePagerAdapter extends FragmentStatePagerAdapter {
	final MapGalleryActivity activity;
	
	public PicturePagerAdapter(MapGalleryActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int pos) {

		Bundle args = new Bundle();
		args.putString("pic_url", this.activity.picUrls[pos]);
		args.putString("pic_author", this.activity.picAuthors[pos]);
		args.putString("pic_name", this.activity.picNames[pos]);
		args.putString("pic_license", this.activity.picLicenses[pos]);
		
		Fragment fragment = new GalleryFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public int getCount() {
		// The count follows picUrls only, so the author, name and license arrays must be at least
		// as long.
		return this.activity.picUrls.length;
	}
}
