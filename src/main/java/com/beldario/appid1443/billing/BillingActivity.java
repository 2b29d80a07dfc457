package com.beldario.appid1443.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.b.a.a.ak;
import com.google.b.a.a.o;
import com.beldario.appid1443.helper.MyPreferencesManager;

public class BillingActivity extends Activity {
    private final String tag = "BillingActivity";

private o tracker;
	private MyPreferencesManager preferences;


    BillingHelper billingHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			billingHelper.handlePurchaseResult(resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = o.a(this);
		preferences = new MyPreferencesManager(this);
		tracker.a(
					ak.a("billing activity", "loads", "loads", null)
					.a());

        billingHelper = new BillingHelper(this, true);
        billingHelper.queryAfterDelay();

        billingHelper.showPurchaseDialog();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingHelper.billingService != null) {
			unbindService(billingHelper.serviceConnection);
		}
	}

}
