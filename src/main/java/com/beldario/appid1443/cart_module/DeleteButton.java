/*
 * Attaches a click handler to a basket row's remove icon that deletes every Orders row with the
 * given product_id. After the delete it refreshes the basket button count, on Honeycomb and later
 * only. It then calls refreshList on the context, so a context that is not a BusketActivity throws
 * ClassCastException after the row is already gone.
 */
package com.beldario.appid1443.cart_module;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid1443.database.DbManager;
import com.beldario.appid1443.database.Orders;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.menu.BasketButton;

public class DeleteButton {
    final String tag = "DeleteButton";

    public DeleteButton(final Context ctx, ImageView button, final String id){
        button.setOnClickListener(new View.OnClickListener() {
            final Context context = ctx;
            final String itemId = id;

            @Override
            public void onClick(View v) {
                deleteItem(context, itemId);
            }
        });
    }

    final void deleteItem(Context context, String id){
        //удаляем товар по id, затем обновляем значок корзины и список
        Log.d(tag, "try to delete "+id);
        DbManager dbManager = new Orders(context, new Settings().getDbFileName(context));
        dbManager.delete("product_id=?", new String[]{id});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) BasketButton.refreshCount(context);

        ((BusketActivity)context).refreshList();
    }
}
