package com.beldario.appid1443.map_module.contact_page;

import android.content.Intent;
import android.view.View;

/**
 * The add-photo action of a contact page: remembers the point as the owner of the next upload and
 * opens the image picker. The picked image comes back to ContactPageActivity.onActivityResult
 * (request 799), which uploads it for ownerId.
 */
public class MyOnClikListener implements View.OnClickListener {
	final ContactPageActivity activity;
	final String pointId;

	public MyOnClikListener(ContactPageActivity activity, String pointId) {
		this.activity = activity;
		this.pointId = pointId;
	}

	@Override
	public void onClick(View v) {
		activity.ownerId = pointId;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 799);
	}
}
