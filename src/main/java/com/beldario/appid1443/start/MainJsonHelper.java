/*
 * Loads the startup configuration JSON, stores its settings and decides how the start screen gets
 * a usable local database. loadMainJson tries the copy cached in the app's files directory. If
 * there is none and no database hash has been saved yet, it falls back to a bundled asset chosen
 * by device language. parseMainJson writes the object back to that cache, copies many fields into
 * preferences and sets several fields on the shared StartActivity. It then ends in exactly one
 * outcome: a download prompt, initDatabase, finishStart or checkDatabase. The cache written here
 * is what readJsonFile finds on a later launch.
 */
package com.beldario.appid1443.start;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MainJsonHelper {

    /**
     * Shared start screen; supplies preferences, app id and assets, and receives the parsed values
     * and the final callbacks.
     */
    StartActivity activity;
    /**
     * Receives every analytics event sent from this helper.
     */
    EasyTracker tracker;
    /**
     * Holds the "download POI" prompt, which is shown only when no database hash is stored yet;
     * nothing else in this class reads it.
     */
    AlertDialog dialog;
    final String logTag = "MainJsonHelper";

    public MainJsonHelper(StartActivity startActivity, EasyTracker tracker) {
        this.activity = startActivity;
        this.tracker = tracker;
    }

    //Write
    private void writeJsonFile(String str) {
        // The name includes the activity's appId, so each app id has its own cache. readJsonFile
        // builds the identical path, so the two must stay in step.
        File file = new File(activity.getFilesDir(), "main_json_" + activity.appId);

        try {
            // A failed write is only logged; parsing goes on, and the next launch simply finds no
            // cache or an older one.
            FileUtils.writeStringToFile(file, str);
        } catch (IOException e) {
            Log.d(logTag, "File write failed: " + e.toString());
        }
    }

    //Read
    private Object readJsonFile() {

        // Same path as writeJsonFile; on first launch the file does not exist yet.
        File file = new File(activity.getFilesDir(), "main_json_" + activity.appId);

        String jsonText = null;

        try {
            // A missing or unreadable file lands in the IOException branch, since commons-io
            // reports a missing file as FileNotFoundException.
            jsonText = FileUtils.readFileToString(file);
        } catch (IOException e) {
            Log.d(logTag, "File read failed: " + e.toString());
            return null;
        }

        Object object = null;
        JSONParser jsonParser = new JSONParser();
        try {
            object = jsonParser.parse(jsonText);
        } catch (ParseException e) {
            // an unparsable cached file is treated as missing
        }

        // Null means either the read or the parse failed; loadMainJson handles both the same way.
        return object;
    }

    /**
     * Falls back to the database bundled in assets when no usable table exists yet, then hands
     * control back to the activity.
     */
    final void initDatabase() {

                // The database file name comes from Settings, so this opens the same file the rest
                // of the app uses.
                MainMenu databaseHelper = new MainMenu(activity, new Settings().getDbFileName(activity));

                // The bundled copy is used only when the table is missing, so an existing database
                // is never overwritten here.
                if (!databaseHelper.isTableExistsWithoutCreating()) {
                    databaseHelper.copyDatabaseFromAsset();
                }

                // Checked again after the copy: if the asset copy produced the table, startup
                // finishes; otherwise the activity's own database check takes over.
                if (databaseHelper.isTableExistsWithoutCreating()) {
                    tracker.send(MapBuilder.createEvent("start", "main json", "db exist, copied", null).build());
                    activity.finishStart();
                } else
                    activity.checkDatabase();

                //Close
                databaseHelper.closeDatabase();

    }

    /**
     * Treats any non-null active network entry as available; its connection state is not examined.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Returns the cached JSON, or null when a database hash is already stored (parseMainJson then
     * routes null to checkDatabase), or else the parsed language-specific asset, or null if that
     * also fails.
     */
    public Object loadMainJson() {
        tracker.send(MapBuilder.createEvent("start", "main json", "finish download success object==null", null).build());

        Object object = readJsonFile();

        if (object == null) {
            // A non-empty stored hash means a database was set up before, so no bundled JSON is
            // loaded and the method returns null.
            if (!activity.preferences.loadStringPreferences(activity.sqliteHashKey).equals("")) {
                tracker.send(MapBuilder.createEvent("start", "main json", "finish download success object==null have data", null).build());
                Log.d(logTag, "finish download success object==null have data");
            } else {
                tracker.send(MapBuilder.createEvent("start", "main json", "finish download success object==null no data", null).build());

                BufferedReader in = null;
                try {
                    // Only the language code is used; for example, German gives "de" and loads
                    // "de/main_json.txt", while Dutch ("nl") is not listed and falls to
                    // "en/main_json.txt".
                    String locale = Locale.getDefault().getLanguage();

                    if (locale.equals("ru") || locale.equals("de") || locale.equals("fr") ||
                            locale.equals("es") || locale.equals("pt") || locale.equals("it") ||
                            locale.equals("ja") || locale.equals("zh") || locale.equals("ko"))
                        locale += "/";
                    else
                        locale = "en/";

                    InputStream inputStream = activity.getAssets().open(locale + "main_json.txt");
                    in = new BufferedReader(
                            new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String temp;

                    // readLine drops line breaks, so the lines are joined with nothing between
                    // them before parsing.
                    while ((temp = in.readLine()) != null) {
                        sb.append(temp);
                    }
                    String jsonText = sb.toString();
                    JSONParser jsonParser = new JSONParser();
                    // On a parse or read failure the exception is caught below and object stays
                    // null.
                    object = jsonParser.parse(jsonText);

                } catch (ParseException e) {
                    Log.d(logTag, "ParseException");
                    tracker.send(MapBuilder.createEvent("start", "main json", "finish download success object==null ParseException", null).build());
                } catch (IOException e) {
                    Log.d(logTag, "IOException");
                    tracker.send(MapBuilder.createEvent("start", "main json", "finish download success object==null IOException", null).build());
                } finally {
                    // The reader is null if opening the asset failed, so it is only closed when it
                    // was created.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.d(logTag, "IOException 2");
                            tracker.send(MapBuilder.createEvent("start", "main json", "finish download object==null success IOException 2", null).build());
                        }
                    }
                }
            }
        }

        return object;
    }

    /**
     * Entry point after the download succeeds or fails. Null input goes straight to checkDatabase;
     * otherwise the fields are stored and the database decision is made.
     */
    public void parseMainJson(Object object) {
        if (object != null) {
            Log.d(logTag, "parseMainJson, obj!=null");
            tracker.send(MapBuilder.createEvent("start", "main json", "parse object!=null", null).build());
            // The top level is cast to a JSONObject, so a JSON array at the root cannot be handled
            // here.
            JSONObject obj = (JSONObject) object;

            String jsonString = obj.toJSONString();
            // The cache is rewritten on every parse, even when the object itself came from the
            // cache or an asset, so the next launch reads this copy.
            writeJsonFile(jsonString);

            MyPreferencesManager preferences = activity.preferences;

            // The "maps" array is stored on the activity as loader, for use beyond this method.
            activity.loader = (JSONArray) obj.get("maps");

            ImageLoader imageLoader = ImageLoader.getInstance();

            // The image loader is initialised only once per process; a second call to init is
            // skipped.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            }

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .build();
            // This detached view is only a target, so banner images get fetched and cached in
            // memory ahead of use.
            ImageView imageView = new ImageView(activity);

            // A stored value of 0 is taken to mean no account version was saved before.
            int accountVersion = preferences.loadIntPreferences("account_version");

            Object obj_account_version = obj.get("account_version");
            if (obj_account_version != null) {
                // If "account_version" is absent, counter keeps whatever value the activity
                // already had.
                activity.counter = Integer.valueOf(obj_account_version.toString());
            }
            // First run stores the version. Later, a higher one only puts update_url and the
            // version into mapIntent. For example, stored 3 and JSON 5 puts 5 into the intent
            // while the preference stays 3, so the same update is offered on each launch until
            // something else saves it.
            if (accountVersion == 0) {
                preferences.saveIntPreferences("account_version", activity.counter);
            } else if (activity.counter > accountVersion) {

                Object obj_update_url = obj.get("update_url");
                String updateUrl = obj_update_url.toString();
                activity.mapIntent.putExtra("update_url", updateUrl);
                activity.mapIntent.putExtra("account_version", activity.counter);
            }

            Object obj_isset_routers = obj.get("isset_routers");
            if (obj_isset_routers != null) {
                // Only the exact string "1" enables the guide; any other value stores 0, and an
                // absent key leaves the preference unchanged.
                if (obj_isset_routers.toString().equals("1")) preferences.saveIntPreferences("is_have_guide", 1);
                else preferences.saveIntPreferences("is_have_guide", 0);
            }

            Object banner_author = obj.get("banner_author");
            if (banner_author != null) {
                preferences.saveStringPreferences("banner_author", banner_author.toString());
            }

            Object banner_url = obj.get("banner_url");
            if (banner_url != null) {
                preferences.saveStringPreferences("top_banner_url", banner_url.toString());
                // Both banners load into the same throwaway view; what matters is the memory
                // cache, not the view.
                imageLoader.displayImage(banner_url.toString(), imageView, options);

            }

            Object banner_menu = obj.get("banner_menu");
            if (banner_menu != null) {
                preferences.saveStringPreferences("bottom_banner_url", banner_menu.toString());
                imageLoader.displayImage(banner_menu.toString(), imageView, options);
            }

            Object default_language = obj.get("default_language");
            if (default_language != null) {
                preferences.saveStringPreferences("start_default_language", default_language.toString());
            }

            Object map_borders = obj.get("map_borders");
            if (map_borders != null) {
                // Each corner key is saved under the border name written next to it, for example
                // ca_left_up as map_border_left.
                Object ca_left_up = ((JSONObject)map_borders).get("ca_left_up");
                if (ca_left_up != null) {
                    preferences.saveStringPreferences("map_border_left", ca_left_up.toString());
                }

                Object ca_left_down = ((JSONObject)map_borders).get("ca_left_down");
                if (ca_left_down != null) {
                    preferences.saveStringPreferences("map_border_bottom", ca_left_down.toString());
                }

                Object ca_right_down = ((JSONObject)map_borders).get("ca_right_down");
                if (ca_right_down != null) {
                    preferences.saveStringPreferences("map_border_right", ca_right_down.toString());
                }

                Object ca_right_up = ((JSONObject)map_borders).get("ca_right_up");
                if (ca_right_up != null) {
                    preferences.saveStringPreferences("map_border_top", ca_right_up.toString());
                }
            }

            // Empty-string defaults let the saves further down store "" when no offlineMap entry
            // is present.
            Object offline_map_url = "";
            Object offline_map_name = "";
            Object offline_map_file_size = "";

            Object offline_map_url_vector = "";
            Object offline_map_name_vector = "";
            Object offline_map_file_size_vector = "";

            Object offline_map_url_mbtiles = "";
            Object offline_map_name_mbtiles = "";
            Object offline_map_file_size_mbtiles = "";
            Object offline_map_scale_mbtiles = "";

            Object active = obj.get("active");
            Object telephone = obj.get("telephone");
            Object show_busket = obj.get("show_busket");
            Object show_map = obj.get("show_map");
            Object bottom_text = obj.get("bottom_text");
            Object navbar_background = obj.get("navbar_background");
            Object banner_text = obj.get("banner_text");

            Object offlineMap = obj.get("offlineMap");

            // The server may send offlineMap as an empty string instead of an object, so both null
            // and "" skip this block.
            if (offlineMap != null && !offlineMap.equals("")) {

                Object fileSizeV2 = ((JSONObject)offlineMap).get("fileSize_v2");
                // fileSize_v2 is saved at once, independent of the required-field check further
                // down.
                if (fileSizeV2 != null) preferences.saveStringPreferences("offline_map_file_size_v2", fileSizeV2.toString());

                Object obj_offline_map_url = ((JSONObject)offlineMap).get("url");
                Object obj_offline_map_name = ((JSONObject)offlineMap).get("name");
                Object obj_offline_map_file_size = ((JSONObject)offlineMap).get("fileSize");

                Object obj_offline_map_url_vector = ((JSONObject)offlineMap).get("vector_url");
                Object obj_offline_map_name_vector = ((JSONObject)offlineMap).get("vector_name");
                Object obj_offline_map_file_size_vector = ((JSONObject)offlineMap).get("vector_fileSize");

                Object obj_offline_map_url_mbtiles = ((JSONObject)offlineMap).get("mbtiles_url");
                Object obj_offline_map_name_mbtiles = ((JSONObject)offlineMap).get("mbtiles_name");
                Object obj_offline_map_file_size_mbtiles = ((JSONObject)offlineMap).get("mbtiles_fileSize");

                Object obj_offline_map_scale_mbtiles = ((JSONObject)offlineMap).get("map_scale");

                // These overwrite the "" defaults with the raw values; a key missing from
                // offlineMap becomes null here.
                offline_map_url = obj_offline_map_url;
                offline_map_name = obj_offline_map_name;
                offline_map_file_size = obj_offline_map_file_size;

                offline_map_url_vector = obj_offline_map_url_vector;
                offline_map_name_vector = obj_offline_map_name_vector;
                offline_map_file_size_vector = obj_offline_map_file_size_vector;

                offline_map_url_mbtiles = obj_offline_map_url_mbtiles;
                offline_map_name_mbtiles = obj_offline_map_name_mbtiles;
                offline_map_file_size_mbtiles = obj_offline_map_file_size_mbtiles;
                offline_map_scale_mbtiles = obj_offline_map_scale_mbtiles;
            }

            // The four listed fields decide whether the configuration is applied. Without all of
            // them nothing below is stored, and the activity's database check runs instead.
            if (active != null && telephone != null && show_busket != null && show_map != null) {
                preferences.saveStringPreferences("active", active.toString());
                preferences.saveStringPreferences("telephone", telephone.toString());
                // show_busket is parsed as an int and saved under the key showCart.
                preferences.saveIntPreferences("showCart", Integer.valueOf(show_busket.toString()));
                preferences.saveStringPreferences("show_map", show_map.toString());

                preferences.saveStringPreferences("bottom_text", bottom_text.toString());
                preferences.saveStringPreferences("banner_text", banner_text.toString());

                preferences.saveStringPreferences("offline_map_url", offline_map_url.toString());
                preferences.saveStringPreferences("offline_map_name", offline_map_name.toString());
                preferences.saveStringPreferences("offline_map_file_size", offline_map_file_size.toString());

                preferences.saveStringPreferences("offline_map_url_vector", offline_map_url_vector.toString());
                preferences.saveStringPreferences("offline_map_name_vector", offline_map_name_vector.toString());
                preferences.saveStringPreferences("offline_map_file_size_vector", offline_map_file_size_vector.toString());

                preferences.saveStringPreferences("offline_map_url_mbtiles", offline_map_url_mbtiles.toString());
                preferences.saveStringPreferences("offline_map_name_mbtiles", offline_map_name_mbtiles.toString());
                preferences.saveStringPreferences("offline_map_file_size_mbtiles", offline_map_file_size_mbtiles.toString());
                preferences.saveStringPreferences("offline_map_scale_mbtiles", offline_map_scale_mbtiles.toString());

                preferences.saveStringPreferences("latitude_center", obj.get("latitude_center").toString());
                preferences.saveStringPreferences("longitude_center", obj.get("longitude_center").toString());

                ColorsManager cm = new ColorsManager(activity);
                // The navbar colour array is turned into a colour with full alpha (255) and
                // applied as the title colour.
                cm.setTitleColor(ColorsManager.getColorByArray(navbar_background, 255));

                preferences.saveStringPreferences("is_offline_map_paid", obj.get("is_offline_map_paid").toString());
                preferences.saveStringPreferences("is_show_ads", obj.get("is_show_ads").toString());

                preferences.saveStringPreferences("admob_number", obj.get("admob_number").toString());

                Object admob_number_banner = obj.get("admob_number_banner");
                if (admob_number_banner != null) preferences.saveStringPreferences("admob_number_banner", admob_number_banner.toString());

                // The server type is parsed from its string form into an int before saving.
                preferences.saveIntPreferences("map_setting_type_server", Integer.valueOf(obj.get("map_setting_type_server").toString()));

                Object public_key = obj.get("public_key");
                if (public_key != null) {
                    preferences.saveStringPreferences("public_key", public_key.toString());
                }

                // Hash of the database already installed; it is empty when none has been set up.
                String dbHash = activity.preferences.loadStringPreferences(activity.sqliteHashKey);

                Object sqlite_hash = obj.get("sqlite_hash");
                // The server's hash is kept on the activity as pendingHash and compared with the
                // stored one below.
                activity.pendingHash = sqlite_hash.toString();

                Object sqliteSize = obj.get("sqlite_size");
                // dbFileSize is set only when a non-empty size is sent; otherwise it keeps its
                // previous value, which matters for the zero check below.
                if ((sqliteSize != null) && !sqliteSize.equals(""))
                    activity.dbFileSize = Float.valueOf(sqliteSize.toString());

                String sqliteUrl = obj.get("sqlite").toString();

                // An update is needed when no hash is stored or the hashes differ. For example,
                // stored "" gives an update, and equal hashes go straight to finishStart.
                if (dbHash.equals("") || !dbHash.equals(activity.pendingHash)) {

                    // The update flag is set before any prompt, so it is stored whichever button
                    // the user picks.
                    preferences.saveIntPreferences("is_db_need_update", 1);

                    // Skips all UI once the activity has already finished.
                    if (!activity.finished) {

                        final String finalSqliteUrl = sqliteUrl;

                        // A download is offered only with a known non-zero size and a URL;
                        // otherwise checkDatabase decides what to do.
                        if (activity.dbFileSize != 0 && !finalSqliteUrl.equals("")) {

                            // нужно заменить кем-то старый кем-то новый
                            if (!dbHash.equals("")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                builder.setMessage(activity.getString(R.string.database_available_for_use));

                                // OK downloads the new database; Cancel keeps the installed one
                                // and finishes startup.
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.startDbDownload(activity.dbFileSize, finalSqliteUrl);
                                    }
                                });
                                builder.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.finishStart();
                                    }
                                });

                                // Not cancellable, so the back key cannot dismiss it and one of
                                // the two buttons always continues startup.
                                builder.setCancelable(false);
                                builder.show();
                            } else {// нужно скачать кем-то новый, потому что старого нет

                                // Without a network, the prompt is skipped and the bundled
                                // database is used through initDatabase.
                                if (isNetworkAvailable()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                    builder.setMessage(activity.getString(R.string.download_poi));

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.startDbDownload(activity.dbFileSize, finalSqliteUrl);
                                        }
                                    });
                                    // Skip falls back to the bundled database, just like the
                                    // offline case.
                                    builder.setNegativeButton(activity.getString(R.string.start_skip_button), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            initDatabase();
                                        }
                                    });

                                    builder.setCancelable(false);
                                    dialog = builder.show();
                                } else {
                                    initDatabase();
                                }
                            }
                        } else {
                            activity.checkDatabase();
                        }
                    }
                } else {
                    // The hashes match, so the installed database is current and startup finishes.
                    if (!activity.finished) {
                        Log.d(logTag, "Update dont'n need");
                        activity.finishStart();
                    }
                }
            } else {
                // Reached when a required field is missing, so none of the stored settings above
                // this point were written.
                activity.checkDatabase();
            }

        } else {
            tracker.send(MapBuilder.createEvent("start", "main json", "parse object==null", null).build());
            Log.d(logTag, "parseMainJson, obj==null");
            // With no JSON at all, the activity's own database check decides how startup
            // continues.
            activity.checkDatabase();
        }
    }

}
