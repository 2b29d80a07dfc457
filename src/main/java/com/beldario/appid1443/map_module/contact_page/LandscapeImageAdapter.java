package com.beldario.appid1443.map_module.contact_page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.beldario.appid1443.images.LicenseImageView;

/**
 * Gallery adapter for a page's photos: each item is a LicenseImageView of the given size showing
 * one url with its license info. The license arrays are static and indexed in parallel with the
 * urls; the page sets them just before it sets the adapter.
 */
class LandscapeImageAdapter extends BaseAdapter {
	/**
	 * The modes are LicenseImageView scale types: FIT_CENTER shows the whole picture, CENTER_CROP
	 * fills the item and crops the rest.
	 */
	static final int IMAGE_SHOW_MODE_SIMPLE = 3;
	static final int IMAGE_SHOW_MODE_TRANSFORM_CROP_IMAGE = 0;

	static String[] licenseAuthors;
	static String[] licenseUrls;
	static String[] authorLinks;
	static String[] pictureLinks;
	static String[] licenses;

	final ContactPageActivity activity;
	final String[] urls;
	final int width;
	final int height;
	final int mode;

	LandscapeImageAdapter(ContactPageActivity activity, String[] urls, int width, int height, int mode) {
		this.activity = activity;
		this.urls = urls;
		this.width = width;
		this.height = height;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LicenseImageView imageView = new LicenseImageView(activity);
		imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
		imageView.setImageScaleType(mode);
		// Missing urls are stored as empty strings, which the image loader rejects.
		if (!urls[position].equals("")) {
			imageView.setImageByUrl(urls[position]);
		}
		// The same three values the page's cover image shows.
		imageView.setLicenseInfo(authorLinks[position], pictureLinks[position], licenses[position]);
		return imageView;
	}
}
