/*
 * Turns an action type string, plus an optional url and title, into an Intent and starts it, all
 * inside the constructor, so callers just write new IntentChooser(...) and drop the object. Each
 * type matches at most one branch, and that branch builds either an explicit activity intent or an
 * implicit view, call or mail intent. Two types start their own activity and skip the rest of the
 * method through the else chains. Every other intent that was built is checked with
 * resolveActivity, given the url and title as extras, and started. When no intent was built, an
 * alert with one OK button is shown instead.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.appid1443.R;
import com.beldario.appid1443.billing.BillingActivity;
import com.beldario.appid1443.binder_module.BindActivity;
import com.beldario.appid1443.binder_module.RegionBindActivity;
import com.beldario.appid1443.cart_module.BusketActivity;
import com.beldario.appid1443.cart_module.CartDeliveryTypeActivity;
import com.beldario.appid1443.catalog_module.ProductPageActivity;
import com.beldario.appid1443.catalog_module.ProductsActivity;
import com.beldario.appid1443.flights.FlightsSearchActivity;
import com.beldario.appid1443.images.ImageActivity;
import com.beldario.appid1443.invitation.InvitationMapActivity;
import com.beldario.appid1443.map_module.CategoriesListActivity;
import com.beldario.appid1443.map_module.FavoriteMapActivity;
import com.beldario.appid1443.map_module.MapActivity;
import com.beldario.appid1443.map_module.RoutingActivity;
import com.beldario.appid1443.map_module.contact_page.ContactActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.route.RouteActivity;
import com.beldario.appid1443.preferences.SettingsActivity;
import com.beldario.appid1443.text_module.StaticPageActivity;
import com.beldario.appid1443.web_module.WebActivity;

public class IntentChooser {

	final String LOG_TAG = "IntentChooser";

	/**
	 * type must be non-null, since every branch calls a method on it; url and title may be null,
	 * and then their extras are simply not added.
	 */
	public IntentChooser(Context context, String type, String url, String title) {

		Log.d(LOG_TAG, type);

		Intent i = null;

		// A null url leaves i null, so "link" without a url ends in the alert at the bottom.
		if (type.equals("link") && url != null) {

			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		}

		if (type.equals("static")) {

			i = new Intent(context, StaticPageActivity.class);

		}

		// Only this check ignores case, so "Search" or "SEARCH" also open the map with both flags
		// set.
		if (type.equalsIgnoreCase("search")) {

			i = new Intent(context, MapActivity.class);
			i.putExtra("isNeedShowSearch", true);
			i.putExtra("backToMainMenu", true);
		}

		// "favorites" and "map_editable" open the same FavoriteMapActivity and differ only in the
		// map_trigger extra ("list" against "online_map"); "mymap" opens it with no trigger at
		// all.
		if (type.equals("favorites")) {

			i = new Intent(context, FavoriteMapActivity.class);

			i.putExtra("map_trigger", "list");

		}

		if (type.equals("route")) {

			i = new Intent(context, RouteActivity.class);
			i.putExtra("map_trigger", "list");

		}

		if (type.equals("map")) {

			i = new Intent(context, MapActivity.class);

		}

		if (type.equals("flights")) {

			i = new Intent(context, FlightsSearchActivity.class);

		}

		if (type.equals("picture")) {

			i = new Intent(context, ImageActivity.class);

		}

		if (type.equals("invitation")) {

			i = new Intent(context, InvitationMapActivity.class);

		}

		if (type.equals("add_company")) {

			i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://company-portal.example/client/reg"));

		}

		if (type.equals("map_editable")) {

			i = new Intent(context, FavoriteMapActivity.class);

			i.putExtra("map_trigger", "online_map");

		}

		if (type.equals("apps_relations")) {

			i = new Intent(context, BindActivity.class);

		}

		if (type.equals("easy_apps_relations")) {

			i = new Intent(context, RegionBindActivity.class);

		}

		if (type.equals("settings")) {

			i = new Intent(context, SettingsActivity.class);

		}

		if (type.equals("product")) {

			i = new Intent(context, ProductsActivity.class);

		}

		// Started for a result rather than through the shared start below, so context must be an
		// Activity, and the result reaches it under request code 6546 with no url or title extras
		// attached.
		if (type.equals("routing_from_easy_map")) {

			Intent j = new Intent(context, RoutingActivity.class);
			// Request code of the routing result
			((Activity) context).startActivityForResult(j, 6546);

		} else {

			if (type.equals("routing")) {

				i = new Intent(context, RoutingActivity.class);

			}

			if (type.equals("product_page")) {

				i = new Intent(context, ProductPageActivity.class);

			}

			if (type.equals("mymap")) {

				i = new Intent(context, FavoriteMapActivity.class);

			}

			if (type.equals("webview")) {

				i = new Intent(context, WebActivity.class);

			}

			if (type.equals("categories_list")) {

				i = new Intent(context, CategoriesListActivity.class);

			}

			if (type.equals("contact")) {

				i = new Intent(context, ContactActivity.class);

			}

			// setFlags replaces any existing flags; with CLEAR_TOP, an EasyMapActivity already in
			// the task is brought forward and the activities above it are finished.
			if (type.equals("main")) {

				i = new Intent(context, EasyMapActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			}

			// "review" and "link_to_single_guide" build the same store details link, the first
			// from this app's own package name, the second from url taken as a package name.
			if (type.equals("review")) {

				String app_package_name = context.getPackageName();

				Intent j = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + app_package_name));

				i = j;
			}

			if (type.equals("link_to_single_guide")) {

				String app_package_name = url;

				Intent j = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + app_package_name));

				i = j;
			}

			// url is the mail address; Uri.fromParts escapes it into a mailto URI, and
			// ACTION_SENDTO narrows the handlers to ones that accept such a URI.
			if (type.equals("contact_us")) {

				Intent j = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", url, null));
				j.putExtra(Intent.EXTRA_SUBJECT, "Вопрос по гиду");

				i = j;
			}

			if (type.equals("busket")) {

				i = new Intent(context, BusketActivity.class);

			}

			// The number comes from the "telephone" preference, which MyPreferencesManager returns
			// as "" when unset, giving a bare "tel:" URI; "tel" below takes the number from url
			// instead.
			if (type.equals("call")) {

				i = new Intent(Intent.ACTION_CALL);
				i.setData(Uri.parse("tel:"
						+ new MyPreferencesManager(context)
								.loadStringPreferences("telephone")));

				Log.d(LOG_TAG, "Звоним по номеру: "
						+ new MyPreferencesManager(context)
								.loadStringPreferences("telephone"));

			}

			if (type.equals("tel")) {

				i = new Intent(Intent.ACTION_CALL);

				i.setData(Uri.parse("tel:" + url));

			}

			// Started at once through a chooser, so this branch bypasses the resolve check, the
			// url and title extras and the alert.
			if (type.equals("email")) {

				final Intent j = new Intent(Intent.ACTION_SEND);
				j.setType("plain/text");

				j.putExtra(Intent.EXTRA_EMAIL, new String[] { url });
				j.putExtra(Intent.EXTRA_SUBJECT,
						"Вопрос отправлен из мобильного приложения");

				// This second setType replaces the "plain/text" set above; only "text/plain"
				// reaches the chooser.
				j.setType("text/plain");
				context.startActivity(Intent.createChooser(j, "Отправка письма..."));

			} else {

				if (type.equals("site")) {

					Uri addr = null;
					// Uri.parse throws on a null url; the catch leaves addr null, so i stays null
					// and the alert is shown.
					try {
						addr = Uri.parse(url);
					} catch (Exception e) {
					}
					if (addr != null) {
						i = new Intent(Intent.ACTION_VIEW, addr);
					}
				}

				if (type.equals("premium_access")) {

					i = new Intent(context, BillingActivity.class);

				}

				if (type.equals("goToDeliveryType")) {

					// context must be the BusketActivity itself or the cast throws; with an empty
					// basket, i stays null and the alert appears.
					if (((BusketActivity) context).hasBasketItems()) {

						i = new Intent(context, CartDeliveryTypeActivity.class);

					}
				}

				// When no installed app handles the intent (for example a market link on a device
				// without a store), it is dropped without any message, because i is not null and
				// the alert below is skipped.
				if (i != null && i.resolveActivity(context.getPackageManager()) != null) {

					// The extras go on implicit intents too, so "link" or "tel" carry their url
					// both in the data and as the "url" extra.
					if (url != null) {

						i.putExtra("url", url);

					}

					if (title != null) {

						i.putExtra("title", title);

					}

					try {
						Log.d(LOG_TAG, "Start Activity");
						context.startActivity(i);
					} catch (ActivityNotFoundException e) {
						Log.d(LOG_TAG, "ActivityNotFoundException");

					}

				}

				// Reached when no branch matched, or a branch declined: "link" with no url, a
				// "site" whose url would not parse, or an empty basket.
				if (i == null && !type.equals("search")) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setMessage(context.getString(R.string.start_update_requited));
					dialog.setPositiveButton(
							context.getResources().getString(
									R.string.default_ok),
							new DialogInterface.OnClickListener() {

								// The button only closes the dialog.
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});

					dialog.show();

				}

			}

		}

	}

}
