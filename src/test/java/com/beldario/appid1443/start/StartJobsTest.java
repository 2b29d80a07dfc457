/*
 * Drives the app's start sequence under Robolectric: the launcher's dispatch on the saved database
 * hash, and the splash that unpacks the bundled map, applies the main JSON and offers or installs
 * the POI database. It also covers the onboarding screens, the map-type chooser and two code-entry
 * screens. Tests launch screens with launch() or Host.start, then read the outcome from the next
 * started activity, the shared preferences, files in the mobotex folder and the installed SQLite
 * databases. awaitDialog and Host.settle advance background work until a dialog shows or an
 * activity starts, and afterTimer moves the clock so the splash's timer fires.
 */
package com.beldario.appid1443.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start flow, the onboarding, the map-type chooser and the unreached start screens. */
@RunWith(AppTestRunner.class)
public class StartJobsTest {

    /**
     * Default shared preferences, where the start writes its state and where tests plant the
     * stored hash and the update flag beforehand.
     */
    private SharedPreferences prefs;
    /**
     * The mobotex folder on external storage, where the bundled map is unpacked and downloads
     * land.
     */
    private File mobotex;

    @Before
    public void setUp() {
        LocalServer.start();
        Host.prepareDevice();
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        mobotex = new File(Environment.getExternalStorageDirectory(), "mobotex");
    }

    // ------------------------------------------------------------------ jobs

    /** A first start goes to the splash; a start with the hash stored goes straight to the map. */
    @Test
    public void launcherDispatchesBySavedHash() {
        // With nothing stored, the launcher must start the splash with is_need_easymap_activity
        // set and finish itself.
        Activity launcher = Host.start(MainStart.class, new Intent());
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_easymap_activity", false));
        assertTrue(launcher.isFinishing());

        // A stored hash with no pending update sends the launcher to the map, even when, as here,
        // that hash matches nothing.
        prefs.edit().putString("sqlite_hash_1443", "abc").putInt("is_db_need_update", 0).commit();
        Host.start(MainStart.class, new Intent());
        next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(EasyMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("offline_map", next.getStringExtra("map_trigger"));
        assertTrue(next.getBooleanExtra("is_need_start_activity", false));
    }

    /** The first splash unpacks the bundled offline map, fetches the main JSON and offers the POI database. */
    @Test
    public void splashUnpacksMapAndOffersDatabase() throws Exception {
        StartActivity splash = (StartActivity) launch(startIntent());
        AlertDialog offer = awaitDialog();

        // By the time the offer shows, the bundled zip has been unpacked into offlineMap1443-gh
        // and then deleted.
        assertTrue(new File(mobotex, "offlineMap1443-gh/offlineMap1443.map").isFile());
        assertFalse(new File(mobotex, "offlineMap1443.zip").exists());
        assertEquals(splash.getString(R.string.download_poi),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The splash stays open while the offer waits for an answer.
        assertFalse(splash.isFinishing());
    }

    /** The main JSON applied: the config lands in the preferences and the cache file; the same hash finishes the start. */
    @Test
    public void mainJsonAppliedToPreferences() throws Exception {
        // Storing the bundled asset's MD5 makes the hash match the one the main JSON carries, so
        // no offer is shown and the start runs straight through to the map.
        prefs.edit().putString("sqlite_hash_1443", assetHash()).putInt("is_db_need_update", 0).commit();
        StartActivity splash = (StartActivity) launch(startIntent());
        // Host.settle waits up to 8 s and returns the intent of the activity the start opens.
        Intent next = Host.settle(8000);

        assertEquals(EasyMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("offline_map", next.getStringExtra("map_trigger"));
        assertTrue(splash.isFinishing());
        // The phone, map centre, border, map name and flags below are the values the main JSON
        // carries, checked one by one after it is applied.
        assertEquals("+70001000000", prefs.getString("telephone", null));
        assertEquals("55.75", prefs.getString("latitude_center", null));
        assertEquals("37.55", prefs.getString("map_border_left", null));
        assertEquals("offlineMap1443.zip", prefs.getString("offline_map_name", null));
        assertEquals(1, prefs.getInt("is_have_guide", -1));
        assertEquals(1, prefs.getInt("account_version", -1));
        assertEquals(2, prefs.getInt("map_setting_type_server", -1));
        // The user's map type ends up as 2, the same as the server's type.
        assertEquals(2, prefs.getInt("map_setting_type_user", -1));
        assertEquals(0, prefs.getInt("is_db_need_update", -1));
        File cache = new File(Host.app().getFilesDir(), "main_json_1443");
        // The cached JSON must contain the asset's MD5, which shows the cache holds the same
        // config whose hash matched.
        assertTrue(new String(java.nio.file.Files.readAllBytes(cache.toPath())).contains(assetHash()));
    }

    /** First start, OK on the offer: the POI database downloaded, copied to main1443.sqlite with the favourites, hash saved, map opened. */
    @Test
    public void databaseDownloadedAndInstalled() throws Exception {
        // A favourite with server_id 5101 is planted in the user table before the first start, so
        // the install can be checked for carrying it over.
        UserTable favourites = new UserTable(Host.app());
        ContentValues favourite = new ContentValues();
        favourite.put("name", "Linden Park");
        favourite.put("latitude", 55.75);
        favourite.put("longitude", 37.6);
        favourite.put("favorite", 1);
        favourite.put("server_id", 5101);
        favourites.insert(favourite);
        favourites.closeDatabase();
        // The splash is built from the intent the launcher started, so it carries the extras
        // MainStart set; setup() runs it through resume.
        Host.start(MainStart.class, new Intent());
        ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup();
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = Host.settle(8000);

        assertEquals(EasyMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("offline_map", next.getStringExtra("map_trigger"));
        splash.pause().stop().destroy(); // the map's CLEAR_TASK closes the splash
        File db = Host.app().getDatabasePath("main1443.sqlite");
        assertTrue(menuRows(db) > 0);
        // Exactly one favourite row with server_id 5101 must exist in main1443.sqlite after the
        // install.
        try (SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = sqlite.rawQuery("SELECT server_id FROM markers WHERE favorite = 1", null)) {
            assertTrue(rows.moveToFirst());
            assertEquals(5101, rows.getInt(0));
            assertEquals(1, rows.getCount());
        }
        // The downloaded main.sqlite must not be left in the mobotex folder after it is copied.
        assertFalse(new File(mobotex, "main.sqlite").exists());
        // The main JSON announces the asset's MD5, so after the install the stored hash equals
        // assetHash().
        assertEquals(assetHash(), prefs.getString("sqlite_hash_1443", null));
        assertEquals(0, prefs.getInt("is_db_need_update", -1));
        assertEquals(2, prefs.getInt("map_setting_type_user", -1));
    }

    /** First start, Skip on the offer: the bundled database is installed and the map opened. */
    @Test
    public void skipInstallsBundledDatabase() throws Exception {
        launch(startIntent());
        // Skip installs the bundled copy as main.sqlite, never creates main1443.sqlite, and leaves
        // is_db_need_update at 1.
        awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent next = Host.settle(8000);

        assertEquals(EasyMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(menuRows(Host.app().getDatabasePath("main.sqlite")) > 0);
        assertFalse(Host.app().getDatabasePath("main1443.sqlite").exists());
        assertEquals(1, prefs.getInt("is_db_need_update", -1));
    }

    /** The tourist choice writes its preset and status, sets the alarm, then the dates screen sets status 4. */
    @Test
    public void touristOnboardingWithDates() throws Exception {
        TouristOrResidentActivity choice = Host.start(TouristOrResidentActivity.class, new Intent());
        // The tourist button writes the tourism preset, the status and the alarm; Host.idle then
        // runs any work it posted.
        choice.findViewById(R.id.tourist_or_not_tourist_button).performClick();
        Host.idle();

        assertEquals(1, prefs.getInt("user_status_tourist_or_not", -1));
        assertTrue(prefs.getBoolean("invitation_tourism", false));
        assertFalse(prefs.getBoolean("invitation_cars", true));
        assertTrue(prefs.getBoolean("invitation_switch", false));
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Only the presence of a scheduled alarm is checked, not its time.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(choice.isFinishing());
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(TouristWithDateActivity.class.getName(), next.getComponent().getClassName());

        // The dates screen is built from the intent the choice started, as the app would open it.
        TouristWithDateActivity dates = (TouristWithDateActivity) launch(next);
        dates.findViewById(R.id.tourist_with_date_start_date).performClick();
        Host.idle();
        // Each date button opens a picker dialog, and OK accepts the date it offers.
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        dates.findViewById(R.id.tourist_with_date_end_date).performClick();
        Host.idle();
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        dates.findViewById(R.id.tourist_with_date_next).performClick();
        Host.idle();

        // Dates are stored as yyyy-MM-dd strings, so a plain string comparison orders them: the
        // end date must sort strictly after the start date.
        assertTrue(prefs.getString("tourist_with_date_start_date", "").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(prefs.getString("tourist_with_date_end_date", "").compareTo(
                prefs.getString("tourist_with_date_start_date", "")) > 0);
        // Status 4 replaces the 1 the tourist choice wrote once the dates are saved.
        assertEquals(4, prefs.getInt("user_status_tourist_or_not", -1));
        assertTrue(dates.isFinishing());
    }

    /** Choosing the vector map downloads the map zip, unpacks it and opens the map. */
    @Test
    public void vectorMapChosenAndDownloaded() throws Exception {
        // Preset the values the main JSON would give. A raster size makes the chooser show, as
        // mapTypeSkippedOrRasterKept shows, and the name, URL and v2 size feed the vector
        // download.
        prefs.edit().putString("offline_map_file_size_mbtiles", "5000000")
                .putString("offline_map_name", "offlineMap1443.zip")
                .putString("offline_map_url", "http://api.portal.example/files/1443/offlineMap1443.zip")
                .putString("offline_map_file_size_v2", "9062").commit();
        MapTypeActivity chooser = Host.start(MapTypeActivity.class, new Intent());
        chooser.findViewById(R.id.map_type_vector_select).performClick();
        Host.idle();
        // The vector choice asks for confirmation, and OK on that dialog starts the download.
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = Host.settle(8000);

        assertEquals(EasyMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, prefs.getInt("map_setting_type_user", -1));
        // Polls up to 10 s, because the map may open before the unpacking has finished.
        Host.waitFor(10000, () -> new File(mobotex, "offlineMap1443-gh/offlineMap1443.map").isFile()); // unpacked off the main thread
        // chosen here, the download may use any network, not Wi-Fi alone
        DownloadManager manager = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // ~0 has every bit set, which is DownloadManager.Request's default when
        // setAllowedNetworkTypes is never narrowed.
        assertEquals(~0, shadowOf(shadowOf(manager).getRequest(prefs.getLong("download_helper_enqueue_vector", -1)))
                .getAllowedNetworkTypes());
    }

    /** SecurityStartActivity: a wrong code shows the error, 5555 opens the main menu. */
    @Test
    public void securityStartChecksCode() {
        SecurityStartActivity screen = Host.start(SecurityStartActivity.class, new Intent());
        EditText code = screen.findViewById(R.id.security_start_editText);
        // A wrong code shows the error dialog and starts nothing.
        code.setText("1234");
        screen.findViewById(R.id.security_start_button).performClick();
        Host.idle();
        assertEquals(screen.getString(R.string.security_start_error_enter),
                ((TextView) Host.shownDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // The same screen accepts 5555 and starts MainActivity directly in the click, with no
        // idling needed.
        code.setText("5555");
        screen.findViewById(R.id.security_start_button).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** EnterAppIdActivity: the id entered is saved and the splash started. */
    @Test
    public void enterAppIdSavesIdAndStarts() {
        // Saving the id and starting the splash both happen inside the click, so no idling is
        // needed before the checks.
        EnterAppIdActivity screen = Host.start(EnterAppIdActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.enter_app_id_editText)).setText("1443");
        ((Button) screen.findViewById(R.id.enter_app_id_button)).performClick();

        assertEquals("1443", prefs.getString("APP_ID", null));
        assertEquals(StartActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ rules

    /** A changed hash offers the update; Cancel keeps the installed database and opens the map. */
    @Test
    public void changedHashOffersUpdate() throws Exception {
        // An installed database gives Cancel something to keep.
        Host.installMainDatabase();
        // "old" never equals the MD5 the main JSON announces, so the start sees a changed hash.
        prefs.edit().putString("sqlite_hash_1443", "old").putInt("is_db_need_update", 0).commit();
        StartActivity splash = (StartActivity) launch(startIntent());
        AlertDialog offer = awaitDialog();
        assertEquals(splash.getString(R.string.database_available_for_use),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The update flag is already 1 while the offer is waiting, before any answer.
        assertEquals(1, prefs.getInt("is_db_need_update", -1));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(EasyMapActivity.class.getName(), Host.settle(8000).getComponent().getClassName());
        // Cancel leaves the stored hash as it was.
        assertEquals("old", prefs.getString("sqlite_hash_1443", null));
    }

    /** Too little free space (under twice the size): nothing is downloaded; with a database the map opens, else a warning. */
    @Test
    public void freeSpaceCheckedBeforeDownload() throws Exception {
        // Registers 100 blocks with 50 free and 50 available on external storage, so the
        // free-space check fails before any download is enqueued.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        Activity splash = launch(startIntent());
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        DownloadManager manager = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // No request ever reached DownloadManager, and the warning's text starts with
        // map_no_space_1.
        assertEquals(0, shadowOf(manager).getRequestCount());
        AlertDialog warning = Host.shownDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith(Host.app().getString(R.string.map_no_space_1)));
        // OK on the warning closes the splash, since there is no database to fall back on.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(splash.isFinishing());

        // Second case: with a database installed and a changed hash, OK on the offer still
        // downloads nothing but opens the map.
        Host.installMainDatabase();
        prefs.edit().putString("sqlite_hash_1443", "old").commit();
        launch(startIntent());
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(EasyMapActivity.class.getName(), Host.settle(8000).getComponent().getClassName());
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    /** The 1.5 s timer opens the map before the main JSON only with a stored hash and no pending update; else the start waits for it. */
    @Test
    public void earlyFinishAfterTimerOnlyWithoutPendingUpdate() throws Exception {
        prefs.edit().putString("sqlite_hash_1443", "old").putInt("is_db_need_update", 0).commit();
        // A no-op executor drops every AsyncTask, so the main JSON never answers during the first
        // half; reset restores normal running before the second launch.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the main JSON not answered yet when the timer fires
        Activity splash = launch(startIntent());
        // Once the timer fires, a stored hash with no pending update opens the map at once.
        afterTimer();
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(EasyMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ShadowPausedAsyncTask.reset();

        // With the update flag at 1, the timer opens nothing; the main JSON, now answered, leads
        // to the update offer instead.
        prefs.edit().putInt("is_db_need_update", 1).commit();
        Activity waiting = launch(startIntent());
        afterTimer();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(waiting.getString(R.string.database_available_for_use),
                ((TextView) awaitDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Without a network the offer is skipped, and with the server unreachable the database check installs the asset. */
    @Test
    public void bundledDatabaseWithoutNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the app sees no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(startIntent());
        assertEquals(EasyMapActivity.class.getName(), Host.settle(8000).getComponent().getClassName());
        // Without a network no dialog is shown, and the bundled database is installed as
        // main.sqlite.
        assertNull(Host.shownDialog());
        assertTrue(menuRows(Host.app().getDatabasePath("main.sqlite")) > 0);

        // Deleting main.sqlite makes the second start need a database again, this time with the
        // server taken away.
        Host.app().getDatabasePath("main.sqlite").delete();
        LocalServer.start().stop();
        try {
            launch(startIntent());
            assertEquals(EasyMapActivity.class.getName(), Host.settle(8000).getComponent().getClassName());
            assertTrue(menuRows(Host.app().getDatabasePath("main.sqlite")) > 0);
        } finally {
            // Started again whether or not the assertions pass.
            LocalServer.start();
        }
    }

    /** A first start with the server down takes the bundled config: its preferences set and the cache file written. */
    @Test
    public void firstStartWithServerDownAppliesBundledConfig() throws Exception {
        LocalServer.start().stop();
        try {
            launch(startIntent());
            // The settle result is not checked; only the applied config matters here.
            Host.settle(3000);
        } finally {
            LocalServer.start();
        }
        assertEquals("55.75", prefs.getString("latitude_center", null));
        assertEquals("+70001000000", prefs.getString("telephone", null));
        assertTrue(new File(Host.app().getFilesDir(), "main_json_1443").isFile());
    }

    /** Onboarding branches: a resident or a tourist with dates stored gets no dates screen; Next without dates is refused. */
    @Test
    public void onboardingAsksDatesOnlyOnce() {
        TouristOrResidentActivity choice = Host.start(TouristOrResidentActivity.class, new Intent());
        // The resident choice writes status 2, turns tourism invitations off and opens no other
        // screen.
        choice.findViewById(R.id.tourist_or_not_tourist_resident_button).performClick();
        assertEquals(2, prefs.getInt("user_status_tourist_or_not", -1));
        assertFalse(prefs.getBoolean("invitation_tourism", true));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // A stored start date counts as dates already given, so the tourist choice writes status 1
        // but opens no dates screen.
        prefs.edit().putString("tourist_with_date_start_date", "2026-01-05").commit();
        choice = Host.start(TouristOrResidentActivity.class, new Intent());
        choice.findViewById(R.id.tourist_or_not_tourist_button).performClick();
        assertEquals(1, prefs.getInt("user_status_tourist_or_not", -1));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        TouristWithDateActivity dates = Host.start(TouristWithDateActivity.class, new Intent());
        // Next with no dates picked shows a dialog ending with field_is_required, keeps the screen
        // open and leaves the status at 1.
        dates.findViewById(R.id.tourist_with_date_next).performClick();
        Host.idle();
        assertTrue(((TextView) Host.shownDialog().findViewById(android.R.id.message)).getText().toString()
                .endsWith(dates.getString(R.string.field_is_required)));
        assertFalse(dates.isFinishing());
        assertEquals(1, prefs.getInt("user_status_tourist_or_not", -1));
    }

    /** A failed database download falls back to the bundled database and opens the map. */
    @Test
    public void failedDownloadInstallsBundledDatabase() throws Exception {
        launch(startIntent());
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        DownloadManager manager = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The id under which the start enqueued the database download; marking it failed and
        // broadcasting ACTION_DOWNLOAD_COMPLETE with it plays the system's completion notice.
        long id = prefs.getLong("download_helper_enqueue_db", -1);
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        assertEquals(EasyMapActivity.class.getName(), Host.settle(8000).getComponent().getClassName());
        assertTrue(menuRows(Host.app().getDatabasePath("main.sqlite")) > 0);
        // No hash is saved after a failed download.
        assertEquals("", prefs.getString("sqlite_hash_1443", ""));
    }

    /** A disabled download manager stops the start with a prompt; OK opens its settings page and closes the splash. */
    @Test
    public void disabledDownloadManagerPrompted() {
        // Disabling the downloads provider package makes the system's download manager appear off
        // to the app.
        Host.app().getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        Activity splash = launch(startIntent());
        Host.idle();
        Host.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        Intent settings = shadowOf(Host.app()).getNextStartedActivity();
        // OK opens the system's details page for the downloads provider package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.android.providers.downloads", settings.getDataString());
        assertTrue(splash.isFinishing());
        // The mobotex folder is never created, so the start stops before unpacking the map.
        assertFalse(mobotex.exists());
    }

    /** Without a raster map size the chooser is skipped for the vector map; the raster choice is kept as type 1. */
    @Test
    public void mapTypeSkippedOrRasterKept() {
        // With no raster size stored, the chooser writes type 2 and starts the map as soon as it
        // is created.
        Host.start(MapTypeActivity.class, new Intent());
        assertEquals(2, prefs.getInt("map_setting_type_user", -1));
        assertEquals(EasyMapActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // The type is reset to 0 and a raster size is given, so the chooser waits for a choice.
        prefs.edit().putInt("map_setting_type_user", 0).putString("offline_map_file_size_mbtiles", "5000000").commit();
        MapTypeActivity chooser = Host.start(MapTypeActivity.class, new Intent());
        chooser.findViewById(R.id.map_type_rast_select).performClick();
        assertEquals(1, prefs.getInt("map_setting_type_user", -1));
        assertEquals(EasyMapActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    private static Intent startIntent() {
        // Carries the same extra the launcher sets on a first start, as
        // launcherDispatchesBySavedHash asserts.
        return new Intent(Host.app(), StartActivity.class).putExtra("is_need_easymap_activity", true);
    }

    private static Activity launch(Intent intent) {
        try {
            // Builds whichever activity the intent names and runs setup (create, start, resume),
            // so a started intent can be opened as the system would.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked, so callers need not declare ClassNotFoundException.
            throw new IllegalStateException(e);
        }
    }

    /** Does the host's part until the app shows a dialog (the start's offer comes after the map copy and the main JSON). */
    private static AlertDialog awaitDialog() throws Exception {
        long until = System.currentTimeMillis() + 20000;
        // Settles in 100 ms steps for up to 20 s. Each step must start no activity, so a start
        // that skips the dialog fails here instead of timing out.
        while (Host.shownDialog() == null && System.currentTimeMillis() < until) {
            assertNull(Host.settle(100));
        }
        // Returns whatever dialog is shown at the end, or null once the 20 s have run out.
        return Host.shownDialog();
    }

    /** 1.5 s pass at once: what is due runs in order, the splash's timer before any reply that arrives meanwhile. */
    private static void afterTimer() {
        // Moving the system clock makes the delayed messages due at once; Host.idle then runs them
        // in the order they fall due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        Host.idle();
    }

    private static int menuRows(File db) {
        try (SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = sqlite.rawQuery("SELECT id FROM main_menu", null)) {
            // The row count of main_menu shows that the database installed is the POI database;
            // opening a missing file fails the test.
            return rows.getCount();
        }
    }

    private static String assetHash() throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = Host.app().getAssets().open("en/main.sqlite")) {
            md5.update(in.readAllBytes());
        }
        // BigInteger(1, digest) reads the MD5 as positive, and %032x pads it to 32 lowercase hex
        // digits, so a digest starting with byte 0x0a gives "0a…" rather than "a…".
        return String.format("%032x", new BigInteger(1, md5.digest()));
    }
}
