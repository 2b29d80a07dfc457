/*
 * Hosts the purchase flow for one in-app product. On creation it logs an analytics event and
 * builds a BillingHelper, which binds the billing service. It then schedules a delayed ownership
 * check and shows the purchase dialog at once. Purchase results come back through
 * onActivityResult, and the service is unbound in onDestroy.
 */
package com.beldario.appid1443.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.helper.MyPreferencesManager;

public class BillingActivity extends Activity {
    private final String tag = "BillingActivity";

private EasyTracker tracker;
	private MyPreferencesManager preferences;


    BillingHelper billingHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code that BillingHelper.startPurchase passes with the buy intent, so
		// only results from that purchase screen are forwarded.
		if (requestCode == 1001) {
			billingHelper.handlePurchaseResult(resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = EasyTracker.getInstance(this);
		preferences = new MyPreferencesManager(this);
		tracker.send(
					MapBuilder.createEvent("billing activity", "loads", "loads", null)
					.build());

        billingHelper = new BillingHelper(this, true);
        billingHelper.queryAfterDelay();

        billingHelper.showPurchaseDialog();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// billingService is set only after the bind connects, so the unbind is skipped when the
		// service never connected or has since disconnected.
		if (billingHelper.billingService != null) {
			unbindService(billingHelper.serviceConnection);
		}
	}

}
