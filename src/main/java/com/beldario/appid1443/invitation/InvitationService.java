/*
 * Background worker that fetches new coupons from the server, filters them by the categories the
 * user enabled, stores them in CouponTable and posts a notification. onHandleIntent checks the
 * network, loads the user status, tourist dates and category flags into fields, builds the request
 * URL, sends the analytics screen views and then starts an InvitationAsyncTask. When that task
 * finishes, it calls back into parseResponse and processResponse, which read the same category
 * fields. For that reason onHandleIntent has to fill them before the fetch starts. Each accepted
 * coupon is checked for duplicates and stored under a limit on non-favorite rows.
 */
package com.beldario.appid1443.invitation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.CouponTable;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONObject;

public class InvitationService extends IntentService {
    final String tag = "InvitationService";
    final String apiVersion = "2";

    /**
     * Fixed request code: together with FLAG_CANCEL_CURRENT, each new notification replaces the
     * pending intent of the previous one.
     */
    final int pendingIntentRequestCode = 261334;
    /**
     * A single notification id, so a later batch of coupons replaces the earlier notification
     * instead of adding another.
     */
    final int notificationId = 46411;

    /**
     * The limit counts only rows with is_favorite equal to 0; favorites are never removed by
     * saveCoupon.
     */
    final int maxStoredCoupons = 30;

    MyPreferencesManager preferences;

    String appId;

    String touristStartDate;
    String touristEndDate;

    /**
     * These per-category flags are filled from preferences in onHandleIntent and later read by
     * isCategoryEnabled, trackUserStatus and trackCategories.
     */
    boolean carsEnabled;
    boolean eventsEnabled;
    boolean medicineEnabled;
    boolean travelsEnabled;
    boolean financeEnabled;
    boolean animalsEnabled;
    boolean cinemaEnabled;
    boolean tourismEnabled;
    boolean clothesEnabled;
    boolean foodEnabled;
    boolean beautyEnabled;

    /**
     * True when the intent carried "from_activity"; in that case coupons are still stored, but no
     * notification is shown.
     */
    boolean fromActivity = false;
    /**
     * Set by saveCoupon on the first insert; processResponse shows a notification only when it is
     * true.
     */
    boolean hasNewCoupons = false;

    public InvitationService() {
        super("InvitationService");
    }

    /**
     * Reads, increments and stores the "launch_for_notifications" counter on every run that has a
     * network; the new value goes into the request URL. Example: a stored 4 becomes 5 and is sent
     * as launchCounter=5.
     */
    private int incrementLaunchCounter() {
        int launchCounter = preferences.loadIntPreferences("launch_for_notifications");
        launchCounter++;
        preferences.saveIntPreferences("launch_for_notifications", launchCounter);
        return launchCounter;
    }

    /**
     * Returns the parsed object, or null both for a null response and when the parser throws ParseException,
     * so callers only need one null check.
     */
    final Object parseResponse(String response) {
        if (response != null) {
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            try {
                return parser.parse(response);
            } catch (org.json.simple.parser.ParseException e1) {
                return null;
            }
        } else
            return null;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts any active network as available, without checking whether it is actually
        // connected.
        return activeNetworkInfo != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Turns one parsed coupon into a row for CouponTable, copying each known key as a string when
     * it is present. Returns null if the object cannot be cast to JSONObject, if its coupon_id already
     * exists in the table, or if its type is present but not enabled. A coupon with no coupon_id
     * skips the duplicate check, and one with no type skips the category check.
     */
    private ContentValues toContentValues(Object couponObject, CouponTable couponTable) {
        ContentValues contentValues = null;

        if (couponObject != null) {
            contentValues = new ContentValues();

            JSONObject couponJSONObject;

            try {
                couponJSONObject = (JSONObject) couponObject;
            } catch (Exception e) {
                return null;
            }

            Object textObject = couponJSONObject.get("text");
            if (textObject != null)
                contentValues.put("text", textObject.toString());

            Object serverIdObject = couponJSONObject.get("server_id");
            if (serverIdObject != null) {
                contentValues.put("server_id", serverIdObject.toString());
            }

            Object picUrlObject = couponJSONObject.get("pic_url");
            if (picUrlObject != null)
                contentValues.put("pic_url", picUrlObject.toString());

            Object picUrlCropObject = couponJSONObject.get("pic_url_crop");
            if (picUrlCropObject != null) {
                Log.d(tag, "picUrlCropObject.toString() = " + picUrlCropObject.toString());
                contentValues.put("pic_url_crop", picUrlCropObject.toString());
            }

            Object phoneObject = couponJSONObject.get("phone");
            if (phoneObject != null)
                contentValues.put("phone", phoneObject.toString());

            Object nameObject = couponJSONObject.get("name");
            if (nameObject != null)
                contentValues.put("name", nameObject.toString());

            Object latitudeObject = couponJSONObject.get("latitude");
            if (latitudeObject != null) {
                contentValues.put("latitude", latitudeObject.toString());
            }

            Object longitudeObject = couponJSONObject.get("longitude");
            if (longitudeObject != null) {
                contentValues.put("longitude", longitudeObject.toString());
            }

            Object mapIdObject = couponJSONObject.get("map_id");
            if (mapIdObject != null) {
                contentValues.put("map_id", mapIdObject.toString());
            }

            Object iconUrlObject = couponJSONObject.get("icon_url");
            if (iconUrlObject != null) {
                contentValues.put("icon_url", iconUrlObject.toString());
            }

            Object codeObject = couponJSONObject.get("code");
            if (codeObject != null) {
                contentValues.put("code", codeObject.toString());
            }

            Object siteObject = couponJSONObject.get("site");
            if (siteObject != null) {
                contentValues.put("site", siteObject.toString());
            }

            Object couponIdObject = couponJSONObject.get("coupon_id");
            if (couponIdObject != null) {
                if (!isCouponExists(couponIdObject.toString(), couponTable))
                    contentValues.put("coupon_id", couponIdObject.toString());
                else {
                    Log.d(tag, "Купон уже в БД");
                    return null;
                }
            }

            // Every new row starts as a non-favorite and is stamped with the current time in
            // milliseconds, which both the list order and the eviction order in saveCoupon rely
            // on.
            contentValues.put("is_favorite", false);
            contentValues.put("coupon_add_date", Calendar.getInstance().getTimeInMillis());

            Object typeObject = couponJSONObject.get("type");
            // The category check comes after the duplicate lookup, so a known coupon is rejected
            // as a duplicate even when its category is also disabled.
            if (typeObject != null) {
                if (!isCategoryEnabled(typeObject.toString())) {
                    Log.d(tag, "У пользователя не отмечена эта категория");
                    return null;
                }
                contentValues.put("type", typeObject.toString());
            }
        }

        return contentValues;
    }

    private Tracker getAnalyticsTracker(int currentUserStatus) {
        Tracker tracker;

        // Statuses 0 and 3 share one tracker, 1 and 2 each get their own, and every other value,
        // including 4, falls through to the last one.
        if (currentUserStatus == 0 || (currentUserStatus == 3))
            tracker = GoogleAnalytics.getInstance(InvitationService.this).getTracker("UA-XXXXXXXX-4");
        else if (currentUserStatus == 1)
            tracker = GoogleAnalytics.getInstance(InvitationService.this).getTracker("UA-XXXXXXXX-7");
        else if (currentUserStatus == 2)
            tracker = GoogleAnalytics.getInstance(InvitationService.this).getTracker("UA-XXXXXXXX-8");
        else
            tracker = GoogleAnalytics.getInstance(InvitationService.this).getTracker("UA-XXXXXXXX-9");

        return tracker;
    }

    /**
     * Maps the coupon's type to a localized category title for the notification text; an unknown
     * or missing type, or an object that is not a JSONObject, yields an empty string.
     */
    private String getCategoryName(Object couponObject) {
        String categoryTitle = "";

        if (couponObject != null) {
            JSONObject couponJSONObject;

            try {
                couponJSONObject = (JSONObject) couponObject;
            } catch (Exception e) {
                return categoryTitle;
            }

            String couponCategory = "";
            Object typeObject = couponJSONObject.get("type");
            if (typeObject != null)
                couponCategory = typeObject.toString();

            if (couponCategory.equals("cars"))
                categoryTitle = getString(R.string.cars);
            else if (couponCategory.equals("events"))
                categoryTitle = getString(R.string.events);
            else if (couponCategory.equals("medicine"))
                categoryTitle = getString(R.string.medicine);
            else if (couponCategory.equals("travels"))
                categoryTitle = getString(R.string.travels);
            else if (couponCategory.equals("finance"))
                categoryTitle = getString(R.string.finance);
            else if (couponCategory.equals("animals"))
                categoryTitle = getString(R.string.animals);
            else if (couponCategory.equals("cinema"))
                categoryTitle = getString(R.string.cinema);
            else if (couponCategory.equals("tourism"))
                categoryTitle = getString(R.string.tourism_in_the_city);
            else if (couponCategory.equals("clothes"))
                categoryTitle = getString(R.string.clothes);
            else if (couponCategory.equals("food"))
                categoryTitle = getString(R.string.food_and_drinks);
            else if (couponCategory.equals("beauty"))
                categoryTitle = getString(R.string.beauty_and_healthy);
        }

        return categoryTitle;
    }

    private void saveCoupon(ContentValues contentValues, CouponTable couponTable) {
        // Lists the ids of non-favorite rows from oldest to newest, so index 0 is the eviction
        // candidate.
        SparseArray<HashMap<String, String>> items = couponTable.select(new String[]{"_id"}, "is_favorite=?",
                new String[]{"0"}, "coupon_add_date ASC");

        // Drop the oldest non-favorite coupon once the limit is reached
        if (items.size() >= maxStoredCoupons) {
            // Only one row is removed per insert. Example: with 30 non-favorites stored, the
            // oldest is deleted and the new row brings the count back to 30; favorites never count
            // toward the limit.
            HashMap<String, String> item = items.get(0);
            String index = item.get("_id");

            couponTable.delete("_id=?", new String[]{index});
        }

        hasNewCoupons = true;
        couponTable.insert(contentValues);
    }

    private void sendScreenView(Tracker tracker, String label) {
        // Every hit carries the app id and the device language along with the given label.
        tracker.send(MapBuilder.createEvent(appId, Locale.getDefault().getLanguage(), label, null)
                .build());
    }

    private void fetchInvitations(String url) {
        Log.d(tag, "Get new invitation by url = " + url);
        new InvitationAsyncTask(this, url).execute(new Void[0]);
    }

    private void showNotification(String title, String message, Intent intent) {
        // The intent opens InvitationMapActivity when the notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Resources resources = getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // A default text from R.string.info_error is set first; the title and message passed in
        // are then applied on top when they are non-null.
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(title)
                .setSound(notificationSound)
                .setContentTitle(resources.getString(R.string.info_error));

        if (title != null) {
            builder.setContentTitle(title);
        }

        if (message != null) {
            builder.setContentText(message);
        }

        Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Returns true when a single summary hit stands in for the per-category hits. For statuses 0
     * and 3 that means every category is enabled. For 1 it means exactly events, travels, tourism
     * and food are on. For 2 it means everything except tourism. In each of these cases the hit is
     * labeled "all". For 4, both tourist dates must be set and the label is "start-end". Any other
     * combination returns false.
     */
    private boolean trackUserStatus(int currentUserStatus, Tracker tracker) {
        boolean isAllTracked = false;

        if (currentUserStatus == 0 || (currentUserStatus == 3)) {
            if (carsEnabled && eventsEnabled &&
                    medicineEnabled && travelsEnabled &&
                    financeEnabled && animalsEnabled &&
                    cinemaEnabled && tourismEnabled &&
                    clothesEnabled && foodEnabled &&
                    beautyEnabled) {
                isAllTracked = true;
                sendScreenView(tracker, "all");
            }
        } else if (currentUserStatus == 1) {
            if (!carsEnabled && eventsEnabled &&
                    !medicineEnabled && travelsEnabled &&
                    !financeEnabled && !animalsEnabled &&
                    !cinemaEnabled && tourismEnabled &&
                    !clothesEnabled && foodEnabled &&
                    !beautyEnabled) {
                isAllTracked = true;
                sendScreenView(tracker, "all");
            }
        } else if (currentUserStatus == 2) {
            if (carsEnabled && eventsEnabled &&
                    medicineEnabled && travelsEnabled &&
                    financeEnabled && animalsEnabled &&
                    cinemaEnabled && !tourismEnabled &&
                    clothesEnabled && foodEnabled &&
                    beautyEnabled) {
                isAllTracked = true;
                sendScreenView(tracker, "all");
            }
        } else if (currentUserStatus == 4) {
            // The dates come from preferences loaded in onHandleIntent, which must run before this
            // method.
            if (!touristStartDate.equals("") && !touristEndDate.equals("")) {
                sendScreenView(tracker, touristStartDate + "-" + touristEndDate);
                isAllTracked = true;
            }
        }

        return isAllTracked;
    }

    private boolean isCouponExists(String couponId, CouponTable couponTable) {
        // A duplicate is any existing row with the same coupon_id, whether or not it is a
        // favorite.
        SparseArray<HashMap<String, String>> result = couponTable.select(new String[]{"_id"}, "coupon_id=?",
                new String[]{couponId});

        return (result.size() > 0);
    }

    /**
     * Sends one summary hit when the user's choice matches the status preset, otherwise one hit
     * per enabled category. Example: status 0 with only cars and food enabled fails the
     * all-enabled test in trackUserStatus, so two hits are sent, labeled "cars" and "food".
     */
    private void trackCategories() {
        int currentUserStatus = preferences.loadIntPreferences("user_status_tourist_or_not");
        Tracker tracker = getAnalyticsTracker(currentUserStatus);

        boolean isAllTracked = trackUserStatus(currentUserStatus, tracker);

        if (!isAllTracked) {
            if (carsEnabled)
                sendScreenView(tracker, "cars");
            if (eventsEnabled)
                sendScreenView(tracker, "events");
            if (medicineEnabled)
                sendScreenView(tracker, "medicine");
            if (travelsEnabled)
                sendScreenView(tracker, "travels");
            if (financeEnabled)
                sendScreenView(tracker, "finance");
            if (animalsEnabled)
                sendScreenView(tracker, "animals");
            if (cinemaEnabled)
                sendScreenView(tracker, "cinema");
            if (tourismEnabled)
                sendScreenView(tracker, "tourism");
            if (clothesEnabled)
                sendScreenView(tracker, "clothes");
            if (foodEnabled)
                sendScreenView(tracker, "food");
            if (beautyEnabled)
                sendScreenView(tracker, "beauty");
        }
    }

    /**
     * Called from InvitationAsyncTask.onPostExecute with the parsed response, which must be a JSONArray
     * of coupons; anything else is ignored.
     */
    void processResponse(Object couponsJSONObject) {
        if (couponsJSONObject != null) {
            org.json.simple.JSONArray couponsJSONArray;

            try {
                couponsJSONArray = (org.json.simple.JSONArray) couponsJSONObject;
            } catch (Exception e) {
                return;
            }

            CouponTable couponTable = new CouponTable(InvitationService.this);
            if (!couponTable.isTableExistsWithoutCreating())
                couponTable.createTable();

            int newNotificationsCount = 0;
            hasNewCoupons = false;
            // Space-separated titles of the categories that received coupons in this batch, used
            // as the notification message.
            String hasCategories = "";

            for (int loop = 0; loop < couponsJSONArray.size(); loop++) {
                Object couponObject = couponsJSONArray.get(loop);
                ContentValues contentValues = toContentValues(couponObject, couponTable);
                if (contentValues != null) {
                    String categoryTitle = getCategoryName(couponObject);
                    // Duplicates are filtered by substring containment, so an empty title is never
                    // appended because every string contains it.
                    if (!hasCategories.contains(categoryTitle))
                        hasCategories += (" " + categoryTitle);

                    // Counts only coupons that produced a row, so duplicates and disabled
                    // categories are left out of the number in the title.
                    newNotificationsCount++;

                    saveCoupon(contentValues, couponTable);
                }
            }

            // The database is closed before the notification is built; the counter and the title
            // text are already collected by then.
            couponTable.closeDatabase();

            if (hasNewCoupons && !fromActivity) {
                Intent intent = new Intent(InvitationService.this, InvitationMapActivity.class);
                // Example: three stored coupons give the new_offers string followed by " (3)".
                String title = getString(R.string.new_offers) + " (" + newNotificationsCount + ")";
                showNotification(title, hasCategories, intent);
            }
        }
    }

    private boolean isCategoryEnabled(String category) {
        // An unknown category string matches no clause and is treated as disabled.
        return (category.equals("cars") && carsEnabled) || (category.equals("events") && eventsEnabled) ||
                (category.equals("medicine") && medicineEnabled) || (category.equals("travels") && travelsEnabled) ||
                (category.equals("finance") && financeEnabled) || (category.equals("animals") && animalsEnabled) ||
                (category.equals("cinema") && cinemaEnabled) || (category.equals("tourism") && tourismEnabled) ||
                (category.equals("clothes") && clothesEnabled) || (category.equals("food") && foodEnabled) ||
                (category.equals("beauty") && beautyEnabled);
    }

    private int getNotificationIcon() {
        // From Lollipop on, a silhouette icon is used; older versions get the full-color icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouette : R.drawable.icon;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(tag, "Start service");

        // Without an active network the run ends here, and the launch counter is not incremented.
        if (isNetworkAvailable()) {
            preferences = new MyPreferencesManager(InvitationService.this);

            Settings mapSettings = new Settings();
            appId = mapSettings.getAppId(InvitationService.this);

            int launchCounter = incrementLaunchCounter();
            // The URL starts with language, app id, launch counter and API version; user status
            // and dates are appended below.
            String url = "https://api.example/api.php?action=invitation" +
                    "&lang=" + Locale.getDefault().getLanguage() + "&appId=" + appId + "&launchCounter=" + launchCounter + "&version=" + apiVersion;

            touristStartDate = preferences.loadStringPreferences("tourist_with_date_start_date");
            touristEndDate = preferences.loadStringPreferences("tourist_with_date_end_date");

            int currentUserStatus = preferences.loadIntPreferences("user_status_tourist_or_not");
            // Statuses 1 and 4 are both sent as tourist, 0 and 3 as all, 2 as resident; any other
            // value adds no userStatus parameter.
            if (currentUserStatus == 0 || (currentUserStatus == 3))
                url += "&userStatus=all";

            if (currentUserStatus == 1 || currentUserStatus == 4)
                url += "&userStatus=tourist";

            if (currentUserStatus == 2)
                url += "&userStatus=resident";

            // The dates are appended whenever both are non-empty, whatever the user status is.
            if (!touristStartDate.equals("") && !touristEndDate.equals(""))
                url += "&startDate=" + touristStartDate + "&endDate=" + touristEndDate;

            carsEnabled = preferences.loadBooleanPreferences("invitation_cars");
            eventsEnabled = preferences.loadBooleanPreferences("invitation_events");
            medicineEnabled = preferences.loadBooleanPreferences("invitation_medicine");
            travelsEnabled = preferences.loadBooleanPreferences("invitation_travels");
            financeEnabled = preferences.loadBooleanPreferences("invitation_finance");
            animalsEnabled = preferences.loadBooleanPreferences("invitation_animals");
            cinemaEnabled = preferences.loadBooleanPreferences("invitation_cinema");
            tourismEnabled = preferences.loadBooleanPreferences("invitation_tourism");
            clothesEnabled = preferences.loadBooleanPreferences("invitation_clothes");
            foodEnabled = preferences.loadBooleanPreferences("invitation_food");
            beautyEnabled = preferences.loadBooleanPreferences("invitation_beauty");

            boolean invitationSwitch = preferences.loadBooleanPreferences("invitation_switch");
            fromActivity = intent.getBooleanExtra("from_activity", false);

            // Nothing is tracked or fetched unless the master switch is on and at least one
            // category is enabled.
            if (invitationSwitch) {
                if (carsEnabled || eventsEnabled ||
                        medicineEnabled || travelsEnabled ||
                        financeEnabled || animalsEnabled ||
                        cinemaEnabled || tourismEnabled ||
                        clothesEnabled || foodEnabled ||
                        beautyEnabled) {
                    // Tracking runs before the fetch, using the flags loaded just above; the fetch
                    // itself finishes later through the async task.
                    trackCategories();
                    fetchInvitations(url);
                }
            }
        }
    }
}
