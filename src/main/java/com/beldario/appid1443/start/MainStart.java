package com.beldario.appid1443.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

/**
 * Активити распределяющее отображение запускающейся страницы между
 * StartActivity и EasyMapActivity.
 */
public class MainStart extends Activity {

    final String tag = "MainStart";
    MyPreferencesManager preferences;

    /**
     * Проверяем, что хеш базы данных сохранен и флаг необходимости обновления
     * базы данных равен 0.
     */
    private boolean isDbUpdateNeeded(String sqliteLocalHash) {

        /** Флаг необходимости обновления базы данных. */
        int isDbNeedUpdate = preferences.loadIntPreferences("is_db_need_update");

        return !sqliteLocalHash.equals("") && isDbNeedUpdate == 0;
    }

    /**
     * Если база данных готова, открываем EasyMapActivity, иначе
     * StartActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new MyPreferencesManager(this);

        String sqliteLocalHash = preferences.loadStringPreferences("sqlite_hash_"
                + new Settings().getAppId(this));

        if (isDbUpdateNeeded(sqliteLocalHash)) {
            /** База данных готова, открываем карту. */
            Intent map_intent = new Intent(this, EasyMapActivity.class);
            map_intent.putExtra("map_trigger", "offline_map");

            map_intent.putExtra("is_need_start_activity", true);
            startActivity(map_intent);

        } else {
                    /** Переходим на StartActivity. */
            Intent start_intent = new Intent(this, StartActivity.class);
			start_intent.putExtra("is_need_easymap_activity", true);
            startActivity(start_intent);
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "on Resume");
    }
}
