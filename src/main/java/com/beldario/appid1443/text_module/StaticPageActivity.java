/*
 * Shows a text page described by a JSON object: onCreate binds the text, title and image views,
 * tints the title, then calls downloadJSON, which starts a MyTaskGet with the "url" intent extra
 * and this activity's tag. showPage takes a JSONObject, writes its "text" and "title" values into
 * the views, and either loads "pic_url" into the image view or hides that view.
 */
package com.beldario.appid1443.text_module;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyActivity;
import com.beldario.appid1443.helper.MyTaskGet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.simple.JSONObject;

public class StaticPageActivity extends MyActivity implements
		ActivityInterface {

	final String tag = "StaticPageActivity";

	TextView textView;

	TextView titleView;

	ImageView imageView;


	public void showPage(Object json) {

		// Any argument that is not a JSONObject throws ClassCastException here, while null passes
		// the cast and the method then does nothing.
		JSONObject obj = (JSONObject) json;

			if (obj != null) {

			// Both keys must be present, because toString on a missing value throws
			// NullPointerException.
			textView.setText(obj.get("text").toString());
			titleView.setText(obj.get("title").toString());
			// loading image with the image loader
			ImageLoader imageLoader = ImageLoader.getInstance();
			// ImageLoader is a process-wide singleton, so it is initialised only on first use,
			// with the default configuration built from this activity.
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			}

			// ImageScaleType.NONE shows the picture at its own size, and cacheInMemory keeps the
			// decoded bitmap for later displays.
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.NONE).cacheInMemory(true).build();

			Object object = obj.get("pic_url");


			// A missing key or an empty string hides the image instead of sending a request.
			if (object != null && !object.toString().equals("")) {
				String pic_url = object.toString();
				imageLoader.displayImage(pic_url, imageView, displayImageOptions);


			} else {


				// GONE rather than INVISIBLE, so the empty image takes no space in the layout.
				imageView.setVisibility(View.GONE);


			}
		}
	}

	@Override
	public void downloadJSON() {
		MyTaskGet taskGet = new MyTaskGet(this, tag);

		String[] url = new String[1];

		url[0] = getIntent().getStringExtra("url");


		// Without a "url" extra no task is started and the page stays empty.
		if (url[0] != null) {

			taskGet.execute(url);

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.static_page);

		textView = (TextView) findViewById(R.id.static_text);

		imageView = (ImageView) findViewById(R.id.static_image);

		titleView=(TextView)findViewById(R.id.static_title);

		ColorsManager colorsManager = new ColorsManager(this);

		titleView.setTextColor(colorsManager.getTitleColor());


		// Runs only after the views are bound, because showPage writes into them.
		downloadJSON();

	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
	}


}
