/*
 * Fills ContactPageActivity's pager with one ContactPageFragment per entry in pageItems. Each
 * fragment gets only its position as an argument and is titled with a localized label plus the
 * 1-based position. The adapter writes straight into the activity's currentFragment,
 * currentPosition and fragments, so pageItems must be set before it is attached.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.beldario.appid1443.R;

class ContactPagerAdapter extends FragmentStatePagerAdapter{

	final ContactPageActivity pageActivity;
	
	public ContactPagerAdapter(ContactPageActivity act,
			FragmentManager fm) {
		super(fm);
		this.pageActivity=act;
	}

	@Override
	public Fragment getItem(int position) {
		pageActivity.currentFragment=new ContactPageFragment();
		Bundle args=new Bundle();
		args.putInt("position", position);
		pageActivity.currentFragment.setArguments(args);
		return pageActivity.currentFragment;
	}

	@Override
	public int getCount() {
		return pageActivity.pageItems.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		String pagerTitle=pageActivity.getString(R.string.contact_page_position)+" " +(position+1);
		return pagerTitle;
	}
	
	// Remembers the created page and loads its extra info
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		Fragment fragment=(Fragment)super.instantiateItem(container, position);
		
		pageActivity.fragments.put(position, fragment);
		
		pageActivity.currentPosition=position;
		pageActivity.loadMoreInfo();
		
		
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The entry is dropped first, so getFragment returns null for this position from now on.
		pageActivity.fragments.remove(position);
		super.destroyItem(container, position, object);
	}
	
}
