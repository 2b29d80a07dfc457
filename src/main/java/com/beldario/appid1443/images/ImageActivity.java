/*
 * Shows one picture with pinch zoom, plus an optional round button that opens a related link.
 * onCreate adds the image layout to the inherited mDrawer and takes the picture URL from the
 * intent, or from the last saved one. It starts an asynchronous load with Universal Image Loader,
 * whose callbacks hide the progress bar and refresh the zoom attacher, and then attaches a
 * PhotoViewAttacher to the same ImageView. The action bar title comes from the title extra.
 */
package com.beldario.appid1443.images;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.views.BigCircleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends SubActivity
{
	final String logTag = "ImageActivity";
    ProgressBar progressBar;
    /**
     * Created at the end of onCreate, after the load has started; the loader callbacks read this
     * field and skip the refresh while it is still null.
     */
    PhotoViewAttacher photoAttacher;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService("layout_inflater");
        View child = inflater.inflate(R.layout.image, null, false);
    	// Index 0 places the image layout before any children mDrawer already holds.
    	mDrawer.addView(child, 0);
        
        Intent i = this.getIntent();
        MyPreferencesManager manager = new MyPreferencesManager(this);
        ImageView image = (ImageView) findViewById(R.id.image_image);
        
        // A non-empty url extra is saved to preferences. When the extra is missing or empty, the
        // last saved URL is used instead, so a restart without the extra still shows the previous
        // picture.
        String picUrl = i.getStringExtra("url");
        if(picUrl != null && !picUrl.equals(""))
        {
        	manager.saveStringPreferences("image_activity_pic_url", picUrl);
        }
        else
        	picUrl = manager.loadStringPreferences("image_activity_pic_url");
        
        final BigCircleView circle = (BigCircleView) this.findViewById(R.id.image_circle);
        final String clickUrl = i.getStringExtra("click_url");
        Log.d(logTag ,"click url = " + clickUrl);
        // The round button appears only for a non-empty click_url. Tapping it passes that URL to
        // IntentChooser with the kind "site"; otherwise the button is set to GONE and takes no
        // space.
        if(clickUrl != null && !clickUrl.equals(""))
        {
        	ColorsManager cm = new ColorsManager(this);
        	int color = cm.getTitleColor();
        	circle.setImageResource(R.drawable.ic_open_in_browser_white_24dp);
        	circle.setPressedBackground(color);
        	circle.setVisibility(View.VISIBLE);
        	circle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d(logTag, "click");
					new IntentChooser(ImageActivity.this,"site", clickUrl, null);
					
				}
			});
        }
        else
        	circle.setVisibility(View.GONE);
        
        progressBar = (ProgressBar) this.findViewById(R.id.image_progress_bar);

        Log.d(logTag, "pic url= " + picUrl);
        if(picUrl != null && !picUrl.equals(""))
        {
        	ImageLoader imageLoader = ImageLoader.getInstance();
        	// The loader is a shared singleton, so it gets default settings only if nothing has
        	// initialised it yet.
        	if(!imageLoader.isInited())
        		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        	// Decoded bitmaps are kept in the memory cache, so opening the same URL again can
        	// reuse them.
        	imageLoader.displayImage(picUrl, image, new DisplayImageOptions.Builder().cacheInMemory(true).build(), new ImageLoadingListener()
        														{

																	// loading started
																	@Override
																	public void onLoadingStarted(String imageUri, View view)
																	{
																		progressBar.setVisibility(View.VISIBLE);
																	}

																	// loading finished with an image
																	@Override
																	public void onLoadingComplete(String imageUri,
																			View view, Bitmap loadedImage)
																	{
																		progressBar.setVisibility(View.GONE);
																		// photoAttacher is assigned below, after this call
																		// is made; a callback that runs earlier finds it
																		// null and skips the update, which the code below
																		// then performs.
																		if(photoAttacher != null)
																			photoAttacher.update();
																	}

																	// loading failed
																	@Override
																	public void onLoadingFailed(String imageUri,
																			View view, FailReason failReason)
																	{
																		progressBar.setVisibility(View.GONE);
																		if(photoAttacher != null)
																			photoAttacher.update();
																	}

																	// loading cancelled
																	@Override
																	public void onLoadingCancelled(String imageUri, View view)
																	{
																		progressBar.setVisibility(View.GONE);
																		if(photoAttacher != null)
																			photoAttacher.update();
																	}
        	
        														});
        }
    	// The attacher is created even when no URL was found. CENTER_CROP fills the view, and
    	// update() makes the attacher recompute its state for the current drawable.
    	photoAttacher = new PhotoViewAttacher(image);
    	photoAttacher.setScaleType(ScaleType.CENTER_CROP);
    	photoAttacher.update();
    }
	@Override
	public void setActionBarTitle()
	{
		ActionBar ab = this.getSupportActionBar();
		
		// The title is set only when a support action bar exists; a missing title extra passes
		// null.
		if(ab != null)
		{
			Intent i = this.getIntent();
			String title = i.getStringExtra("title");
			ab.setTitle(title);
		}
	}
}
