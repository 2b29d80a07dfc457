/*
 * Wraps the Google Play in-app billing service for a single premium product. The constructor binds
 * the service asynchronously. Once it is connected, checkPurchases queries owned items, and
 * startPurchase requests a buy intent on a background task and launches it from the hosting
 * Activity, whose onActivityResult must call handlePurchaseResult. Ownership is kept both in the
 * premium field and in the offline_map_access preference as 1 or 0. The OK and cancel buttons of
 * its dialogs finish the hosting Activity when finishOnDismiss is set, so context has to be an
 * Activity.
 */
package com.beldario.appid1443.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    final String tag = "BillingHelper";

    /**
     * Stays null until onServiceConnected runs and becomes null again after a disconnect;
     * checkPurchases and BillingActivity.onDestroy test it before use.
     */
    public IInAppBillingService billingService;
    String premiumSku = "offline_map_access1443";
    /**
     * Starts false and is set only by checkPurchases and handlePurchaseResult, so until the
     * delayed check has run, the buy button always goes to startPurchase.
     */
    boolean premium = false;
    Context context;
    /**
     * When true, closing a result dialog or cancelling the purchase dialog finishes the Activity
     * held in context.
     */
    boolean finishOnDismiss = false;

    public ServiceConnection serviceConnection;


    MyPreferencesManager preferences;

    public BillingHelper(Context context, boolean finishOnDismiss) {
        this.context = context;
        this.finishOnDismiss = finishOnDismiss;

        preferences = new MyPreferencesManager(context);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        // Binds by explicit action and package. The connection callback arrives later on the main
        // thread, so billingService is still null when the constructor returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


	final void showAlreadyPremiumDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(context.getString(R.string.you_already_premium));
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton){
				if (finishOnDismiss) {
					((Activity) context).finish();
				}
			}
		});
		alert.show();

	}

	final void showErrorDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage("Billing error!");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton){
				if (finishOnDismiss) {
					((Activity) context).finish();
				}
			}
		});
		alert.show();

	}

	/**
	 * Calls getBuyIntent off the UI thread and maps its response code to one of three local
	 * results. Code 0 launches the buy intent with request code 1001. Code 7 is treated as already
	 * owned. Any other code, or a remote or send failure, counts as failure. onPostExecute then
	 * turns the result into a log line, the error dialog or the already-premium dialog.
	 */
	final void startPurchase() {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			private int failure = 0;
			private int success = 1;
			private int alreadyOwned = 2;

			@Override
			protected Integer doInBackground(Void... params) {
				Bundle buyIntentBundle = null;
				try {
					buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(),
							premiumSku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

					int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
					if (responseCode == 0) {
						// The purchase screen's result returns to the Activity's onActivityResult
						// with request code 1001, which passes it on to handlePurchaseResult.
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
                        return success;
					} else if (responseCode == 7) {
                        return alreadyOwned;
                    }

                    return failure;
				} catch (RemoteException e) {
                    Log.d(tag, "RemoteException");
				} catch (IntentSender.SendIntentException e) {
                    Log.d(tag, "SendIntentException");
				}
                return failure;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == success) {
                    Log.d(tag, "Billing is success");
				} else if (result == failure) {
                    showErrorDialog();
				} else {
					showAlreadyPremiumDialog();
				}
			}

		};
		// From Honeycomb on, execute() uses a serial executor, so the thread pool is named
		// explicitly to run this task in parallel with others.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			task.execute();
		}
	}



		/**
		 * Builds the offer dialog. The lowercased offline-map string is appended when
		 * isPaidNoteNeeded is true, and a full stop always ends the message. Buy makes the same
		 * choice as onBuyClicked; cancel only finishes the Activity if finishOnDismiss is set.
		 */
		public void showPurchaseDialog() {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			String text = context.getString(R.string.but_premium_you_will_get);
			if (isPaidNoteNeeded()) {
				text+= ", " + context.getString(R.string.map_offline_map).toLowerCase();
			}
			text += ".";
			alert.setMessage(text);
			alert.setPositiveButton(context.getString(R.string.buy), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					if (premium) {
						showAlreadyPremiumDialog();
					} else {
						startPurchase();
					}
				}
			});
			alert.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
					if (finishOnDismiss) {
						((Activity) context).finish();
					}
				}
			});
			// Back presses and outside touches don't dismiss it, so one of the two buttons has to
			// be pressed.
			alert.setCancelable(false);
			alert.show();

		}


	/**
	 * Succeeds only when resultCode is RESULT_OK, the purchase data is present and parses as JSON,
	 * and its productId equals premiumSku. In that case the flag and preference are set to premium
	 * and a confirmation dialog is shown. Any other outcome, including a JSON error, shows the
	 * error dialog.
	 */
	public void handlePurchaseResult(int resultCode, Intent data) {

		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Log.d(tag, "resultCode= " + resultCode);
        Log.d(tag, "purchaseData= " + purchaseData);
		if (resultCode == Activity.RESULT_OK && purchaseData != null) {
			try {
				JSONObject jo = new JSONObject(purchaseData);

                Log.d(tag, "jo= " + jo);
				String sku = jo.getString("productId");
                Log.d(tag, "sku= " + sku);
				if (sku != null && sku.equals(premiumSku)) {
					preferences.saveIntPreferences("offline_map_access", 1);
					premium = true;
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setMessage(context.getString(R.string.now_you_have_premium));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton){
							if (finishOnDismiss) {
								((Activity) context).finish();
							}
						}
					});
					alert.show();

				} else {
					showErrorDialog();
				}

			} catch (JSONException e) {
				showErrorDialog();
			}

		} else {
			showErrorDialog();
		}
	}


	/**
	 * Asks the service synchronously for owned in-app items. A match on premiumSku stores 1, sets
	 * premium, dismisses the optional wait dialog and returns true. With response code 0 and no
	 * match, it stores 0 and returns false. If the service is not connected, the code is not 0 or
	 * a RemoteException occurs, nothing is stored and the current premium value is returned.
	 */
	public boolean checkPurchases(final AlertDialog pleaseWaitDialog) {
		try {
			if (billingService != null) {
				Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
                Log.d(tag, "ownedItems= " + ownedItems);
                if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String>  ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // SKUs and purchase data come back as parallel lists, so index i gives the SKU
                    // of the i-th purchase.
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        String sku = ownedSkus.get(i);
                        Log.d(tag, "sku= " + sku);
                        if (sku != null && sku.equals(premiumSku)) {
                            preferences.saveIntPreferences("offline_map_access", 1);
                            premium = true;
                            Log.d(tag, "User is premium");

                            if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
                                pleaseWaitDialog.dismiss();
                            }
                            return premium;
                        }
                    }
                    Log.d(tag, "User isn't premium");
                    preferences.saveIntPreferences("offline_map_access", 0);
                    premium = false;
                }
            }
		} catch (RemoteException e) {
		}
		return premium;
	}



	public void onBuyClicked() {
		if (premium) {
			showAlreadyPremiumDialog();
		} else {
			startPurchase();
		}
	}
	/**
	 * True when the stored is_offline_map_paid value is anything but "0" and the device language
	 * differs from the stored start language. For example, "1" with start "en" and current "de"
	 * gives true, while "0" always gives false.
	 */
	public boolean isPaidNoteNeeded() {
		String isOfflineMapPaid = preferences.loadStringPreferences("is_offline_map_paid");
		String startDefaultLanguage = preferences.loadStringPreferences("start_default_language");
		String currentLanguage = Locale.getDefault().getLanguage();
		return !isOfflineMapPaid.equals("0")  &&  !startDefaultLanguage.equals(currentLanguage);

	}


	/**
	 * The Handler posts to the calling thread's looper, so checkPurchases runs there 1000 ms
	 * later. If the bind has not completed by then, billingService is null and the check does
	 * nothing.
	 */
	public void queryAfterDelay() {
        Log.d(tag, "makeNetworkQuery");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				checkPurchases(null);
			}
		}, 1000);
	}
}
