package com.beldario.appid1443.map_module.route;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.database.RoutePointsTable;
import com.beldario.appid1443.database.UserTable;
import com.beldario.appid1443.database.VersionTable;
import com.beldario.appid1443.helper.Settings;

import java.util.HashMap;

/**
 * Класс копирует маркер из поиска в заданный маршрут
 */
public class RoutePointSaveHelper {
	final String logTag = "RoutePointSaveHelper";
	
	Context context;
	
	public RoutePointSaveHelper(Context context){
		this.context = context;
	}
	
	/**
	 * Копирование маркера из поиска в маршрут
	 */
	public void copyMarkerToRoute(String searchServerId, String routeServerId){
		Log.d(logTag, "search_server_id= " + searchServerId);
			
		// SECTION: Проверяем версию sqlite
		int sqliteVersion = 0;
		String dbFileName = new Settings().getDbFileName(context);
		VersionTable vTable = new VersionTable(context, dbFileName);
		if (vTable.isTableExists()){
			SparseArray<HashMap<String, String>> select = vTable.select(new String[]{"sqlite"});
			if (select != null && select.size() != 0){
				sqliteVersion = Integer.valueOf(select.get(0).get("sqlite"));
			}
		} 
		vTable.closeDatabase();
		// SECTION: Копируем из маркеров
		if (sqliteVersion > 1){
			// Колонки точки
			String[] pointsColumns = new String[]{"latitude","longitude","name","icon_url","server_id","more_info_url","favorite", "map_id","author","gallery_author","gallery","user_point","address","description","tel_ext","website","email","opening_hours", "descriptionAuthor", "descriptionUrl", "ratingPlus", "ratingMinus"};
			
			// SECTION: Сначала вытаскиваем точку
			MarkersTable mMarkersTable = new MarkersTable(context, dbFileName);
			SparseArray<HashMap<String, String>> pointSelect = mMarkersTable.select(pointsColumns, "server_id=?", new String[]{searchServerId});
			mMarkersTable.closeDatabase();
			
			if(pointSelect != null && pointSelect.size() > 0){
				// SECTION: Заносим точку в маршрут
				ContentValues values = new ContentValues();
				for (String key : pointSelect.get(0).keySet())
					values.put(key, pointSelect.get(0).get(key));
				// явно ставим мап айди маршрута
				values.put("map_id", routeServerId);
				// явно ставим айди маршрута
				values.put("route_id", values.getAsString("map_id"));
				// смотрим максимальный my_order и ставим следующий, чтобы добавляемая точка встала последней в списке
				int next = nextOrder(routeServerId);
				values.put("my_order", next);
				// SECTION: Заносим в маршрут
				RoutePointsTable rpTable = new RoutePointsTable(context);
				rpTable.insert(values);
				rpTable.closeDatabase();
			} else {
				// Таблица пользователей
				UserTable uTable = new UserTable(context);
				// DEV_NOTE: не обрабатываем, если версия базы "протухла"
				if( uTable.getVersion() >= 1 ){
					// Проверяем, может это пользователь?
					SparseArray<HashMap<String, String>> userSelect = uTable.select(UserTable.allUserColumns, "server_id=?", new String[]{searchServerId});
					uTable.closeDatabase();
					if (userSelect != null && userSelect.size() > 0){
						// SECTION: Заносим пользователя как точку в маршрут
						ContentValues values = new ContentValues();
						for (String key : userSelect.get(0).keySet())
							values.put(key, userSelect.get(0).get(key));
						// явно ставим мап айди маршрута
						values.put("map_id", routeServerId);
						// явно ставим айди маршрута
						values.put("route_id", values.getAsString("map_id"));
						// смотрим максимальный my_order и ставим следующий, чтобы добавляемая точка встала последней в списке
						int next = nextOrder(routeServerId);
						values.put("my_order", next);
						// SECTION: Заносим в маршрут
						RoutePointsTable rpTable = new RoutePointsTable(context);
						rpTable.insert(values);
						rpTable.closeDatabase();
					} else {
						return;
					}
				} else {
					uTable.closeDatabase();
				}
			}
		}
	}
	
	/**
	 * Вычисляем следующий my_order для точки
	 */
	private int nextOrder(String mapId){
		int next = 0;
		
		RoutePointsTable rpTable = new RoutePointsTable(context);
		SparseArray<HashMap<String, String>> orderSelect = rpTable.select(new String[]{"my_order"}, "map_id=?", new String[]{mapId});
		rpTable.closeDatabase();
		// orderSelect is assumed to be non-null here. An empty route gives 0. Unparsable orders
		// count as 0, and the maximum starts at 0, so if the only point has order 0 the next order
		// is 1.
		if (orderSelect.size() != 0){
			int max = 0;
			
			for (int i = 0; i < orderSelect.size(); i++) {
				HashMap<String, String> item = orderSelect.get(i);
				int order = 0;
				try{
					order = Integer.parseInt(item.get("my_order"));
				} catch (Exception e){}
				if (order > max){
					max = order;
				}
			}
			next = max + 1;
		}
		
		return next;
	}
}
