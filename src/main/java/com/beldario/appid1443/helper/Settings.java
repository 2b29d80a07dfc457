/*
 * Holds app-wide constants such as the app id, server URLs, feature flags and analytics tracker
 * ids, and builds per-app URLs and database file names from them. Each builder goes through
 * getAppId, which returns the fixed ID. Only when isUserCanChangeId is true does it read APP_ID
 * from preferences instead.
 */
package com.beldario.appid1443.helper;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Settings {

    public static final boolean isSecurityStart = false;
    public static final boolean isEasyMap = true;
    public static final boolean SHOW_OFFLINE_MAP = true;

    public static final String ID = "1443";

    public static final String DELIVERY_TYPE_URL = "http://delivery.example/api/json.php?option=get_delivery_condition" +
            "&app_id=";

    public static final String MAIN_URL = "http://portal.example";
    public static final String MAIN_URL2 = "http://api.portal.example";

    /**
     * The language is read once when the class initializes, so a later locale change appears only
     * after the process restarts.
     */
    public static final String CENTER_MENU = "/api.php?action=getMainMenu&lang="
            + Locale.getDefault().getLanguage() + "&appId=";

    public static final String left_menu = "http://portal.example/api/getLeftMenu/lang/" +
            Locale.getDefault().getLanguage() + "/appId/";

    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";

    public static final String POST_URL = "http://portal.example/map/api/saveDataFromApp";

    public static final boolean isSingle = false;

    /**
     * With ID "1443" this is "offline_map_access1443".
     */
    public static final String MAP_SKU = "offline_map_access"+Settings.ID;

    public static final int MENU_TYPE = 1;

    //умеет ли пользователь меня свой id после инсталяции?
    public static final boolean isUserCanChangeId = false;

    /**
     * -1 marks "not loaded yet"; the field is static, so the first getShowCart call on any
     * instance loads it and later calls reuse the cached value.
     */
    public static int showCart = -1;

    public int getShowCart(Context context) {
        if (showCart == -1) {
            showCart = new MyPreferencesManager(context).loadIntPreferences("showCart");
        }
        return showCart;
    }

    public String getCenterMenuUrl(Context context) {
        // With an English locale and the fixed id, the URL ends in "&lang=en&appId=1443".
        return Settings.MAIN_URL2 +
                Settings.CENTER_MENU + getAppId(context);
    }

    public String getLeftMenuUrl(Context context) {
        return Settings.left_menu + getAppId(context);
    }


    public String getAppId(Context context) {
        return isUserCanChangeId?
                new MyPreferencesManager(context).loadStringPreferences("APP_ID"): Settings.ID;
    }

    public String getDbFileName(Context context) {
        // Looks for main<id>.sqlite in the folder that holds user_db.sqlite; for id 1443 it
        // returns "main1443.sqlite" if that file exists and "main.sqlite" if it does not.
        String main_db_sharrow = context.getDatabasePath("user_db.sqlite").getParent() + "/main" + getAppId(context) + ".sqlite";
        return new File(main_db_sharrow).exists() ? "main" + getAppId(context) + ".sqlite" : "main.sqlite";
    }

    public String getDbFileNameIfDbNotExisting(Context context) {
        // Returns the per-app name without checking whether the file exists.
        return "main" + getAppId(context) + ".sqlite";
    }

    public String getDeliveryTypeUrl(Context context) {
        return Settings.DELIVERY_TYPE_URL + getAppId(context);
    }

    public static final int USER_DB_VERSION = 4;
    public static final boolean isLoadImagesFromWeb = true;

    public static final String ANALYTICS_FOR_RESIDENTS    =    "UA-00000000-8";
    public static final String ANALYTICS_FOR_TOURISTS     =    "UA-00000000-7";
    public static final String ANALYTICS_FOR_REMINDERS    =    "UA-00000000-5";
    public static final String ANALYTICS_FOR_SERVICES     =    "UA-00000000-4";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-00000000-9";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO =  "UA-00000000-6";
}
