/*
 * A compound view that shows a picture with an info icon and an optional photo-count badge,
 * inflated from license_imageview into itself. Every constructor ends in the three-argument form,
 * which finds the child views and then applies drawables from XML attributes. Callers load the
 * picture by URL, pick a scale type and supply the license strings. Tapping the info icon opens a
 * dialog that renders those strings as HTML with clickable links.
 */
package com.beldario.appid1443.images;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.map_module.contact_page.ContactPageFragment;

import java.util.logging.Logger;

public class LicenseImageView extends RelativeLayout
{
	Logger logger = Helper.getMyLog(ContactPageFragment.class.getName());
	
	/**
	 * Context given at construction, used by Picasso and by the license dialog.
	 */
	Context c;
	ImageView image;
	ImageView infoImage;
	ImageView morePhotoImage;
	TextView photoAmountText;
	
	public LicenseImageView(Context context) {
        this(context, null);
    }
 
    public LicenseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    public LicenseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        // Must follow init, because setAttrs sets drawables on the child views that init looks up.
        setAttrs(attrs);
    }
    
    private void init(Context context)
    {
    	logger.info("Init LicenceImageView");
    	c = context;
    	inflate(c, R.layout.license_imageview, this);
    	image = (ImageView) findViewById(R.id.license_imageview_image);
    	infoImage = (ImageView) findViewById(R.id.license_imageview_info);
    	morePhotoImage = (ImageView) findViewById(R.id.license_imageview_more_photo);
    	photoAmountText = (TextView) findViewById(R.id.license_imageview_photo_amount);
    }
    
    private void setAttrs(AttributeSet attrs)
    {
    	if(attrs != null)
    	{
    		final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.LicenseImageView, 0, 0);
    		// Attributes are read by index: 0 goes to the main picture and 1 to the info icon.
    		this.setDefaultImage(ta.getDrawable(0));
    		this.setInfoImage(ta.getDrawable(1));
    		
    		ta.recycle();
    	}
    }
    
    /**
     * Makes the info icon visible and binds the three strings into its click listener. The dialog
     * is built fresh on each tap, so calling this again replaces the strings.
     */
    public void setLicenseInfo(final String author, final String linkToImage, final String linkToLicense)
    {
    	infoImage.setVisibility(View.VISIBLE);
    	infoImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				View view = View.inflate(c, R.layout.license_imageview_alert, null);
				TextView text = (TextView) view.findViewById(R.id.license_imageview_alert_author);
				TextView license = (TextView) view.findViewById(R.id.license_imageview_alert_license);
				TextView link = (TextView) view.findViewById(R.id.license_imageview_alert_link);
				
				// LinkMovementMethod makes links in the parsed HTML tappable inside the dialog.
				text.setMovementMethod(LinkMovementMethod.getInstance());
				text.setText(Html.fromHtml(author));
				
				license.setMovementMethod(LinkMovementMethod.getInstance());
				license.setText(Html.fromHtml(linkToLicense));
				
				link.setMovementMethod(LinkMovementMethod.getInstance());
				link.setText(Html.fromHtml(linkToImage));
				
				builder.setView(view);
				// The listener is empty, so the OK button only closes the dialog.
				builder.setPositiveButton(c.getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				
				builder.show();
			}
		});
    }
    
    public void setDefaultImage(Drawable d)
    {
    	image.setImageDrawable(d);
    }
    
    /**
     * The same large placeholder shows while loading and stays if loading fails.
     */
    public void setImageByUrl(String url)
    {
    	Picasso.with(c).load(url).error(R.drawable.ic_noimage_big).placeholder(R.drawable.ic_noimage_big).into(image);
    }
    
    public void setImageScaleType(int type)
    {
    	// Codes 0 to 3 select CENTER_CROP, CENTER, CENTER_INSIDE and FIT_CENTER; any other value
    	// leaves the current scale type unchanged.
    	if(type == 0)
    		image.setScaleType(ScaleType.CENTER_CROP);
    	else if(type == 1)
    		image.setScaleType(ScaleType.CENTER);
    	else if(type == 2)
    		image.setScaleType(ScaleType.CENTER_INSIDE);
    	else if(type == 3)
    		image.setScaleType(ScaleType.FIT_CENTER);
    }
    
    public void setInfoImage(Drawable d)
    {
    	infoImage.setImageDrawable(d);
    }
    
    /**
     * Shows the more-photo icon and the count text; nothing in this class hides them again.
     */
    public void setPhotoAmount(String amount)
    {
    	morePhotoImage.setVisibility(View.VISIBLE);
    	photoAmountText.setVisibility(View.VISIBLE);
    	photoAmountText.setText(amount);
    }
}
