/*
 * Collects delivery details for an order. It requests delivery types from a URL held in Settings,
 * fills a spinner with their names once populateDeliveryTypes receives the parsed JSON, shows the
 * chosen type's description, and shows basket totals read from the Orders database. Tapping the
 * button area checks that all five address fields are filled. It then builds name-value pairs from
 * the selected type and the address and passes them statically to CartUserDataActivity before
 * starting it. deliveryTypes and the spinner positions share one index, which both onItemSelected
 * and the click handler use.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.database.Orders;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.helper.SubActivity;
import com.beldario.appid1443.menu.EasyLabelButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CartDeliveryTypeActivity extends SubActivity implements AdapterView.OnItemSelectedListener, ActivityInterface {
    final String logTag = "CartDeliveryActivity";

    /**
     * Read once in onCreate, where it feeds the totals line.
     */
    private SparseArray<HashMap<String, String>> basketItems;
    Spinner deliveryTypeSpinner;
    /**
     * Stays null until populateDeliveryTypes gets a non-null root. That method assigns the spinner
     * field first, so a non-null value here means deliveryTypeSpinner is set as well.
     */
    JSONArray deliveryTypes;
    private TextView deliveryInfoView;

    EditText indexField;
    EditText cityField;
    EditText streetField;
    EditText houseField;
    EditText flatField;

    /**
     * Unlike the cart screen's version, rows with a null or empty price are skipped entirely and
     * add neither price nor amount. For example, price "2 500" with amount "2" adds 5000 and 2,
     * while price "" adds nothing. A non-empty price with no digits still reaches the parse, and
     * the exception is not caught here.
     */
    private HashMap<String, Integer> calculateTotals(SparseArray<HashMap<String, String>> items) {

        HashMap<String, Integer> result = new HashMap<String, Integer>();
        int total_price = 0;
        int total_amount = 0;
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, String> item_map = items.get(i);
            String priceStr = item_map.get("price");
            if (priceStr != null && !priceStr.equals("")) {
                int item_price = Integer.valueOf(priceStr.replaceAll("\\D+",""));
                int item_amount = Integer.valueOf(item_map.get("amount"));
                total_amount += item_amount;
                total_price += item_price * item_amount;
            }
        }
        result.put("total_price", Integer.valueOf(total_price));
        result.put("total_amount", Integer.valueOf(total_amount));
        return result;
    }

    public SparseArray<HashMap<String, String>> loadBasketItems() {
        Orders myDb = new Orders(this, mainDbFileName);
        SparseArray<HashMap<String, String>> items = myDb.select(new String[]{
                "product_name",
                "icon_url",
                "amount",
                "product_id",
                "price"
        });
        return items;
    }

    public void showTotals(SparseArray<HashMap<String, String>> items) {
        TextView totals = (TextView) findViewById(R.id.cart_delivery_type_total);
        totals.setTextColor(new ColorsManager(this).getTitleColor());
        totals.setText("Всего заказов - " + calculateTotals(items).get("total_amount") + " , на сумму - "
                + calculateTotals(items).get("total_price") + " руб., без учета стоимости доставки");
    }

    /**
     * root is expected to be a JSONObject whose "delivery_types" array holds objects with a
     * "name". Each non-null object adds its name to the spinner in array order. With a null root
     * the spinner still gets an adapter, just an empty one, and deliveryTypes keeps its earlier
     * value.
     */
    public void populateDeliveryTypes(Object root) {
        JSONObject map = (JSONObject) root;
        deliveryTypeSpinner = (Spinner) findViewById(R.id.cart_delivery_type_spinner);
        ArrayList<String> deliverytype_list = new ArrayList<String>();
        if (map != null) {
            deliveryTypes = (JSONArray) map
                    .get("delivery_types");
            for (JSONObject deliverytype_map : (Iterable<JSONObject>) deliveryTypes) {
                if (deliverytype_map != null) {
                    Object name = deliverytype_map.get("name");
                    deliverytype_list.add(name.toString());

                }
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, deliverytype_list);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deliveryTypeSpinner.setAdapter(spinnerArrayAdapter);
        // The listener is registered after the adapter, so the spinner's initial selection also
        // reaches onItemSelected and fills the description.
        deliveryTypeSpinner.setOnItemSelectedListener(this);

    }

    @Override
    public void downloadJSON() {
        Settings mSettings = new Settings();
        // With no delivery URL, no request is started, and deliveryTypes stays null until
        // something calls populateDeliveryTypes; the click handler then sends no delivery_type.
        String deliveryURL_str = mSettings.getDeliveryTypeUrl(this);
        MyTaskGet getDeliveryTypes = new MyTaskGet(this,
                "CartDeliveryTypeActivity");
        if (deliveryURL_str != null) {
            getDeliveryTypes.execute(deliveryURL_str);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(R.layout.cart_delivery_type, null, false);
        mDrawer.addView(mainLayout, 0);

        // The request starts before the views below are looked up. populateDeliveryTypes finds the
        // spinner itself, so it does not depend on those fields.
        downloadJSON();

        basketItems = loadBasketItems();

        showTotals(basketItems);

        indexField = (EditText) findViewById(R.id.cart_delivery_type_index);
        cityField = (EditText) findViewById(R.id.cart_delivery_type_city);
        streetField = (EditText) findViewById(R.id.cart_delivery_type_street);
        houseField = (EditText) findViewById(R.id.cart_delivery_type_house);
        flatField = (EditText) findViewById(R.id.cart_delivery_type_flat);

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.cart_delivery_type_button);
        LinearLayout.LayoutParams buttonLayoutLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        ColorsManager mColorsManager = new ColorsManager(this);
        buttonLayout.addView(new EasyLabelButton(this, "Далее", mColorsManager
                .getTitleColor(), 16), buttonLayoutLayoutParams);
        // The listener sits on the whole button container rather than on the label button added to
        // it.
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String index = indexField.getText().toString();
                String city = cityField.getText().toString();
                String street = streetField.getText().toString();
                String house = houseField.getText().toString();
                String flat = flatField.getText().toString();
                // Any single blank field blocks the step, and the alert text comes from the
                // cart_delivery_type_note string resource. Entries are not trimmed, so
                // whitespace-only input counts as filled.
                if (index.equals("") || city.equals("") || street.equals("")
                        || house.equals("") || flat.equals("")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(
                            CartDeliveryTypeActivity.this);
                    adb.setMessage(getResources().getString(
                            R.string.cart_delivery_type_note));
                    adb.setPositiveButton("\u041e\u041a", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    adb.show();
                } else {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    // Checking deliveryTypes first also guarantees that the spinner field has been
                    // assigned.
                    if (deliveryTypes != null && deliveryTypeSpinner.getSelectedItemPosition() >= 0) {
                        // With an empty spinner the selected position is -1, so the lookup is skipped.
                        Object delivery_type = ((JSONObject) deliveryTypes.get(
                                deliveryTypeSpinner.getSelectedItemPosition())).get("type");
                        if (delivery_type != null) {
                            nvps.add(new BasicNameValuePair("delivery_type",
                                    delivery_type.toString()));
                            Log.d(logTag, "spinner= " + delivery_type);
                        }
                    }
                    // The address pairs always follow the optional delivery_type pair, in this
                    // fixed order.
                    nvps.add(new BasicNameValuePair("index", index));
                    nvps.add(new BasicNameValuePair("city", city));
                    nvps.add(new BasicNameValuePair("street", street));
                    nvps.add(new BasicNameValuePair("house", house));
                    nvps.add(new BasicNameValuePair("flat", flat));

                    // The params are handed over through a static setter before startActivity, so
                    // they are in place when the next screen opens.
                    CartUserDataActivity.setPostParams(nvps);
                    Intent intent = new Intent(
                            CartDeliveryTypeActivity.this,
                            CartUserDataActivity.class);
                    CartDeliveryTypeActivity.this.startActivity(intent);
                }
            }
        });

        // Looked up last in onCreate; onItemSelected writes the description into it.
        deliveryInfoView = (TextView) findViewById(R.id.cart_delivery_type_delivery_info);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // position indexes deliveryTypes directly, matching the order in which names were added to
        // the spinner.
        if (deliveryTypes != null) {
            Object desc = ((JSONObject) deliveryTypes.get(position)).get("description");
            // A type without a description leaves the previous text in place.
            if (desc != null) {
                deliveryInfoView.setText(desc.toString());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
    }

    @Override
    public void setActionBarTitle() {

    }
}
