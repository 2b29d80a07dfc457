package com.beldario.appid1443.search;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import static org.robolectric.Shadows.shadowOf;

/** Waits for the search lists that background work fills, builds their rows as the screen would, reads the user db. */
final class SearchTestSupport {

    private SearchTestSupport() {
    }

    /** Idles the main looper until the list's adapter holds count rows (at most 10 s). */
    static ListView waitForRows(ListView list, int count) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            Host.idle();
            if (list.getAdapter() != null && list.getAdapter().getCount() == count) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("list rows: " + (list.getAdapter() == null ? "none" : list.getAdapter().getCount()));
    }

    /** The row view at index, built by the list's adapter. */
    static View row(ListView list, int index) {
        return list.getAdapter().getView(index, null, list);
    }

    /** Opens the map screen as the start does once the database is in place (CopyDatabaseService), the vector map type set. */
    static EasyMapActivity startMap() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("map_setting_type_user", 2).commit();
        return Host.start(EasyMapActivity.class, new Intent().putExtra("map_trigger", "offline_map"));
    }

    /** Opens the map's search bar as the toolbar's search item does, types the query and waits (at most 10 s) until the search ends. */
    static LinearLayout quickSearch(EasyMapActivity map, String query) throws InterruptedException {
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        ((EditText) map.findViewById(R.id.search_view)).setText(query);
        LinearLayout results = map.findViewById(R.id.search_results);
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            Host.idle();
            if (map.findViewById(R.id.search_loader).getVisibility() == View.GONE) {
                return results;
            }
            Thread.sleep(50);
        }
        return results;
    }

    /** The first row a query on the user database (user_db.sqlite) gives, as text; null if none. */
    static String[] userRow(String sql, String... args) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("user_db.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }
}
