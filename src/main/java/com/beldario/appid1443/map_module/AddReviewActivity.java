/*
 * Lets the user write a named review for the object whose server id arrives in the launching
 * Intent, then posts it. onCreate gives the send button a pressed and a normal background, stores
 * the "server_id" extra in a field, and wires the click listener. On a press the listener checks
 * both fields, sends a tracker event, posts four parameters through MyTaskPost and shows a thank-you
 * dialog whose OK button returns -1 to the caller and finishes the activity.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyTaskPost;
import com.beldario.appid1443.helper.SubActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddReviewActivity extends SubActivity {

	/**
	 * Assigned in onCreate from the static factory with this activity as Context, and used on each
	 * send press.
	 */
	EasyTracker tracker;
	/**
	 * Overwritten in onCreate by the Intent's "server_id" extra, which is null when the extra is
	 * absent.
	 */
	String serverId = "";
	public void setActionBarTitle() {}
	public void setTitleText(String title) {
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_review);
		super.loadLeftMenu();
		
		tracker = EasyTracker.getInstance(this);
		final EditText nameEdit = (EditText) findViewById(R.id.add_review_name_edittext);
		final EditText reviewEdit = (EditText)findViewById(R.id.add_review_text_edittext);
		TextView send = (TextView)findViewById(R.id.add_review_send_button);
        // A StateListDrawable picks the first added state set that matches, so the gray pressed
        // rectangle must be added before the empty-state rectangle; the other way round, the empty
        // set would match every state and the press color would never show.
        StateListDrawable states1 = new StateListDrawable();
        ShapeDrawable rect1 = new ShapeDrawable(new RectShape());
        rect1.getPaint().setColor(getResources().getColor(R.color.Gray));
        states1.addState(new int[] {android.R.attr.state_pressed},
        		rect1);
        ShapeDrawable rect2 = new ShapeDrawable(new RectShape());
        ColorsManager colorsManager = new ColorsManager(this);
        int titleColor = colorsManager.getTitleColor();
        rect2.getPaint().setColor(titleColor);
        states1.addState(new int[]{}, rect2);
        // setBackground only exists from API 16 (Jelly Bean); older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            send.setBackground(states1);
        } else {
            send.setBackgroundDrawable(states1);
        }
        Intent i = getIntent();
        this.serverId = i.getStringExtra("server_id");
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString();
				String review = reviewEdit.getText().toString();
				// An empty name or an empty review ends the click silently, with no event, no post
				// and no dialog.
				if (name.equals("")) return;
				else if (review.equals("")) return;
				tracker.send(MapBuilder.createEvent("contact page", "review", "send review press", null).build());
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair ("type", "review"));
				postParams.add(new BasicNameValuePair ("name", nameEdit.getText().toString()));
				postParams.add(new BasicNameValuePair ("review", reviewEdit.getText().toString()));
				postParams.add(new BasicNameValuePair ("server_id", serverId));
				MyTaskPost task = new MyTaskPost(AddReviewActivity.this, "add_review_to_object", postParams, null);
				task.execute("http://api.maps.example/map/api/saveDataFromApp");
				// The dialog is shown right after execute is called and does not wait for the
				// post's outcome.
				AlertDialog.Builder alert  = new AlertDialog.Builder(AddReviewActivity.this);
				alert.setMessage(getString(R.string.default_thank_you));
				alert.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// -1 is Activity.RESULT_OK, so the caller can tell a sent review from a
						// plain back press.
						setResult(-1);
						finish();
						
					}
				});
				alert.show();
			}
		});
		
	}
	
	/**
	 * Called by MyTaskPost with the server's status once the post is done. The thank-you dialog is
	 * already shown by then, so only a failure is reported, and only while the screen is still open.
	 */
	public void showResult(String status) {
		if (status.equals("success") || isFinishing()) return;
		AlertDialog.Builder alert  = new AlertDialog.Builder(AddReviewActivity.this);
		alert.setMessage("Error");
		alert.setPositiveButton(getString(R.string.default_ok), null);
		alert.show();
	}
	
}
