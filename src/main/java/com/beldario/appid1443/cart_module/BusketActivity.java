/*
 * Shows the cart screen. Basket rows are read from the Orders database, shown in a list through
 * BasketListAdapter, and summed into a totals line, with an order button added below. onCreate
 * attaches the inflated layout to the drawer before any findViewById, because the list, the totals
 * text and the button container all live in that layout. hasBasketItems rereads the database; when
 * it finds no rows it shows an alert and returns false.
 */
package com.beldario.appid1443.cart_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.Orders;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.menu.EasyButton;

import java.util.HashMap;

public class BusketActivity extends SubActivity implements ActivityInterface {
	BasketListAdapter adapter;
	
	ListView listView;
	
    final String 	logTag 	 		= "BusketActivity";

	
	/**
	 * Each price is reduced to its digits before parsing, so "1 200 руб." becomes 1200; with
	 * amount "3" that adds 3600 to total_price and 3 to total_amount. A price with no digits turns
	 * into an empty string, the parse throws, and that item counts as 0 in price but still adds
	 * its amount.
	 */
	private HashMap<String, Integer> calculateTotals(SparseArray<HashMap<String, String>> items){
 		
 		HashMap<String, Integer> result = new HashMap<String, Integer>();
 		int total_price = 0;
 		int total_amount = 0;
 		for (int i = 0; i < items.size(); i++) {
 			// Rows are fetched by key i, so the loop relies on the keys running from 0 to size-1.
 			HashMap<String, String> item_map = items.get(i);
 			int item_price = 0;
 			try{
 				// keep only the digits of the price string
 				item_price = Integer.valueOf(item_map.get("price").replaceAll("\\D+",""));
 				
 			}catch(Exception e){
 				
 			}
 			// The amount is parsed outside the try, so every row needs an integer amount.
 			int item_amount = Integer.valueOf(item_map.get("amount")).intValue(); 			
 			total_price += item_price*item_amount;
 			total_amount +=item_amount;
 		}
 		result.put("total_price", Integer.valueOf(total_price));
 		result.put("total_amount",Integer.valueOf(total_amount));
 		return result;
 	}

	
	public SparseArray<HashMap<String, String>> loadBasketItems(){
		// A new Orders helper is created on each call, so every caller queries the table again.
		Orders myDb = new Orders(BusketActivity.this, mainDbFileName);
		SparseArray<HashMap<String,String>> items = myDb.select(new String[]{
				"product_name",
				"icon_url",
				"amount",
				"product_id",
				"price"
		});
		return items;
	}

    public void refreshList() {
        adapter.refresh();
    }

    public void showTotals(SparseArray<HashMap<String, String>> items){
		TextView totals = (TextView)findViewById(R.id.busket_total);
		totals.setTextColor(new ColorsManager(this).getTitleColor());
        totals.setText("Всего заказов - "+ calculateTotals(items).get("total_amount") + " , на сумму - " + calculateTotals(items).get("total_price") + " руб.");
	}

	public boolean hasBasketItems(){
		SparseArray<HashMap<String, String>> list = loadBasketItems();
		// The non-empty case is the only one that returns true; the dialog's button has no action
		// beyond dismissing the dialog.
		if (list.size() != 0){
			return true;
		}
		else{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage("Добавьте хотя бы один товар в Корзину!");
			adb.setPositiveButton("\u041e\u041a", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			adb.show();
		}
		return false;
	}

    @Override
    public void downloadJSON() {

    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(R.layout.busket, null, false);
		mDrawer.addView(mainLayout, 0);

		listView = (ListView)findViewById(R.id.busket_listview);
		SparseArray<HashMap<String, String>> basketItems = loadBasketItems();
		
		// The same list feeds both the adapter and the totals line, so both reflect one read of
		// the database.
		adapter = new BasketListAdapter(this, basketItems);
		
		listView.setAdapter(adapter);
		
		showTotals(basketItems);

        LinearLayout content = (LinearLayout)findViewById(R.id.busket_zakaz);
        LinearLayout.LayoutParams zakazButtons = new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        ColorsManager mColorsManager 	= new ColorsManager(BusketActivity.this);
        content.addView(new EasyButton(BusketActivity.this, "Оформить", mColorsManager.getTitleColor(), "goToDeliveryType", null), zakazButtons);
	}
	
	@Override
    public void onResume(){
		super.onResume();
		Log.d(logTag, "onResume");
	}

	@Override
	public void setActionBarTitle() {
		
	}
}
