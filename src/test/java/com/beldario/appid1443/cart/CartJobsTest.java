/*
 * Drives the shop flow screen by screen: a product list opens a product page, product pages add
 * rows to the orders table, the basket edits and totals those rows, and the delivery and buyer
 * screens post the order to the local server. Each test starts the local server, prepares the
 * device and installs main.sqlite in setUp, then starts activities through Host with the extras
 * their callers put. Checks read the screens' views, query main.sqlite directly through mainDb and
 * value, and read the orders the server received through acceptedOrders. Rows can also be seeded
 * with order, which skips the product page so prices of any form can be tried.
 */
package com.beldario.appid1443.cart;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.R;
import com.beldario.appid1443.cart_module.BusketActivity;
import com.beldario.appid1443.cart_module.CartDeliveryTypeActivity;
import com.beldario.appid1443.cart_module.CartUserDataActivity;
import com.beldario.appid1443.catalog_module.ProductPageActivity;
import com.beldario.appid1443.catalog_module.ProductsActivity;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.start.StartActivity;

import localserver.LocalServer;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog, the basket, delivery and the order, against the local server. */
@RunWith(AppTestRunner.class)
public class CartJobsTest {

    /**
     * The product list URL is passed as the url extra; PRODUCT plus an id gives one product's URL,
     * so PRODUCT + "702" is the page for product 702.
     */
    static final String PRODUCTS = "http://api.portal.example/shop/1443/products";
    static final String PRODUCT = "http://api.portal.example/shop/1443/product/";

    /**
     * Runs before each test so every test sees the server up and main.sqlite installed;
     * Settings.showCart is reset because it is a static field that would otherwise carry one
     * test's value into the next.
     */
    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Host.prepareDevice();
        Host.installMainDatabase();
        Settings.showCart = -1; // a fresh process
    }

    @Test
    public void productListFromE13aOpensAProductPage() throws Exception {
        // IntentChooser "product" with the menu row's url and title
        ProductsActivity products = Host.start(ProductsActivity.class,
                new Intent().putExtra("url", PRODUCTS).putExtra("title", "Souvenir shop"));
        ListView list = (ListView) products.findViewById(R.id.products_listview);
        // The list's adapter is set only once the products arrive, so the test polls for up to 10
        // seconds before reading it.
        Host.waitFor(10000, () -> list.getAdapter() != null);

        // The server's list holds three products; row 0 shows a regular price of 150 and a special
        // price of 120.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Belgrove city map", text(first, R.id.products_listview_title));
        assertEquals("150", text(first, R.id.products_listview_price));
        assertEquals("120", text(first, R.id.products_listview_special_price));
        // Clicking the main area of row 1 must start ProductPageActivity with that product's url,
        // which for the second product ends in 702.
        list.getAdapter().getView(1, null, list).findViewById(R.id.products_listview_main).performClick();
        Intent page = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ProductPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PRODUCT + "702", page.getStringExtra("url"));
    }

    @Test
    public void productPageButtonsByTypeAndTheBasketButtonInsertingOnce() throws Exception {
        // the start applies the main JSON, which shows the basket button
        Host.start(StartActivity.class, new Intent());
        // StartActivity stores showCart asynchronously; waiting until the preference reads 1
        // ensures the product page opened next builds its options menu with the counter that
        // basketCounter reads.
        Host.waitFor(10000, () -> new MyPreferencesManager(Host.app()).loadIntPreferences("showCart") == 1);

        ProductPageActivity page = openProduct("701");
        assertEquals("Belgrove city map", ((TextView) page.findViewById(R.id.product_page_title)).getText().toString());
        assertEquals("120", ((TextView) page.findViewById(R.id.product_page_special_price)).getText().toString());
        ViewGroup footer = (ViewGroup) page.findViewById(R.id.product_page_bottom_footer);
        // Product 701's footer gets four buttons, found by label through button: Details,
        // Description, Call and To basket.
        assertEquals(4, footer.getChildCount());
        TextView basketCount = basketCounter(page);
        assertEquals("0", basketCount.getText().toString());

        // Details shows the parameter block with two rows, Description hides it, and a second
        // Description press shows it again with the description text in its first row.
        button(footer, "Details").performClick();
        LinearLayout params = (LinearLayout) page.findViewById(R.id.product_page_params);
        assertEquals(View.VISIBLE, params.getVisibility());
        assertEquals(2, params.getChildCount());
        button(footer, "Description").performClick();
        assertEquals(View.GONE, params.getVisibility());
        button(footer, "Description").performClick();
        assertEquals("A folding paper map of the old town.",
                ((TextView) ((ViewGroup) params.getChildAt(0)).getChildAt(0)).getText().toString());

        // the device's dialer answers tel: calls
        Intent dial = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + new MyPreferencesManager(Host.app()).loadStringPreferences("telephone")));
        // A dialer is registered for the exact tel: intent built from the stored telephone
        // preference, so the package manager can resolve the Call button's intent.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.CallActivity";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(dial, dialer);
        button(footer, "Call").performClick();
        // The Call button must start an ACTION_CALL intent carrying the same tel: URI.
        Intent call = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(dial.getData(), call.getData());

        // Pressing To basket twice must leave one row with amount 1 and a counter of 1: a repeated
        // press neither inserts a second row nor raises the amount. The row stores the regular
        // price 150, not the special price 120, and sent 0.
        button(footer, "To basket").performClick();
        button(footer, "To basket").performClick();
        assertEquals("1", basketCount.getText().toString());
        assertEquals("1", value("SELECT count(*) FROM orders WHERE product_id=701"));
        assertEquals("Belgrove city map|150|1|0", value(
                "SELECT product_name || '|' || price || '|' || amount || '|' || sent FROM orders WHERE product_id=701"));
    }

    @Test
    public void basketEditsAmountsDeletesAndChecksOut() throws Exception {
        // Adds one of product 701 at 150 and one of 702 to the basket; the opening total of 600
        // for 2 orders means 702 is priced 450.
        button((ViewGroup) openProduct("701").findViewById(R.id.product_page_bottom_footer), "To basket").performClick();
        button((ViewGroup) openProduct("702").findViewById(R.id.product_page_bottom_footer), "To basket").performClick();

        BusketActivity basket = Host.start(BusketActivity.class, new Intent()); // IntentChooser "busket"
        ListView list = (ListView) basket.findViewById(R.id.busket_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Всего заказов - 2 , на сумму - 600 руб.", text(basket, R.id.busket_total));

        // Tapping row 0's amount opens a dialog whose view is an EditText; entering 3, confirming
        // and idling the main looper sets the row to 3 and the total to 3 + 1 = 4 orders for 3 ×
        // 150 + 450 = 900.
        list.getAdapter().getView(0, null, list).findViewById(R.id.busket_item_amount).performClick();
        AlertDialog amount = Host.shownDialog();
        ((EditText) shadowOf(amount).getView()).setText("3");
        amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("3", value("SELECT amount FROM orders WHERE product_id=701"));
        assertEquals("Всего заказов - 4 , на сумму - 900 руб.", text(basket, R.id.busket_total));

        // an emptied amount is not saved, so the totals can still be read
        list.getAdapter().getView(0, null, list).findViewById(R.id.busket_item_amount).performClick();
        AlertDialog emptied = Host.shownDialog();
        ((EditText) shadowOf(emptied).getView()).setText("");
        emptied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any pending work run, so the unchanged amount and total show the empty entry
        // was dropped rather than merely delayed.
        Host.idle();
        assertEquals("3", value("SELECT amount FROM orders WHERE product_id=701"));
        assertEquals("Всего заказов - 4 , на сумму - 900 руб.", text(basket, R.id.busket_total));

        // Removing row 1, product 702, deletes its row and refreshes the list and total straight
        // away with no idle: 3 orders for 3 × 150 = 450.
        list.getAdapter().getView(1, null, list).findViewById(R.id.busket_item_remove).performClick();
        assertEquals("0", value("SELECT count(*) FROM orders WHERE product_id=702"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Всего заказов - 3 , на сумму - 450 руб.", text(basket, R.id.busket_total));

        // With a non-empty basket, the checkout view, the last child of busket_zakaz, starts the
        // delivery type screen.
        checkout(basket).performClick();
        assertEquals(CartDeliveryTypeActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkoutOfAnEmptyBasketAsksForAProduct() throws Exception {
        BusketActivity basket = Host.start(BusketActivity.class, new Intent());
        // An empty orders table gives zero orders and a zero sum.
        assertEquals("Всего заказов - 0 , на сумму - 0 руб.", text(basket, R.id.busket_total));

        checkout(basket).performClick();

        // No screen may start; instead one of the dialogs shown so far must carry the message
        // asking for a product, so every shown dialog is scanned rather than only the last.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        boolean asked = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            asked |= "Добавьте хотя бы один товар в Корзину!".equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(asked);
    }

    @Test
    public void totalsReadTheDigitsOfEachPriceTimesItsAmountOnEveryCartScreen() throws Exception {
        // Only the digits of a price count, so "1 200 руб." is read as 1200: 1200 × 2 + 150 × 1 =
        // 2550 for 2 + 1 = 3 orders.
        order(701, "Belgrove city map", "1 200 руб.", 2);
        order(703, "River port postcards", "150", 1);

        BusketActivity basket = Host.start(BusketActivity.class, new Intent());
        assertEquals("Всего заказов - 3 , на сумму - 2550 руб.", text(basket, R.id.busket_total));
        // The delivery and buyer screens compute the same total from the orders table and add a
        // note that delivery is not included.
        CartDeliveryTypeActivity delivery = Host.start(CartDeliveryTypeActivity.class, new Intent());
        assertEquals("Всего заказов - 3 , на сумму - 2550 руб., без учета стоимости доставки",
                text(delivery, R.id.cart_delivery_type_total));
        CartUserDataActivity user = Host.start(CartUserDataActivity.class, new Intent());
        assertEquals("Всего заказов - 3 , на сумму - 2550 руб., без учета стоимости доставки",
                text(user, R.id.busket_userdata_total));
    }

    @Test
    public void deliveryFromE14ThenTheBuyerPostsTheOrderE7WithOneFieldPerProduct() throws Exception {
        order(701, "Belgrove city map", "150", 2);
        order(703, "River port postcards", "200", 1);
        CartDeliveryTypeActivity delivery = Host.start(CartDeliveryTypeActivity.class, new Intent());
        Spinner types = (Spinner) delivery.findViewById(R.id.cart_delivery_type_spinner);
        // The delivery types come from the server, so the test waits until the spinner holds all
        // three before choosing.
        Host.waitFor(10000, () -> types != null && types.getAdapter() != null && types.getAdapter().getCount() == 3);
        // Selecting position 1 and idling lets the selection listener fill in the info text for
        // the post option.
        types.setSelection(1);
        Host.idle();
        assertEquals("By post in 5-10 days, 350 rub.", text(delivery, R.id.cart_delivery_type_delivery_info));
        fill(delivery, R.id.cart_delivery_type_index, "101000");
        fill(delivery, R.id.cart_delivery_type_city, "Belgrove");
        fill(delivery, R.id.cart_delivery_type_street, "Garden Street");
        fill(delivery, R.id.cart_delivery_type_house, "5");
        fill(delivery, R.id.cart_delivery_type_flat, "12");
        // With every address field filled, the button starts CartUserDataActivity; that intent is
        // reused below so the buyer screen gets whatever the delivery screen passed on.
        delivery.findViewById(R.id.cart_delivery_type_button).performClick();
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(CartUserDataActivity.class.getName(), next.getComponent().getClassName());

        CartUserDataActivity user = Host.start(CartUserDataActivity.class, next);
        fill(user, R.id.busket_userdata_name, "Anna");
        fill(user, R.id.busket_userdata_telephone, "+7 000 555-00-00");
        fill(user, R.id.busket_userdata_email, "anna@mail.example");
        // Counting accepted orders first makes the new post the one at index before, since the
        // list is oldest first.
        int before = acceptedOrders().size();
        user.findViewById(R.id.busket_userdata_button).performClick();

        // the fields the order post carries
        Host.waitFor(10000, () -> acceptedOrders().size() > before);
        // The post carries the delivery choice, the address, the buyer data, the app id, the
        // action, and one field per product keyed by product id with its amount as value: 701 → 2,
        // 703 → 1.
        Map<String, String> posted = acceptedOrders().get(before);
        assertEquals("post", posted.get("delivery_type"));
        assertEquals("Garden Street", posted.get("street"));
        assertEquals("12", posted.get("flat"));
        assertEquals("anna@mail.example", posted.get("email"));
        assertEquals("1443", posted.get("app_id"));
        assertEquals("send_offer", posted.get("action"));
        assertEquals("2", posted.get("701"));
        assertEquals("1", posted.get("703"));
    }

    @Test
    public void deliveryAndBuyerFieldsAreRequired() throws Exception {
        order(702, "Clock tower mug", "450", 1);
        CartDeliveryTypeActivity delivery = Host.start(CartDeliveryTypeActivity.class, new Intent());
        fill(delivery, R.id.cart_delivery_type_index, "101000");
        fill(delivery, R.id.cart_delivery_type_city, "Belgrove");
        fill(delivery, R.id.cart_delivery_type_street, "Garden Street");
        fill(delivery, R.id.cart_delivery_type_house, "5");
        // The flat field is left empty, so the button starts nothing and shows the fill-in dialog;
        // it is dismissed so the next Host.shownDialog call finds the buyer screen's dialog.
        delivery.findViewById(R.id.cart_delivery_type_button).performClick();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals("Please fill in every field.",
                shadowOf(Host.shownDialog()).getMessage().toString());
        Host.shownDialog().dismiss();

        CartUserDataActivity.setPostParams(new ArrayList<NameValuePair>()); // as a filled delivery screen leaves it
        // The email is left empty here, so the send button must show the delivery note string
        // instead of posting.
        CartUserDataActivity user = Host.start(CartUserDataActivity.class, new Intent());
        fill(user, R.id.busket_userdata_name, "Anna");
        fill(user, R.id.busket_userdata_telephone, "+7 000 555-00-00");
        int before = acceptedOrders().size();
        user.findViewById(R.id.busket_userdata_button).performClick();
        assertEquals(Host.app().getString(R.string.cart_delivery_type_note),
                shadowOf(Host.shownDialog()).getMessage().toString());
        // Idling first lets any queued post reach the server before the count is compared.
        Host.idle();
        assertEquals("nothing is posted", before, acceptedOrders().size());
    }

    // ------------------------------------------------------------------ helpers

    static ProductPageActivity openProduct(String id) throws InterruptedException {
        // IntentChooser "product_page" with the product's item_url
        ProductPageActivity page = Host.start(ProductPageActivity.class,
                new Intent().putExtra("url", PRODUCT + id).putExtra("title", ""));
        // The footer's buttons are added after the product loads, so a non-empty footer means the
        // page is ready for clicks.
        Host.waitFor(10000, () -> ((ViewGroup) page.findViewById(R.id.product_page_bottom_footer)).getChildCount() > 0);
        return page;
    }

    /**
     * Each footer child is a ViewGroup whose second child is the TextView with the label; the
     * first child whose label matches exactly is returned, and no match throws an AssertionError
     * naming the label.
     */
    static View button(ViewGroup footer, String label) {
        for (int i = 0; i < footer.getChildCount(); i++) {
            ViewGroup button = (ViewGroup) footer.getChildAt(i);
            if (label.equals(((TextView) button.getChildAt(1)).getText().toString())) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    static TextView basketCounter(ProductPageActivity page) {
        // The counter is the third child of the action view of the options menu's action_menu
        // item, so the menu must already be built.
        ViewGroup basket = (ViewGroup) shadowOf(page).getOptionsMenu().findItem(R.id.action_menu).getActionView();
        return (TextView) basket.getChildAt(2);
    }

    static View checkout(BusketActivity basket) {
        // The checkout control is taken as the last child of busket_zakaz, whatever else that
        // layout holds.
        ViewGroup content = (ViewGroup) basket.findViewById(R.id.busket_zakaz);
        return content.getChildAt(content.getChildCount() - 1);
    }

    static void fill(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** An order row as ProductPageActivity.addToCart writes it, with the price and amount given. */
    static void order(int productId, String name, String price, int amount) {
        // Writes straight into main.sqlite with sent 0 and an icon URL built from the id; price is
        // bound as a string so forms like "1 200 руб." can be stored. The database is closed after
        // the insert.
        SQLiteDatabase db = mainDb();
        db.execSQL("INSERT INTO orders (product_id, product_name, price, amount, sent, icon_url) VALUES (?,?,?,?,0,?)",
                new Object[]{productId, name, price, amount, "http://api.portal.example/images/product_" + productId + ".png"});
        db.close();
    }

    static SQLiteDatabase mainDb() {
        // Opens main.sqlite read-write at the app's database path; each caller closes the handle
        // it gets.
        return SQLiteDatabase.openDatabase(Host.app().getDatabasePath("main.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    static String value(String sql) {
        SQLiteDatabase db = mainDb();
        // Returns the first column of the first row as a string, or null when the query yields no
        // rows; the database is closed in finally even if the query throws.
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The orders the local server has accepted, oldest first. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> acceptedOrders() {
        try {
            // LocalServer keeps received orders in a private field named orders, read by
            // reflection from the instance LocalServer.start returns; the list is copied so later
            // posts don't change what a caller holds, and a missing field becomes an
            // IllegalStateException.
            Field orders = LocalServer.class.getDeclaredField("orders");
            orders.setAccessible(true);
            return new ArrayList<>((List<Map<String, String>>) orders.get(LocalServer.start()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
