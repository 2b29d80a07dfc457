package com.beldario.appid1443.map_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;

import java.util.HashMap;
import java.util.Map;

import org.mapsforge.map.android.view.MapView;

/**
 * Reads and writes favourite markers in the user table and keeps the favorite flag of the main
 * markers table in step.
 */
public class FavoriteHelper {
	Context context = null;
	final String tag = "FavoriteHelper";
	SubActivity activity = null;
	
	// настраиваем кнопку под её результат
		final void updateFavoriteButton(final CircleView favoriteButton,
				final CircleSmallView deleteButton, final boolean useAnimate) {
			// After a change, shows the favourite count and shows or hides the delete button.
			if (favoriteButton != null) {
				int count = countFavorites();
				favoriteButton.setCircleTextWithAnimate(count + "");
				// The delete button appears only when the count becomes 1 without animation, and
				// hides at 0, with the favourite button kept on top.
				if (count == 1 && !useAnimate) {
					if (deleteButton != null)
						if (deleteButton.getVisibility() == View.GONE)
							deleteButton.showCircleWithAnimate();
				} else if (count == 0) {
					if (deleteButton != null) {
						favoriteButton.bringToFront();
						deleteButton.hideCircleWithAnimate();
					}
				}
			}
		}
	
	// обновим в основной бд флаг
	private void updateFavoriteFlag(String server_id, int flag) {
		ContentValues cv = new ContentValues();
		cv.put("favorite", flag);
		// Each call opens the markers database and closes it again.
		String dbName = new Settings().getDbFileName(context);
		MarkersTable ft = new MarkersTable(context, dbName);
		ft.update(cv, "server_id=?", new String[] { server_id });
		ft.closeDatabase();
	}

	// удаляет маркер из юзерской базы
	void deleteFromUserTable(HashMap<String, String> data) {
		String server_id = data.get("server_id");
		DbManager ut = new UserTable(context);
		ut.delete("server_id=?", new String[] { server_id });
		ut.closeDatabase();
		// After removal the main table's flag is cleared too, so both tables agree.
		updateFavoriteFlag(server_id, 0);
	}

	// Удалить данный маркер из избранного
	void showDeleteConfirm(final HashMap<String, String> data,
			final View favoriteIcon, final CircleView favoriteButton,
			final CircleSmallView deleteButton, final boolean useAnimate) {
		AlertDialog.Builder bdr = new AlertDialog.Builder(context);
		bdr.setMessage(context.getString(R.string.default_are_you_sure));
		bdr.setPositiveButton(context.getString(R.string.default_ok),
				new DeleteConfirmListener(this,data, favoriteIcon,favoriteButton,deleteButton,useAnimate));
		bdr.setNegativeButton(context.getString(R.string.default_cancel),
				new DeleteCancelListener(this));
		bdr.show();
	}

	// Добавит маркер в БД
	final void insertFavorite(HashMap<String, String> data) {
		// insert
		String server_id = data.get("server_id");
		// делаем данные в виде ContentValues
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> field : data.entrySet()) cv.put(field.getKey(), field.getValue());
		cv.put("favorite", 1);
		// вносить в БД дополнительные поля просто не будем
		// стираем все данные которые как бы системные
		cv.remove("tel_ext");
		cv.remove("website");
		cv.remove("email");
		cv.remove("opening_hours");
		cv.remove("descriptionUrl");
		cv.remove("descriptionAuthor");
		cv.remove("ratingPlus");
		cv.remove("ratingMinus");
		cv.remove("description");
		DbManager ut = new UserTable(context);
		ut.insert(cv);
		ut.closeDatabase();
		updateFavoriteFlag(server_id, 1);
	}

	// Обновит маркер в БД
	final void updateFavorite(HashMap<String, String> data) {
		// update
		String server_id = data.get("server_id");
		// Only the favorite column is written here; the row's other fields stay as they are.
		ContentValues cv = new ContentValues();
		cv.put("favorite", 1);

		// стираем все данные которые как бы системные
		cv.remove("tel_ext");
		cv.remove("website");
		cv.remove("email");
		cv.remove("opening_hours");
		cv.remove("descriptionUrl");
		cv.remove("descriptionAuthor");
		cv.remove("ratingPlus");
		cv.remove("ratingMinus");

		DbManager ut = new UserTable(context);
		ut.update(cv, "server_id=?",
				new String[] { server_id });
		ut.closeDatabase();
		updateFavoriteFlag(server_id, 1);
	}
	
	// берем количество объектов в userTable with flag favorite
	protected int countFavorites() {
		UserTable userTable = new UserTable(context);
		// Creates the table first so that counting on a new install gives 0.
		userTable.createTableIfNotExists();
		SparseArray<HashMap<String, String>> markers = userTable.select(
				new String[] { "id" }, "favorite=?", new String[] { "1" });
		userTable.closeDatabase();
		return markers.size();
	}


	/**
	 * Returns 0 when already a favourite, 1 when a row exists but is not marked, 2 when there is
	 * no row; also 0 when the table does not exist.
	 */
	public int getFavoriteState(String server_id) {
		// 0-delete,1-update,2-insert
		UserTable ut = new UserTable(context);
		int res = 0;
		if (ut.isTableExists()) {
			String[] colls = new String[] { "favorite" };
			String selection = new String("server_id=?");
			String[] selectionArgs = new String[] { server_id };
			Log.d(tag, "server_id= " + server_id);
			SparseArray<HashMap<String, String>> markers = ut.select(colls,
					selection, selectionArgs);
			ut.closeDatabase();
			if (markers.size() > 0) {
				// Throws NullPointerException when the favorite column is null.
				if (markers.get(0).get("favorite").equals("1"))
					res = 0;
				else
					res = 1;
			} else
				res = 2;
		}
		// closeDatabase is called again here, also on the path where the table exists.
		ut.closeDatabase();
		return res;
	}
	
	// Прикрепляем для кнопки избранного обработчик
	public void setContactFavoriteClick(final View favorites,
			final HashMap<String, String> data, final View edFavorites,
			final GoogleMap mMap) {
		String server_id = data.get("server_id");
		favorites.setOnClickListener(new FavoriteContactClickListener(this,server_id,data,edFavorites,mMap));
	}
	
	// прикрепляем обработчик на клик, на кнопку избранное
	public void setListFavoriteClick(final ImageView favorites,
			final HashMap<String, String> data, final CircleView favoriteButton,final CircleSmallView deleteButton, final boolean useAnimate) {
		String server_id = data.get("server_id");
		favorites.setOnClickListener(new FavoriteListClickListener(this,server_id,data,favorites,favoriteButton,deleteButton,useAnimate));
	}
	
	// перерисуем иконку
		public void refreshFavoriteIcon(String server_id, View v,
				View edFavorites, GoogleMap mMap) {
			// An offline map is recognised by its view type and an online one by a non-null
			// GoogleMap; both require the context to be a BaseMapActivity.
			if (edFavorites instanceof MapView) {
				((BaseMapActivity)context).offlineMapFragment.removeMarkers();
				((BaseMapActivity)context).offlineMapFragment.addMarkers();
				((BaseMapActivity)context).offlineMapFragment.refreshMap();
			} else if (mMap != null) {
				Log.d(tag, "googleMap!=null");
				((BaseMapActivity)context).onlineMapFragment.map.clear();
				((BaseMapActivity)context).onlineMapFragment.addMarkers();
				((BaseMapActivity)context).onlineMapFragment.refreshMapData();
			}

			int exi = getFavoriteState(server_id);
			ImageView imageView = null;
			TextView textView = null;
			// The view may be a text label or a star icon; text takes precedence.
			if (v instanceof ImageView)
				imageView = (ImageView) v;
			if (v instanceof TextView)
				textView = (TextView) v;
			if (exi == 0) {
				if (textView != null)
					textView.setText(context.getResources().getString(
							R.string.contact_page_in_favorite));
				else if (imageView != null)
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_star_grey600_24dp));
			} else {
				if (textView != null)
					textView.setText(context.getResources().getString(
							R.string.contact_page_to_favorite_button));
				else if (imageView != null)
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_star_outline_grey600_24dp));
			}
		}
	
	public  FavoriteHelper(Context context) {
		this.context=context;
		// The activity is kept only for analytics and stays null for other contexts.
		if(context instanceof SubActivity)
			activity=(SubActivity)context;
	}
}
