/*
 * Collects the buyer's name, telephone and email, shows the count and cost of the ordered items,
 * and sends the order as a POST request. Base parameters must be handed in first through
 * setPostParams. The send button then builds a new list from them, plus the buyer fields, app_id,
 * action=send_offer and one pair per cart item. Cart items are read from the Orders database once
 * in onCreate, and that same snapshot feeds both the totals line and the request. Without base
 * parameters, the button only shows an error dialog whose OK leads to MapActivity.
 */
package com.beldario.appid1443.cart_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.Orders;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyTaskPost;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.map_module.MapActivity;
import com.beldario.appid1443.menu.EasyLabelButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CartUserDataActivity extends SubActivity implements ActivityInterface{
    final String tag = "CartUserDataActivity";
    //здесь увеличивается строка постовых параметров
	static List<NameValuePair> postParams;
    /**
     * Loaded once in onCreate; onResume does not reload it, so later changes to the basket are not
     * sent from this screen.
     */
    SparseArray<HashMap<String, String>> cartItems;


    /**
     * Stores the caller's list itself. Each send click copies it and appends to the copy only.
     */
    public static void setPostParams(List<NameValuePair> params){
        // The list sits in a static field, so it is shared by all instances and stays until
        // replaced; while it is null, the send button shows the error dialog.
        postParams = params;
    }

    //в этом классе не нужно именять title ActionBar
    @Override
    public void setActionBarTitle() {

    }

    //здесь считаем итоги по товарам для отображения
    private HashMap<String, Integer> calculateTotals(SparseArray<HashMap<String,String>> items){
        HashMap<String, Integer> totals = new HashMap<String, Integer>();
        int total_summ=0;
        int total_amount=0;
        HashMap<String,String> hashmap;
        int price;
        int amount;
        for (int i = 0; i<items.size();i++){
            hashmap = items.get(i);
            // Every non-digit is stripped before parsing, so a price of "1 200 руб." becomes 1200,
            // and with amount 3 the row adds 3600 to the sum and 3 to the amount. A missing field,
            // or a price with no digits, makes this throw.
            price = Integer.valueOf(hashmap.get("price").replaceAll("\\D+",""));
            amount = Integer.valueOf(hashmap.get("amount"));
            total_summ+=(price*amount);
            total_amount+=amount;
        }
        // An empty array leaves both totals at 0.
        totals.put("total_price", total_summ);
        totals.put("total_amount", total_amount);
        return totals;
    }

    //загружаем товары
    public SparseArray<HashMap<String, String>> loadCartItems(){
        String[] needColumns = new String[]{"product_name", "icon_url", "amount", "product_id", "price"};
        // Selects only the columns that the totals and the request read, from the database file
        // named by mainDbFileName.
        return new Orders(this,mainDbFileName).select(needColumns);
    }

    public void showTotals(SparseArray<HashMap<String, String>> items){
        TextView itogiView = (TextView) findViewById(R.id.busket_userdata_total);
        ColorsManager cm = new ColorsManager(this);
        itogiView.setTextColor(cm.getTitleColor());
        itogiView.setText("Всего заказов - "+calculateTotals(items).get("total_amount")+
                    " , на сумму - "+ calculateTotals(items).get("total_price")+" руб., без учета стоимости доставки");

    }

    //переопределяем, так как скачивание данных не требуется
    @Override
    public void downloadJSON() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = mInflater.inflate(R.layout.cart_user_data,null,false);
        // The form must be inserted as the first child of mDrawer before showTotals and the
        // findViewById calls below, which look up views inside it.
        mDrawer.addView(contentView, 0);
        //запрашиваем заказанные товары здесь, чтобы потом передать в отправку на сервер
        cartItems = loadCartItems();
        //выводим инфу по заказу здесь
        showTotals(cartItems);

        //кнопка отправки на сервер
        LinearLayout buttonOk = (LinearLayout) findViewById(R.id.busket_userdata_button);
        // MATCH_PARENT in both directions with weight 1 lets the label button fill the whole
        // container.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        ColorsManager cm = new ColorsManager(this);
        buttonOk.addView(new EasyLabelButton(this, "Отправить", cm.getTitleColor(), 16), buttonParams);

        final EditText name = (EditText) findViewById(R.id.busket_userdata_name);
        final EditText telephone = (EditText) findViewById(R.id.busket_userdata_telephone);
        final EditText email = (EditText) findViewById(R.id.busket_userdata_email);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            final CartUserDataActivity activity = CartUserDataActivity.this;

            @Override
            public void onClick(View v) {
                //если постовые параметры заданы, то собираем данные покупателя и отправляем на сервер
                if (postParams != null){
                    String name_val = name.getText().toString();
                    String telephone_val = telephone.getText().toString();
                    String email_val = email.getText().toString();
                    //если все данные заполнены, тогда отправляем на сервер
                    if (!name_val.equals("")&&!telephone_val.equals("")&&!email_val.equals("")){
                        // Reached only when no field is exactly empty, so text made of spaces
                        // counts as filled. The local name shadows the static field, so everything
                        // below appends to the copy.
                        List<NameValuePair> postParams = new ArrayList<NameValuePair>(CartUserDataActivity.postParams);
                        //добавляем данные пользователя в постовые параметры
                        postParams.add(new BasicNameValuePair("name", name_val));
                        postParams.add(new BasicNameValuePair("telephone", telephone_val));
                        postParams.add(new BasicNameValuePair("email", email_val));
                        //параметры приложения
                        postParams.add(new BasicNameValuePair("app_id", new Settings().getAppId(activity)));
                        postParams.add(new BasicNameValuePair("action", "send_offer"));
                        //добавляем в постовые параметры данные о купленных товарах
                        for (int i=0; i<cartItems.size(); i++){
                            HashMap<String,String> hashMap = cartItems.get(i);
                            // Each item becomes a pair named by its product_id, with the amount as
                            // value; product 15 with amount 2 gives 15=2, and two rows sharing a
                            // product_id give two pairs with the same name.
                            postParams.add(new BasicNameValuePair(hashMap.get("product_id"), hashMap.get("amount")));
                            Log.d(tag, "product_id= "+hashMap.get("product_id"));
                            Log.d(tag, "amount= "+hashMap.get("amount"));
                        }
                        //отправляем на сервер данные по товарам
                        MyTaskPost requestPostJson = new MyTaskPost(activity, "cart", postParams, null);
                        Log.d(tag, "Отправка заказа");
                        requestPostJson.execute("https://shop.example/map/api/saveDataFromApp");
                    }
                    //еще раз заполните данные покупателя
                    else {
                        // When any field is empty, only the cart_delivery_type_note text is shown;
                        // its OK just closes the dialog, and nothing is sent.
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setMessage(activity.getResources().getString(R.string.cart_delivery_type_note));
                        alert.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alert.show();
                    }
                }
                //если постовые параметры не заданы, то по кнопке возвращаем на карту
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setMessage(activity.getResources().getString(R.string.info_error));
                    alert.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK leaves the form and opens MapActivity.
                            activity.startActivity(new Intent(activity, MapActivity.class));
                        }
                    });
                    alert.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
    }
}
