/*
 * Shared base for the table classes: each subclass names one table and may supply its CREATE
 * statement, and the inherited methods run inserts, updates, deletes, queries and transactions
 * against that table. Each instance opens its own writable connection in the constructor and keeps
 * it in db until closeDatabase clears it; initDatabase reopens it. onCreate builds the table only
 * when the file is user_db.sqlite, so other files must already contain their tables, for example
 * after copyDatabaseFromAsset. insert holds the read lock while it runs.
 */
package com.beldario.appid1443.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {
	
	String LOG_TAG = "DbManager";
	/**
	 * Set by the constructor and by initDatabase, cleared by closeDatabase; delete, select,
	 * selectCursor and the version methods need it non-null, so call initDatabase after a close.
	 */
	SQLiteDatabase db = null;
	String dbName = "";
	Context context;
	/**
	 * Version used by the two-argument constructor; the user_db.sqlite table classes pass 4
	 * instead.
	 */
	static final int MY_DB_VER = 1;
	
	/**
	 * Its read lock is held around insert.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock r = rwl.readLock();
	private final Lock w = rwl.writeLock();

	public DbManager(Context context, String dbName) {
		this(context, dbName, MY_DB_VER);
	}

	/**
	 * Opens the database before returning, so onCreate or onUpgrade run here on the calling
	 * thread; dbName is assigned first because onCreate reads it.
	 */
	public DbManager(Context context, String dbName, int version) {
		super(context, dbName, null, version);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = getWritableDatabase();
	}
	
	/**
	 * Looks the table up in sqlite_master without side effects; a null connection or no matching
	 * row gives false.
	 */
	private boolean isTableExistsWithoutCreating(SQLiteDatabase checkDb) {
		if (checkDb != null) {
			String SQL_STMT_GET_TABLE_NAME = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'"; 
			Cursor rawQuery = checkDb.rawQuery(SQL_STMT_GET_TABLE_NAME, null);
		    if (rawQuery != null) {
		        if (rawQuery.getCount() > 0) {
		            rawQuery.close();
		            return true;
		        }
		        rawQuery.close();
		    }
		}
	    return false;
	}
	
	/**
	 * The transaction wrappers do nothing while db is null, so they can be called after
	 * closeDatabase without failing.
	 */
	public void beginTransaction() {
		if (db != null)
			db.beginTransaction();
	}

	/**
	 * Clearing db is what lets initDatabase open a fresh connection later.
	 */
	public void closeDatabase() {
        if (db != null) {
			Log.d(LOG_TAG, "Закрыли DB");
        	db.close();
        	db = null;
        }
	}
	
	/**
	 * Always writes "main.sqlite" next to "user_db.sqlite", overwriting any existing copy; on
	 * IOException it only logs, and streams opened before the failure are closed.
	 */
	public void copyDatabaseFromAsset() {
		try {
			// The target folder is taken from the path of user_db.sqlite, so main.sqlite is
			// written beside it.
			String filePath = context.getDatabasePath("user_db.sqlite").getParent();

			// Assets hold a localized copy per supported language, English otherwise
			String local = "en";
			// Example: a device language of de reads de/main.sqlite, while pl is not in the list
			// and reads en/main.sqlite.
			if ((!Locale.getDefault().getLanguage().equals("ru")) && !Locale.getDefault().getLanguage().equals("de") && !Locale.getDefault().getLanguage().equals("fr") && !Locale.getDefault().getLanguage().equals("es") && !Locale.getDefault().getLanguage().equals("pt") && !Locale.getDefault().getLanguage().equals("it") && !Locale.getDefault().getLanguage().equals("ja") && !Locale.getDefault().getLanguage().equals("zh") && !Locale.getDefault().getLanguage().equals("ko"))
					local = "en";
			else local = Locale.getDefault().getLanguage();
			local = local + "/";


			InputStream myInput = context.getAssets().open(local+"main.sqlite");
			try {
				String outFileName = filePath+"/" + "main.sqlite";
				Log.d(LOG_TAG, "outputFileName= " + outFileName);

				OutputStream myOutput = new FileOutputStream(outFileName);
				try {
					// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
					// loop.
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
				} finally {
					myOutput.close();
				}
			} finally {
				myInput.close();
			}

		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException");
		}
	}
	
	/**
	 * Runs the CREATE statement unconditionally, so execSQL throws when the table already exists
	 * unless the statement says IF NOT EXISTS; false means only that db was null.
	 */
	public boolean createTable() {
		if (db == null) {
			Log.d(LOG_TAG, "DB IS NULL!!!!");
			return false;
		} else {
			db.execSQL(getCreateTable());
			return true;
		}
	}
	
	/**
	 * Same sqlite_master probe as isTableExistsWithoutCreating, but a missing table triggers
	 * onCreate, which builds it only in user_db.sqlite; db must be open.
	 */
	public void createTableIfNotExists() {
		
		String SQL_STMT_GET_TABLE_NAME = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'"; 
		Cursor rawQuery = db.rawQuery(SQL_STMT_GET_TABLE_NAME, null);
	    if (rawQuery != null) {
	        if (rawQuery.getCount() > 0) {
	            rawQuery.close();
	            return;
	        }
	        rawQuery.close();
	    }
	    onCreate(db);
	}
	
	/**
	 * A null where clause makes SQLiteDatabase.delete remove all rows and return their count.
	 */
	public int delete() {
		return delete(null, null);
	}
	
	public int delete(String where, String[] whereArgs) {
		return db.delete(getTableName(), where, whereArgs);
	}
	
	public void endTransaction() {
		if (db != null)
			db.endTransaction();
	}
	
	public abstract String getCreateTable();

	/**
	 * IF EXISTS lets this statement run even when the table is absent.
	 */
	public String getDropTable() {
		return "DROP TABLE IF EXISTS "+getTableName();
	}
	
	public String getSqliteVersion() {
		// Uses a throwaway in-memory database that is closed before returning.
		SQLiteDatabase memDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
	    Cursor c = memDb.rawQuery("select sqlite_version() AS sqlite_version", null);
	    // Starts empty and appends each row's value; sqlite_version() yields one row, so the
	    // result is a single version string.
	    String version = "";
	    while(c.moveToNext()) {
	        version += c.getString(0);
	    }
	    c.close();
	    memDb.close();
	    return version;
	}

	public abstract String getTableName();
	
	/**
	 * Reads the file's user_version, the number SQLiteOpenHelper compares with the constructor's
	 * version.
	 */
	public int getVersion() {
		return db.getVersion();
	}
	
	public boolean inTransaction() {
		return (db == null ? false : db.inTransaction());
	}
	
	/**
	 * Does nothing while a connection is held, so calling it repeatedly opens at most one.
	 */
	public void initDatabase() {
		if (db == null)
			db = getWritableDatabase();
	}
	
	public long insert(ContentValues content) {
		return insert(content, null);
	}
	
	/**
	 * Returns the new row id or -1; SQLiteDatabase.insert reports failure as -1, and any exception
	 * is logged and also becomes -1. The read lock lets inserts overlap one another but not a
	 * write-lock holder.
	 */
	public long insert(ContentValues content, String nullColumnHack) {
		r.lock();
		try {
			return db.insert(getTableName(), nullColumnHack, content);
		} catch (SQLiteException ex) {
			Log.d(LOG_TAG, "SQLiteException= " +ex);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "1 Exception= " +ex);
		} finally {
			r.unlock();
		}
		return -1;
	}
	
	/**
	 * Reports whether the table existed before the call; when it did not, onCreate runs and false
	 * is still returned, even if the table now exists.
	 */
	public boolean isTableExists() {
		String SQL_STMT_GET_TABLE_NAME = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'"; 
		Cursor rawQuery = db.rawQuery(SQL_STMT_GET_TABLE_NAME, null);
	    if (rawQuery != null) {
	        if (rawQuery.getCount() > 0) {
	            rawQuery.close();
	            return true;
	        }
	        rawQuery.close();
	    }
	    onCreate(db);
	    return false;
	}
	
	public boolean isTableExistsWithoutCreating() {
		return isTableExistsWithoutCreating(db);
	}
	
	/**
	 * The parameter shadows the field, so the statement runs on the connection being created;
	 * files other than user_db.sqlite get no schema here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (dbName.equals("user_db.sqlite"))
			db.execSQL(getCreateTable());
	}

	/**
	 * Any file below version 4 loses coupons here, while other tables are kept;
	 * createTableIfNotExists rebuilds coupons on demand.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		Log.d(LOG_TAG, "Удалим старую таблицу с купонами");
		if (oldVersion < 4) {
			db.execSQL("DROP TABLE IF EXISTS coupons");
		}
	}
	
	/**
	 * The shorter select overloads pass null for every clause they omit.
	 */
	public SparseArray<HashMap<String, String>> select(String[] columns) {
		return select(columns, null, null, null, null, null, null);
	}
	

	public SparseArray<HashMap<String, String>> select(String[] columns, String sortOrder) {
		return select(columns, null, null, null, null, sortOrder, null);
	}
	

	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs) {
		return select(columns, selection, selectionArgs, null, null, null, null);
	}


	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		return select(columns, selection, selectionArgs, null, null, sortOrder, null);
	}
	
	/**
	 * Returns rows keyed 0, 1, 2 in cursor order, each a map of column name to string value;
	 * columns must be non-null because its length drives the inner loop. Example: two matching
	 * rows for columns {name} give keys 0 and 1, each mapping name to that row's value; no match
	 * gives an empty array.
	 */
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
		SparseArray<HashMap<String, String>> MyArr = new SparseArray<HashMap<String, String>>();
		int pos = 0;
		
		Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, sortOrder, limit);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < columns.length; i++) {
						map.put(columns[i], cursor.getString(cursor.getColumnIndex(columns[i])));
					}
					MyArr.put(pos, map);
					pos++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return MyArr; 
	}
	
	public Cursor selectCursor(String[] columns) {
		return selectCursor(columns, null);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor selectCursor(String[] columns, String sortOrder) {
		return db.query(getTableName(), columns, null, null, null, null, sortOrder, null);
	}
	
	public void setTransactionSuccessful() {
		if (db != null)
			db.setTransactionSuccessful();
	}
	
	/**
	 * Writes user_version directly, changing what SQLiteOpenHelper compares on the next open.
	 */
	public void setVersion(int version) {
		db.setVersion(version);
	}
	
	/**
	 * Exceptions are logged rather than thrown, and the affected-row count is not returned, so
	 * callers cannot tell whether rows changed.
	 */
	public void update(ContentValues contentValues, String where, String[] whereArgs) {
		try {
			db.update(getTableName(), contentValues, where, whereArgs);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "2 Exception= " +ex);
		}
		
	}

}
