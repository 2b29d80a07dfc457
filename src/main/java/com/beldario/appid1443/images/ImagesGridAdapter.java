/*
 * Supplies square, center-cropped thumbnails for a grid from an array of image URLs, loading each
 * one with Picasso. The author, name and license arrays are kept in step with the URLs. They are
 * only forwarded to MapGalleryActivity, together with the tapped position, when a thumbnail is
 * clicked.
 */
package com.beldario.appid1443.images;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView.ScaleType;

import com.squareup.picasso.Picasso;
import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.MapGalleryActivity;

final class ImagesGridAdapter extends BaseAdapter
{
	final Context context;
	String[] urls = null;
	String[] authors = null;
	String[] names;
	String[] licenses;
	
	public ImagesGridAdapter(Context c, String[] pics, String[] pic_authos, String[] pic_names, String[] pic_licenses)
	{
		context = c;
		urls = pics;
		authors = pic_authos;
		names = pic_names;
		licenses = pic_licenses;
	}
	
	/**
	 * Position indexes urls directly, so it must be below urls.length.
	 */
	public String getUrl(int position)
	{
		return urls[position];
	}

	@Override
	public int getCount()
	{
		return urls.length;
	}

	@Override
	public Object getItem(int position)
	{
		return getUrl(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
    {
		// A recycled view can be cast directly, because this adapter returns only SquareImageView
		// instances.
		SquareImageView iv = (SquareImageView) convertView;

		if (iv == null)
		{
			iv = new SquareImageView(context);
			iv.setScaleType(ScaleType.CENTER_CROP);
		}
		String url = getUrl(position);
		// fit() waits for the view's size before resizing, and the same small placeholder covers
		// both loading and failure.
		Picasso.with(context).load(url).centerCrop()
				.placeholder(R.drawable.ic_noimage_small)
				.error(R.drawable.ic_noimage_small).fit().into(iv);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// authors is checked for null, since the authors extra may be
				// missing.
				if(urls != null && authors != null && authors.length > 0)
		        {
					Intent i = new Intent(context, MapGalleryActivity.class);
					
					i.putExtra("pics_urls", urls);
					i.putExtra("pics_authors", authors);
					i.putExtra("pics_names", names);
					i.putExtra("pics_licenses", licenses);
					i.putExtra("pic_position", position);
					
					context.startActivity(i);
		        }
			}
		});
		return iv;
    }
}
