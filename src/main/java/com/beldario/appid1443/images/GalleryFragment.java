/*
 * Builds one page of an image gallery: reads the picture URL and its author, name and license
 * strings from the fragment arguments, and hands them to the LicenseImageView in the inflated
 * layout, which loads the picture and offers the license dialog.
 */
package com.beldario.appid1443.images;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid1443.R;

public class GalleryFragment extends Fragment
{
	LicenseImageView licenseView;
	
	public GalleryFragment()
	{
	}
	
	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Arguments must be set before the view is created, since every value below is read from
		// them.
		Bundle b = this.getArguments();
		String url = b.getString("pic_url");
		
		String licenseAuthor = b.getString("pic_author");
		String imageLicenseLink = b.getString("pic_name");
		String licenseLink = b.getString("pic_license");
		
		View v = inflater.inflate(R.layout.gallery_fragment, container, false);
		
		licenseView = (LicenseImageView) v.findViewById(R.id.gallery_fragment_image);
		licenseView.setLicenseInfo(licenseAuthor, imageLicenseLink, licenseLink);
		licenseView.setImageByUrl(url);
		// In LicenseImageView, type 3 selects FIT_CENTER.
		licenseView.setImageScaleType(3);
		
		return v;
	}
}
