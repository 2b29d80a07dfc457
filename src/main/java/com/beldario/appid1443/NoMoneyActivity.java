/*
 * Shows a screen whose background takes the title color from ColorsManager, with a close button
 * that finishes this activity.
 */
package com.beldario.appid1443;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.beldario.appid1443.helper.ColorsManager;

public class NoMoneyActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nomoney);
		
		RelativeLayout nomoney = (RelativeLayout)findViewById(R.id.nomoney_main);
		ColorsManager colorsManager = new ColorsManager(this);
		nomoney.setBackgroundColor(colorsManager.getTitleColor());
		
		Button nomoney_closeapp = (Button)findViewById(R.id.nomoney_closeapp);
		nomoney_closeapp.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() ends only this activity; other activities in the task remain.
				NoMoneyActivity.this.finish();
			}
		});
		
		
		
	}
}
