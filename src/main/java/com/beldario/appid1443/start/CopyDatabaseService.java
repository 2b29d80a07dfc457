package com.beldario.appid1443.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

public class CopyDatabaseService extends IntentService {
	String dbFileName, mainDbFileName;
	EasyTracker analytics;
	final String tag = "CopyDatabaseService";
	String newHash = "";

	public CopyDatabaseService() {
		super("CopyDatabaseService");
		dbFileName = "";
		mainDbFileName = "";
	}

	private boolean copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			return true;

		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	private void openMapActivity() {
		Intent map_intent = new Intent(this, EasyMapActivity.class);
		map_intent.putExtra("map_trigger", "offline_map");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			startActivity(map_intent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK));
		else
			startActivity(map_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void copyAssetDatabase() {

		/**
		 * Копируем базу данных main.sqlite из assets в папку баз данных
		 * приложения.
		 */
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {

			/** Путь где находится база данных на телефоне. */
			String dbDirectory = getDatabasePath("user_db.sqlite")
					.getParent();

			// открываем локальную БД как входящий поток
			String lang = Locale.getDefault().getLanguage();

			/**
			 * Пути к файлам внутри assets начинаются с первых двух букв кода
			 * языков: en, ru, fr, es и т.д.
			 */
			if (lang.equals("ru") || lang.equals("de") || lang.equals("fr")
					|| lang.equals("es") || lang.equals("pt")
					|| lang.equals("it") || lang.equals("ja")
					|| lang.equals("zh") || lang.equals("ko"))
				lang = Locale.getDefault().getLanguage() + "/";
			else
				lang = "en/";

			/** Читаем основную базу данных main.sqlite. */
			myInput = getAssets().open(lang + "main.sqlite");

			// путь к файлу базы данных назначения
			String outFileName = dbDirectory + "/" + dbFileName;

			analytics.send(MapBuilder.createEvent("start", "db updater",
					"copy database to " + outFileName, null).build());

			Log.d(tag, "outputFileName= " + outFileName);

			// открываем файл назначения как исходящий поток
			myOutput = new FileOutputStream(outFileName);

			// перемещаем байты из входящего файла в исходящий
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// закрываем потоки
			myOutput.flush();
			myOutput.close();
			myInput.close();
			/** Завершили копирование основной базы данных main.sqlite. */

		} catch (IOException e) {
			/** Возможны IOException при копировании базы данных main.sqlite. */
			analytics.send(MapBuilder.createEvent("start", "db updater",
					"copy database IOException", null).build());

		} finally {
			closeQuietly(myOutput);
			closeQuietly(myInput);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.d(tag, "onStartCommand");

		if (intent != null) {
			newHash = intent.getStringExtra("newHash");
		}

		analytics = EasyTracker.getInstance(CopyDatabaseService.this);

		MyPreferencesManager preferences = new MyPreferencesManager(this);

		analytics.send(MapBuilder.createEvent("start", "db updater", "service is started", null).build());

		/** Определяем имя файла базы данных. */
		dbFileName = new Settings().getDbFileNameIfDbNotExisting(this);
		mainDbFileName = new Settings().getDbFileNameIfDbNotExisting(this);

		/** Файл откуда скачали БД. */
		File dbDownloadFile = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ "/mobotex/"
				+ "main.sqlite");

		/** Закрываем пользовательскую базу данных. */
		new UserTable(CopyDatabaseService.this).closeDatabase();

		/** Путь где находится база данных на телефоне. */
		String dbDirectory = getDatabasePath("user_db.sqlite").getParent();

		/** Файл куда копируем. */
		File dbPathFile = new File(dbDirectory + "/" + dbFileName);

		/**
		 * Если есть файл скачанной БД, то перемещаем содержимое файла скачанной
		 * БД в БД на телефоне.
		 */
		if (dbDownloadFile.exists() && dbDownloadFile.canRead()) {

			/** Копируем файл и данные скачанной БД в БД на телефоне. */
			if (copyFile(dbDownloadFile, dbPathFile)) {
				/** Копирование произошло успешно. */

				analytics.send(MapBuilder.createEvent("start", "db updater",
						"service copy complete", null).build());

				Log.d(tag, "Копирование выполнено");
			} else {
				Log.d(tag, "Ошибка копирования");
				analytics.send(MapBuilder.createEvent("start", "db updater",
						"service copy file error", null).build());
			}

		} else {

			Log.d(tag, "Копирование скаченной БД невозможно");

			analytics.send(MapBuilder.createEvent("start", "db updater",
					"service copy impossible", null).build());

			if (!dbDownloadFile.exists()) {
				analytics
						.send(MapBuilder.createEvent("start", "db updater",
								"service copy impossible - from isn't exist!",
								null).build());
			} else if (!dbDownloadFile.canRead()) {
				analytics
						.send(MapBuilder.createEvent("start", "db updater",
								"service copy impossible - from can't read!",
								null).build());
			} else if (!dbPathFile.canWrite()) {
				analytics
						.send(MapBuilder.createEvent("start", "db updater",
								"service copy impossible - dbPathFile can't write!",
								null).build());
			}

			MainMenu mainMenu = new MainMenu(this, mainDbFileName);
			/**
			 * Если таблица меню уже есть в базе данных, копировать базу из
			 * assets не нужно.
			 */
			if (mainMenu.isTableExists()) {
				analytics.send(MapBuilder.createEvent("start", "db updater",
						"service copy impossible, table exist", null).build());

			} else {

				// копируем базу из assets
				copyAssetDatabase();

				if (mainMenu.isTableExists()) {
					analytics
							.send(MapBuilder.createEvent("start", "db updater",
									"service copy impossible, copied", null)
									.build());

					mainMenu.closeDatabase();
					openMapActivity();
					return;
				} else {

					analytics
							.send(MapBuilder.createEvent("start", "db updater",
									"service copy impossible, table isn't exist",
									null).build());
				}
			}

			mainMenu.closeDatabase();
		}

		/**
		 * Удаляем все файлы, которые заканчиваются на '.sqlite', в папке
		 * /mobotex/
		 */
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/mobotex");
		File[] listFile = dir.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (File file : listFile) {
				String name = file.getName();

				if (name.endsWith(".sqlite"))
					file.delete();
			}
		}

		Log.d(tag, "Выполнили удаление старых файлов");

		/**
		 * Скачанные файлы базы данных удалены. Сохраняем новый хеш и
		 * сбрасываем флаг необходимости обновления.
		 */
		if (newHash != null && !newHash.equals("")) {
			preferences.saveStringPreferences("sqlite_hash_"
					+ new Settings().getAppId(CopyDatabaseService.this),
					newHash);

			preferences.saveIntPreferences("is_db_need_update", 0);
		}
		/**
		 * Переносим отметки 'Избранное' из пользовательской БД в БД точек.
		 */
		UserTable userTable = new UserTable(CopyDatabaseService.this);
		SparseArray<HashMap<String, String>> result_fav = userTable.select(
				new String[] { "server_id" },
				"favorite=?",
				new String[] { "1" });
		userTable.closeDatabase();

		String serverId;
		MarkersTable markersTable = new MarkersTable(
				CopyDatabaseService.this, mainDbFileName);
		for (int j = 0; j < result_fav.size(); j++) {
			serverId = result_fav.get(j).get("server_id");

			if (markersTable.select(new String[] { "id" },
					"server_id=?",
					new String[] { serverId }).size() > 0) {
				Log.d(tag, "Обновили точку " + serverId);

				ContentValues values_update = new ContentValues();
				values_update.put("favorite", "1");
				markersTable.update(values_update, "server_id=?", new String[] {serverId});
			}
		}
		markersTable.closeDatabase();

		/** Устанавливаем тип карты по умолчанию. */
		preferences.saveIntPreferences("map_setting_type_user", 2);

		Log.d(tag, "Запустили MainActivity");

		/** Запускаем EasyMapActivity. */
		openMapActivity();
	}
}
