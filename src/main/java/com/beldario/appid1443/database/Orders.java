/*
 * Binds DbManager to table orders in a caller-named file at version 1; each row holds a product
 * id, icon, amount, name, price and a sent flag.
 */
package com.beldario.appid1443.database;

import android.content.Context;

public class Orders extends DbManager {


	@Override
	public String getTableName() {
		return "orders";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE orders (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , product_id INTEGER NOT NULL , icon_url  NOT NULL , amount INTEGER, product_name , price ," +
				" sent BOOL)";
	}

	public Orders(Context context, String dbName) {
		super(context, dbName);
	}

}
