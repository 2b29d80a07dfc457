/*
 * Runs the app's launch screen: it checks that the system download provider is enabled and, if it
 * is not, shows a dialog that must be answered. Otherwise it prepares the external "mobotex"
 * folder, starts a 1.5 s timer that may finish at once, and copies and unzips the bundled offline
 * map on a background thread. The main JSON request starts only after that copy. startDbDownload
 * registers a StartDownloadReceiver and hands the sqlite URL to DownloadHelper, or falls back to
 * checkDatabase when there is no usable network. Those paths end in finishStart, which the
 * finished flag lets run only once.
 */
package com.beldario.appid1443.start;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MainMenu;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.DownloadHelper;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.network.start.MainJsonRequest;
import com.beldario.appid1443.network.start.MainJsonService;
import com.octo.android.robospice.SpiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import retrofit.client.Response;


public class StartActivity extends Activity { 
	
	//containers
	ProgressBar progressBar, dbProgressBar;
	TextView dbProgressText;
	private TextView launchStatusText;
	
	//helpers
	public MainJsonHelper statusController;
	MyPreferencesManager preferences;
	Intent mapIntent;
	DownloadHelper downloadHelper;		
	
	Thread progressThread; 
	
	//analytics
	EasyTracker analytics;
	
	/**
	 * Handed to the receiver in startDbDownload, so it must be set before that call to reach the
	 * copy service.
	 */
	String pendingHash; //Хэш sqlite из main.json
	
	//downloadReceiver
	public StartDownloadReceiver downloadReceiver; 
	
	//counter
	int counter = 0;
	/**
	 * Set only by finishStart; it also stops onDestroy from unregistering a receiver that
	 * finishStart already removed.
	 */
	boolean finished = false;	
	
	final String logTag = "StartActivity"; 	
	Logger logger = Helper.getMyLog(StartActivity.class.getName()); 
		
	JSONArray loader; 
	public boolean dbReady = false; 
	
	//проверка БД
	float dbFileSize = 0;
	
	// Ключ в preferences для хэша sqlite
	protected String sqliteHashKey = ""; //Ключ для SQLITE в preferences
	protected String appId = "";	
	
	
	//spice manager
	protected SpiceManager spiceManager =
		new SpiceManager(MainJsonService.class);	
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.info("User language is " +Locale.getDefault().getLanguage());	
		//analytics
		analytics = EasyTracker.getInstance(this);		
		
		// Sent on every onCreate, including after a rotation or a restart from the error dialog.
		analytics.send(MapBuilder.createEvent("start", "loads counter", "loads", null).build());			
		
		preferences = new MyPreferencesManager(this);		
		mapIntent = new Intent(this, EasyMapActivity.class);
		downloadHelper = new DownloadHelper(StartActivity.this); 
		
		Settings settings = new Settings();
		appId = settings.getAppId(this);
		// The key includes the app id so that each app's hash is kept separately; for example, an
		// appId of 7 gives "sqlite_hash_7".
		sqliteHashKey = "sqlite_hash_" + appId;				
		
		//screen
		setContentView(R.layout.start);		
			
		//containers
		progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
		dbProgressBar = (ProgressBar) findViewById(R.id.start_progressBarDb); 
		dbProgressText = (TextView) findViewById(R.id.start_progressBarDb_int);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.start_main_layout);
		ColorsManager colors = new ColorsManager(StartActivity.this);
		int titleColor = colors.getTitleColor();
		// A color of 0 is treated as unset, and the layout keeps its own background.
		if (titleColor != 0) {
			layout.setBackgroundColor(titleColor);
		}
		
		TextView ttv = (TextView) findViewById(R.id.start_text);
		ttv.setText(getString(R.string.app_name));
		launchStatusText = (TextView) findViewById(R.id.start_launchstatus);		
		statusController = new MainJsonHelper(this, analytics); 				
		
		//проверка на включенность загрузчика
		if (!isDownloadManagerEnabled()) {
    		analytics.send(MapBuilder.createEvent("start", "download manager", "not active", null).build());     		
    		// The dialog is not cancelable, so the launch cannot go on with the downloader
    		// disabled; both buttons end this activity.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Download Manager not active. Activate?");
			builder.setPositiveButton(getString(R.string.default_ok),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							analytics.send(MapBuilder.createEvent("start", "download manager", "try active", null).build());
							openDownloadSettings();
							// The activity is finished after opening settings, so coming back
							// means a fresh launch that checks the downloader again.
							finish();
						}
					});
			builder.setNegativeButton(getString(R.string.start_close_app),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							analytics.send(MapBuilder.createEvent("start", "download manager", "close app", null).build());
							finish();
						}
					});
			builder.setCancelable(false);
			builder.show();
    	}
		else {
			// The folder must exist before copyOfflineMapAsset writes the zip into it; the boolean
			// result is ignored.
			ensureMapDirectory();
			// The timer is posted before the map copy, so a launch with a stored hash can finish
			// while the copy is still running.
			showReceivingMessage();
			copyMapInBackground();
		}		
	}	 	
	
    @Override
	public void onStop() {
		super.onStop();
	}	
	
	/////////////////////MAP COPY////////////////////////////////////////////
	
	final boolean isOfflineMapReady() {
		// The map counts as ready only when the "-gh" folder exists and holds
		// offlineMap<appId>.map; a zip alone does not count.
		boolean isMapReady = false;
		File folderToMap = new File(Environment
				.getExternalStorageDirectory()
				+ "/mobotex/offlineMap" + appId + "-gh");
		if (folderToMap.isDirectory()) {
			File childMapFolder = new File(Environment
					.getExternalStorageDirectory()
					+ "/mobotex/offlineMap" + appId + "-gh/offlineMap" + appId + ".map");
			if (childMapFolder.exists()) {
				Log.d(logTag, "Map exist");
				isMapReady = true;
			}
		}
		return isMapReady;
	}
	
	/**
	 * Copies the asset "offlineMap<appId>-v2.zip" to /mobotex/<mapName>. The asset name and the
	 * output name differ. On IOException it returns false, and the streams opened before the
	 * failure are closed.
	 */
	private boolean copyOfflineMapAsset(String mapName) {
		boolean isMapCopied = false;
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			String fullAssetMapName = "offlineMap" + appId
					+ "-v2.zip";
			String outPutFolder = Environment.getExternalStorageDirectory()
					+ "/mobotex/" + mapName;
			myInput = getAssets().open(fullAssetMapName);
			myOutput = new FileOutputStream(outPutFolder);
			byte[] buffer = new byte[1024];
			int length;
			// The loop ends when read returns -1 at end of stream.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
			isMapCopied = true;
		} catch (IOException ex) {
			Log.d(logTag, "Map copy IOException");
		} finally {
			IOUtils.closeQuietly(myOutput);
			IOUtils.closeQuietly(myInput);
		}
		return isMapCopied;
	}
	
	/**
	 * Returns true only when the folder was created here, and false both when it already existed
	 * and when mkdirs failed.
	 */
	private boolean ensureMapDirectory() {
		String pathname = Environment
				.getExternalStorageDirectory() + "/mobotex/";
		File mainFolder = new File (pathname);
		if (!mainFolder.isDirectory()) {
			 return mainFolder.mkdirs();
		} else {
			return false;
		}
	}
	
	/**
	 * The zip is extracted into its own folder (/mobotex) and is deleted only after a successful
	 * extraction; after a failure it stays on disk.
	 */
	private boolean unzipMapFile(String mapZipName) {
		boolean isMapUnzipped = false;
		String outPutZipFolder = Environment.getExternalStorageDirectory()
				+ "/mobotex/" + mapZipName;
		File mapZip = new File(outPutZipFolder);
		if (unzipFile(mapZip)) {
			isMapUnzipped = true;
			mapZip.delete();
		}
		return isMapUnzipped;
	}
		
	/**
	 * Открывает настройки приложения загрузчика
	 */
	final void openDownloadSettings() {
		// This opens the details screen of the downloads provider package; if no activity handles
		// it, the general list of apps is opened instead.
		try {
			Intent intent = new Intent(
					"android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.parse("package:"
					+ "com.android.providers.downloads"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(
					"android.settings.MANAGE_APPLICATIONS_SETTINGS"));
		}
	}
	
	/**
	 * Метод проверки на включенность загрузчика
	 */
	private boolean isDownloadManagerEnabled() {
		int setting = getPackageManager().getApplicationEnabledSetting(
				"com.android.providers.downloads");
		// Only the three disabled states count as off; the default and enabled states both pass.
		if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
				|| setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
			return false;
		}
		return true;
	}

	private void showReceivingMessage() {		
       //Сообщение о получении данных 
      launchStatusText.setText(R.string.start_begin_receive_data);
      // The Handler is built on the UI thread, so the check runs there after 1500 ms. It finishes
      // early only when a sqlite hash is stored and is_db_need_update is 0; otherwise finishing is
      // left to the download or database check.
      new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				int is_db_need_update = preferences.loadIntPreferences("is_db_need_update");
				if ( !preferences.loadStringPreferences(sqliteHashKey).equals("") && is_db_need_update == 0) {
					Log.d(logTag, "Launch by timer");
					finishStart();
				}
			}
		}, 1500L);														
	}
				
    //запрос от бэкенда
    final void requestMainJson() {   	    	
    	// Below Lollipop, RoboSpice caches the result under "main_json" for 604800000 ms (7 days ×
    	// 86400000 ms); newer versions fetch the center-menu URL through MyTaskGet.
    	analytics.send(MapBuilder.createEvent("start", "main json", "start download", null).build());
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //старая версия
			spiceManager.start(this);
			MainJsonRequest mainJsonRequest = new MainJsonRequest("1443");
			spiceManager.execute(mainJsonRequest, "main_json", 604800000L, new StartRequestListener(this));
		} else {
			MyTaskGet getTask = new MyTaskGet(this, logTag);				
			getTask.execute(new Settings().getCenterMenuUrl(this));
		}
    }    
        
    final void stopRequests() {
    	// The manager is asked to stop rather than stopped at once.
    	spiceManager.shouldStop();
    }

    // разбор тела ответа как JSON; null, если тела нет или оно не разобрано
    Object loadMainJson(Response response) {
    	Object result = null;
    	if (response != null) {
    		String body;
    		try {
    			body = new com.beldario.appid1443.network.Helper().getMyBodyString(response);
    			// A null body returns null before parsing, as the failed read does.
    			if (body == null) {
    				Log.d(logTag, "Body is null");
    				return result;
    			}
    		} catch (IOException e) {
    			Log.d(logTag, "IOException");
    			return result;
    		}
    		JSONParser parser = new JSONParser();
    		try {
    			// A parse failure leaves result null, so callers cannot tell a malformed body from
    			// a missing one; a success is whatever top-level JSON value the body holds.
    			result = parser.parse(body);
    		} catch (ParseException e) {
    		}
    	}
    	return result;
    }

    //launch
	protected void copyMapInBackground() {
		// The copy and unzip are file I/O, so they run off the UI thread; the network request is
		// chained in onPostExecute.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {			
			@Override
			protected Void doInBackground(Void... params) {
				String errorLog = "";		
				// The same "Map not copied" message is logged when the map was already present, so
				// the log does not tell a skip from a failure.
				if (!isOfflineMapReady()) {
					String mapZip = "offlineMap" + appId
							+ ".zip";
					if (copyOfflineMapAsset(mapZip)) {
						if (unzipMapFile(mapZip)) {
							errorLog = "Map copied success";
						} else {
							errorLog = "Map not copied";
						}
					} else {
						errorLog = "Map not copied";
					}
				} else {
					errorLog = "Map not copied";
				}
				Log.d(logTag, errorLog);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after every copy attempt, whatever its outcome, so the
				// main JSON is always requested once per launch.
				requestMainJson();
			}
		};
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool keeps this
		// copy from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else       {
			task.execute();
		}	
	}
	
	@Override
	public void onDestroy() {
		Log.d(this.logTag, "onDestroy");
		// The receiver is unregistered here only when finishStart has not run; the receiver may
		// also have cleared the field itself.
		if (this.downloadReceiver != null && !finished) {
			unregisterReceiver(this.downloadReceiver);
			this.downloadReceiver = null;
		}
		super.onDestroy();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(logTag, "on Resume");	
		// A new progress thread is started only when none exists or the last one has ended, so
		// resuming does not start a second one.
		if (progressThread == null || (progressThread != null && !progressThread.isAlive())) {
			progressThread = downloadHelper.showProgress(dbProgressBar, dbProgressText, null, 2);
		}
	}
	
	/**
	 * Старт загрузки файла бд
	 */
	protected void startDbDownload(float fileDataSize, String sqliteUrl) {
		// With no URL, nothing is registered or checked, and finishing is left to the timer or
		// other callers.
		if (sqliteUrl == null || sqliteUrl.equals("")) {
			//если нет файла БД на сервере
			return;
		}
		
		Log.d(logTag, "fileDataSize = "+fileDataSize);
		Log.d(logTag, "sqliteUrl = "+sqliteUrl);		
				
		//регистрируем broadcast receiver
		downloadReceiver = new StartDownloadReceiver(analytics, this, downloadHelper, preferences);  
        // Without a pending hash, the receiver keeps its empty default hash.
        if (pendingHash != null) {
        	downloadReceiver.setNewHash(pendingHash);
        }
		// The receiver is registered before the download is queued, so a fast completion broadcast
		// is not missed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		filter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
		registerReceiver(downloadReceiver, filter);
		
		//проверка на доступность сети
		ConnectivityManager conManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo i = conManager.getActiveNetworkInfo();
				
		// True only when there is active network info and it is both connected and available.
		if ( !(i == null || i != null && !i.isConnected() || i != null && !i.isAvailable()) ) {
						
			Log.d(logTag, "startDownloadingDatabase");
			analytics.send(MapBuilder.createEvent("start", "db updater", "start download", null).build());
			
			//логика загрузки
			downloadHelper.startDownloadSQLite(analytics, fileDataSize, sqliteUrl);
			
			//progressBar скачивания
			dbProgressBar.setVisibility(View.VISIBLE);
			dbProgressText.setVisibility(View.VISIBLE);
			// The earlier progress thread reference from onResume is replaced by this one.
			progressThread = downloadHelper.showProgress(dbProgressBar, dbProgressText, null, 2);			
		} else {
			// Each failed condition sends its own event; with null info, only the first one
			// applies.
			if (i == null) {
				analytics.send(MapBuilder.createEvent("start", "db updater", "start download, connection failed, i==null", null).build());
			
			}
			if (i!=null && !i.isConnected()) {
				analytics.send(MapBuilder.createEvent("start", "db updater", "start download, connection failed, i.isConnected==false", null).build());
			
			}
			if (i!=null && !i.isAvailable()) {
				analytics.send(MapBuilder.createEvent("start", "db updater", "start download, connection failed, i.isAvailable==false", null).build());
			
			}
			
			// Even without a network, the launch can still finish from a database already on the
			// device or from the bundled asset.
			checkDatabase(); //запускаем проверку БД
		}
	}
	
	/**
	 * Extracts next to the zip, into its parent folder. Any exception, including a rejected entry
	 * path or a failed mkdirs, yields false. Entries extracted before the failure remain on disk,
	 * and the ZipFile is closed on every path.
	 */
	public boolean unzipFile(File file) {
        boolean isUnzipped = false;
        String prefix = file.getParent();
        ZipFile zf = null;
        try{
            // Open the ZIP file
            zf = new ZipFile(file);
            // Entries are handled in the zip's order, and a file's parent folders are created when
            // needed, so no directory entries are required.
            Enumeration< ? extends ZipEntry> zipEntries = zf.entries();

            // Iterate over every entry in the ZIP file
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                extractEntry(zf, zipEntry, prefix);
            }
            isUnzipped = true;
        } catch (IOException e) {
        }
        catch(Exception e){
        }
        finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                }
            }
        }
        return isUnzipped;
    }
	
	private void extractEntry(ZipFile zf, ZipEntry entry, String outputDir) throws IOException {
        // Directory entries only create their folder. File entries also make sure the parent
        // exists, and createDirectory's RuntimeException is caught in unzipFile.
        if (entry.isDirectory()) {
            File file = entryFile(outputDir, entry);
            if (!file.exists()) {
                createDirectory(file);
            }
        } else {
            File file = entryFile(outputDir, entry);
            if (!file.getParentFile().exists()) {
                createDirectory(file.getParentFile());
            }

            Log.d(logTag, "Extracting: " + entry);

            // The output is closed first so its buffer is flushed before the input is released.
            BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(entry));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try{
                IOUtils.copy(bis, bos);
            }
            finally{
                bos.close();
                bis.close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. For example, with outputDir /sd/mobotex, an entry
     * "../x" becomes /sd/x, which fails the check and throws. The added separator also keeps
     * /sd/mobotex2/a from passing as inside /sd/mobotex.
     */
    private File entryFile(String outputDir, ZipEntry entry) throws IOException {
        String basePath = new File(outputDir).getCanonicalPath();
        File file = new File(outputDir, entry.getName());
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        return file;
    }

    private void createDirectory(File file) {
        Log.d(logTag, "Creating dir " + file.getName());
        // mkdirs returns false when the folder could not be made, and that stops the whole
        // extraction.
        if (!file.mkdirs())
            throw new RuntimeException("Can not create dir " + file);
    }
    
    /**
     * Idempotent through the finished flag. The receiver is unregistered here as well, unless it
     * already unregistered itself after a failed download and cleared the field.
     */
    public void finishStart() {
		// Start MapActivity
		if (!finished) {
			this.finished = true;
			progressBar.setProgress(100);						
			// Sets the user's map setting type to 2 on every completed launch.
			preferences.saveIntPreferences("map_setting_type_user", 2);								
			Intent intent = getIntent();
			// With the extra missing, the activity just closes without starting the map screen.
			if (intent.getBooleanExtra("is_need_easymap_activity", false)) {
				Log.d(logTag, "Start MainActivity");
				this.mapIntent.putExtra("map_trigger", "offline_map");
				startActivity(this.mapIntent);
			}
			//удаляем broadcast receiver
			if (this.downloadReceiver != null) {
				// The field is left set, but onDestroy skips it because finished is now true.
				unregisterReceiver(this.downloadReceiver);
				
			}
			finish();
		}
	}
    
    /**
     * The database is checked in three steps: an existing table with rows, then a downloaded
     * main.sqlite, then the bundled asset. If all three fail, an error dialog is shown.
     */
    protected void checkDatabase() {    	
		analytics.send(MapBuilder.createEvent("start", "installation db error", "loads", null).build());
		Settings settings = new Settings();
		MainMenu mainMenu = new MainMenu(this, settings.getDbFileName(this)) ; 
		SparseArray<HashMap<String, String>> tableData; 
		
		if (mainMenu.isTableExists()) {
			analytics.send(MapBuilder.createEvent("start", "installation db error", "db exist", null).build());
			
			String [] fieldNames = {"id"};
			tableData = mainMenu.select(fieldNames);
			mainMenu.closeDatabase();
			// A table with no rows does not finish the launch; the method only closes the database
			// again at the end.
			if (tableData.size() > 0 && !finished) {
				finishStart();
			}
		} else {
			analytics.send(MapBuilder.createEvent("start", "installation db error", "db isn't exist", null).build());
			
			String sourceName = Environment.getExternalStorageDirectory().getPath()+"/mobotex/main.sqlite";
			File source = new File(sourceName);
			// The downloaded file is used only when it is non-empty and its length equals
			// dbFileSize exactly.
			if (source.length() != 0 && source.length() == dbFileSize) {
				analytics.send(MapBuilder.createEvent("start", "installation db error", "db file exist", null).build());
				
				UserTable userTable = new UserTable(StartActivity.this);
				userTable.closeDatabase();
				// The target is the folder that holds the app's databases; copyFileToDirectory
				// keeps the name main.sqlite.
				String db_path = this.getDatabasePath("user_db.sqlite").getParent();				
				
				File dest = new File(db_path);
				try {
					FileUtils.copyFileToDirectory(source, dest);
					analytics.send(MapBuilder.createEvent("start", "installation db error", "db file exist copy complete", null).build());
					
					Log.d(logTag, "Копирование выполнено");
					//запуск map  
					finishStart();
					
					mainMenu.closeDatabase();
					return;
				} catch (IOException e) {
					Log.d(logTag, "Ошибка копирования");
					analytics.send(MapBuilder.createEvent("start", "installation db error", "db file exist copy error", null).build());
					
				}
			}
						
			//копируем БД		
			mainMenu.copyDatabaseFromAsset();
			if (mainMenu.isTableExists()) {
				analytics.send(MapBuilder.createEvent("start", "installation db error", "db exist, copied", null).build());
				
				finishStart();				
				mainMenu.closeDatabase();
				return;
			} else {
				analytics.send(MapBuilder.createEvent("start", "installation db error", "db isn't exist, copied fail", null).build());
				
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
				builder.setMessage(getResources().getString(R.string.installation_error));
				builder.setPositiveButton(getResources().getString(R.string.start_close_app),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				// "Try again" closes this screen and starts a fresh StartActivity, which repeats
				// the whole launch.
				builder.setNegativeButton(getResources().getString(R.string.default_try_again),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();							
								startActivity(new Intent (StartActivity.this, StartActivity.class));
							}
						});
				// runOnUiThread makes sure the dialog is shown on the UI thread, whichever thread
				// called checkDatabase.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						builder.show();
					}
				});						
			}
		}
		mainMenu.closeDatabase();
    }
}
