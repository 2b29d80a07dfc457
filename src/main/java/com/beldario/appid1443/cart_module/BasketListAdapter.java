/*
 * Renders each basket entry as a row with an icon, product name, amount and price, taken from a
 * SparseArray of string maps. Tapping the amount opens a digits-only dialog. An accepted value is
 * written to the Orders database for that product_id, then refresh() asks the hosting
 * BusketActivity to reload the items and totals and redraws the list. The remove icon on each row
 * is wired through DeleteButton, which deletes by product_id and refreshes the same activity. The
 * context passed in must be a BusketActivity, because refresh() casts it.
 */
package com.beldario.appid1443.cart_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.Orders;
import com.beldario.appid1443.helper.Settings;

import java.util.HashMap;

public class BasketListAdapter extends BaseAdapter {
    Context context;
    /**
     * Row data is looked up by a key equal to the row position, so the keys are expected to run
     * from 0 to size minus one; refresh() replaces the whole array.
     */
    SparseArray<HashMap<String,String>> items;
    final String tag = "Busketadapter";

    public BasketListAdapter(Context context, SparseArray<HashMap<String,String>> items){
        this.context = context;
        this.items = items;
    }

    /**
     * Reloads the rows from the activity, recomputes its totals from the new data and only then
     * notifies the list, so an edited amount shows at once in both places.
     */
    public void refresh(){
        BusketActivity activity = (BusketActivity)context;
        items = activity.loadBasketItems();
        activity.showTotals(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Log.d(tag, "getView");
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is, but every view in it is reset below and its listeners
        // are replaced, so nothing from the previous item carries over.
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.busket_item, null);
        }
        final HashMap<String,String> hashmap = items.get(position);

        ImageView image = (ImageView) convertView.findViewById(R.id.busket_item_image);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        //если загрузчик еще не был настроен
        if (!imageLoader.isInited()){
            // The shared loader is set up once, lazily, with the default configuration; later
            // calls skip this.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }//----- options for loader
        // Memory caching avoids fetching icons again while scrolling, and resetting the view
        // clears a recycled row's old icon before the new one arrives.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true).build();
        imageLoader.displayImage(hashmap.get("icon_url"), image, options);

        //product_name
        TextView product_name = (TextView) convertView.findViewById(R.id.busket_item_title);
        product_name.setText(hashmap.get("product_name"));

        //amount
        TextView amount_view = (TextView) convertView.findViewById(R.id.busket_item_amount);
        amount_view.setText(hashmap.get("amount"));
        amount_view.setOnClickListener(new View.OnClickListener() {
            // Kept so the dialog handlers below can reach the adapter's context and its refresh().
            final BasketListAdapter adapter = BasketListAdapter.this;
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(adapter.context);
                final EditText input = new EditText(adapter.context);
                // Only digits are accepted, and text that does not parse as an integer is not saved,
                // including empty text.
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                alert.setView(input);
                alert.setMessage("Введите количество:");
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    final EditText amountIput = input;
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //этот метод вызывается, когда пользователь нажимает ок
                        String value = amountIput.getText().toString().trim();
                        try {
                            // The parse is only a check: a number too large for an int also fails
                            // here, and nothing is saved. What gets stored is the trimmed text
                            // itself.
                            Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        DbManager dbManager = new Orders(adapter.context, new Settings().getDbFileName(adapter.context));
                        //готовим строчку, устанавливаем в ней данные
                        ContentValues values = new ContentValues();
                        values.put("amount", value);
                        // Updates every order row with this product_id, using the map captured
                        // when the row was built.
                        dbManager.update(values, "product_id=?", new String[]{hashmap.get("product_id")});
                        //обновляем адаптер, при этом произойдет перерисовка view
                        adapter.refresh();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });alert.show();
            }
        });

        //price
        TextView price_tv = (TextView) convertView.findViewById(R.id.busket_item_price);
        price_tv.setText(hashmap.get("price"));

        //удаляем товар
        ImageView removeItem = (ImageView) convertView.findViewById(R.id.busket_item_remove);
        // The constructor only attaches a click listener to the icon, so the object need not be
        // kept.
        new DeleteButton(context, removeItem, hashmap.get("product_id"));

        return convertView;
    }
}
