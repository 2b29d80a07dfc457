/*
 * Exercises IntentChooser, which turns a menu item's type, url and title into an action: starting
 * an in-app screen, handing a link to an outside app, or showing a dialog. Each test gets a fresh
 * main menu from the @Before method, with the dialog registry cleared so that a dialog raised at
 * start cannot pass as the dispatcher's. The choose helper runs the dispatcher and returns the
 * next intent the screen started, or null. Tables pair each type with its expected screen, or with
 * its action and data, while separate checks cover the extras and flags some types add.
 */
package com.beldario.appid1443.menu;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.billing.BillingActivity;
import com.beldario.appid1443.binder_module.BindActivity;
import com.beldario.appid1443.binder_module.RegionBindActivity;
import com.beldario.appid1443.cart_module.BusketActivity;
import com.beldario.appid1443.cart_module.CartDeliveryTypeActivity;
import com.beldario.appid1443.catalog_module.ProductPageActivity;
import com.beldario.appid1443.catalog_module.ProductsActivity;
import com.beldario.appid1443.flights.FlightsSearchActivity;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.images.ImageActivity;
import com.beldario.appid1443.invitation.InvitationMapActivity;
import com.beldario.appid1443.map_module.CategoriesListActivity;
import com.beldario.appid1443.map_module.FavoriteMapActivity;
import com.beldario.appid1443.map_module.MapActivity;
import com.beldario.appid1443.map_module.RoutingActivity;
import com.beldario.appid1443.map_module.contact_page.ContactActivity;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;
import com.beldario.appid1443.map_module.route.RouteActivity;
import com.beldario.appid1443.preferences.SettingsActivity;
import com.beldario.appid1443.text_module.StaticPageActivity;
import com.beldario.appid1443.web_module.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu dispatcher, each type it knows and its fallbacks, called from the main menu screen. */
@RunWith(AppTestRunner.class)
public class IntentChooserTest {

    /**
     * Each test's starting screen, replaced in openMainMenu before every test.
     */
    private MainActivity main;

    @Before
    public void openMainMenu() throws Exception {
        MenuHost.begin();
        main = Host.start(MainActivity.class, new Intent());
        // Cleared after the start, so dialogs the main menu raises on its own do not count as the
        // dispatcher's.
        ShadowDialog.reset();
    }

    /**
     * The dispatcher acts inside its constructor, so the object is discarded and the result is
     * read from the shadow; it is null when nothing was started.
     */
    private Intent choose(String type, String url, String title) {
        new IntentChooser(main, type, url, title);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The type is used as the assertion message so a failure names its row, and every in-app
     * screen must receive the url and title unchanged as extras.
     */
    private void assertScreen(String type, Class<?> screen) {
        Intent opened = choose(type, "http://api.portal.example/x", "Title " + type);
        assertEquals(type, screen.getName(), opened.getComponent().getClassName());
        assertEquals(type, "http://api.portal.example/x", opened.getStringExtra("url"));
        assertEquals(type, "Title " + type, opened.getStringExtra("title"));
    }

    /**
     * Returns null when no dialog is showing, so tests can assert both that a message is absent
     * and what it says.
     */
    private static String shownMessage() {
        AlertDialog dialog = Host.shownDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void inAppTypesOpenTheirScreensWithUrlAndTitle() {
        // Several types share a screen: search and map both open MapActivity, and favorites,
        // map_editable and mymap all open FavoriteMapActivity. The extra checks below tell them
        // apart.
        Object[][] screens = {{"static", StaticPageActivity.class}, {"search", MapActivity.class},
                {"favorites", FavoriteMapActivity.class}, {"route", RouteActivity.class}, {"map", MapActivity.class},
                {"flights", FlightsSearchActivity.class}, {"picture", ImageActivity.class},
                {"invitation", InvitationMapActivity.class}, {"map_editable", FavoriteMapActivity.class},
                {"apps_relations", BindActivity.class}, {"easy_apps_relations", RegionBindActivity.class},
                {"settings", SettingsActivity.class}, {"product", ProductsActivity.class},
                {"routing", RoutingActivity.class}, {"product_page", ProductPageActivity.class},
                {"mymap", FavoriteMapActivity.class}, {"webview", WebActivity.class},
                {"categories_list", CategoriesListActivity.class}, {"contact", ContactActivity.class},
                {"main", EasyMapActivity.class}, {"busket", BusketActivity.class},
                {"premium_access", BillingActivity.class}};
        for (Object[] screen : screens) {
            assertScreen((String) screen[0], (Class<?>) screen[1]);
        }

        // Empty url and title suffice here, since only the extras each type adds are checked.
        // Search asks the map to show its search and to return to the main menu.
        Intent search = choose("search", "", "");
        assertTrue(search.getBooleanExtra("isNeedShowSearch", false));
        assertTrue(search.getBooleanExtra("backToMainMenu", false));
        assertEquals("list", choose("favorites", "", "").getStringExtra("map_trigger"));
        assertEquals("list", choose("route", "", "").getStringExtra("map_trigger"));
        assertEquals("online_map", choose("map_editable", "", "").getStringExtra("map_trigger"));
        assertFalse(choose("mymap", "", "").hasExtra("map_trigger"));
        // The check for main masks out CLEAR_TOP, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, choose("main", "", "").getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every type above is known, so no dialog may have been raised.
        assertNull("no dialog for a known type", shownMessage());
    }

    @Test
    public void outsideTypesGoToTheDevicesApps() throws Exception {
        MenuHost.installOutsideApps();
        // The call type, which has no url, dials this saved telephone number instead.
        new MyPreferencesManager(Host.app()).saveStringPreferences("telephone", "+70001000000");
        // Each row holds the type, url, expected action, and expected scheme with scheme-specific
        // part. add_company and review ignore the empty url and use fixed targets.
        // link_to_single_guide turns a package name into a store link, and tel dials its own url.
        Object[][] outside = {
                {"link", "https://example.org/guide", Intent.ACTION_VIEW, "https://example.org/guide"},
                {"site", "https://www.facebook.com/example_page", Intent.ACTION_VIEW, "https://www.facebook.com/example_page"},
                {"add_company", "", Intent.ACTION_VIEW, "http://company-portal.example/client/reg"},
                {"review", "", Intent.ACTION_VIEW, "market://details?id=com.beldario.appid1443"},
                {"link_to_single_guide", "com.beldario.cityguides", Intent.ACTION_VIEW, "market://details?id=com.beldario.cityguides"},
                {"contact_us", "guide@portal.example", Intent.ACTION_SENDTO, "mailto:guide@portal.example"},
                {"call", "", Intent.ACTION_CALL, "tel:+70001000000"},
                {"tel", "+70001000001", Intent.ACTION_CALL, "tel:+70001000001"}};
        for (Object[] row : outside) {
            Intent opened = choose((String) row[0], (String) row[1], "");
            assertEquals((String) row[0], row[2], opened.getAction());
            // Only the scheme and the scheme-specific part are compared, so any fragment on the
            // data is not checked.
            assertEquals((String) row[0], row[3], opened.getScheme() + ":" + opened.getData().getSchemeSpecificPart());
        }

        // The email type wraps an ACTION_SEND in a chooser and carries the address as the first
        // EXTRA_EMAIL entry rather than in the data.
        Intent chooser = choose("email", "guide@portal.example", "");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("guide@portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull("no dialog for a known type", shownMessage());
    }

    @Test
    public void outsideLinkWithoutAnAppToOpenItIsDropped() {
        // installOutsideApps is not called in this test, and the dispatcher starts nothing and
        // shows no dialog.
        assertNull(choose("site", "https://example.org/guide", ""));
        assertNull(shownMessage());
    }

    @Test
    public void unknownTypeOrLinkWithoutUrlAsksForAnUpdate() {
        String updateRequired = main.getString(R.string.start_update_requited);

        // An unknown type starts nothing and shows the update-required message.
        assertNull(choose("hotels", "http://api.portal.example/x", "Hotels"));
        assertEquals(updateRequired, shownMessage());

        // Reset so that the dialog from the first check cannot satisfy the second.
        ShadowDialog.reset();
        // A link type with a null url gets the same update-required message as an unknown type.
        assertNull(choose("link", null, ""));
        assertEquals(updateRequired, shownMessage());
    }

    @Test
    public void routingFromTheMapAsksForARouteResult() {
        // This type starts the routing screen for a result with request code 6546 rather than with
        // a plain start.
        new IntentChooser(main, "routing_from_easy_map", "", "");
        ShadowActivity.IntentForResult routing = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RoutingActivity.class.getName(), routing.intent.getComponent().getClassName());
        assertEquals(6546, routing.requestCode);
        assertNull(shownMessage());
    }

    @Test
    public void deliveryOpensOnlyWithItemsInTheBasket() throws Exception {
        // The dispatcher runs from the basket screen here, not the main menu; with no orders it
        // starts nothing and shows a dialog instead.
        BusketActivity basket = Host.start(BusketActivity.class, new Intent());
        new IntentChooser(basket, "goToDeliveryType", "", "");
        assertNull(shadowOf(basket).getNextStartedActivity());
        assertNotNull(Host.shownDialog());

        // One row inserted straight into the orders table of main.sqlite counts as an item in the
        // basket; try-with-resources closes the database before the dispatcher runs again.
        ContentValues order = new ContentValues();
        order.put("product_id", "7");
        order.put("product_name", "Clock tower mug");
        order.put("price", "450");
        order.put("icon_url", "http://api.portal.example/images/mug.png");
        order.put("amount", 1);
        order.put("sent", 0);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("main.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            assertTrue(db.insert("orders", null, order) > 0);
        }
        // The same call, now with one order present, opens the delivery type screen.
        new IntentChooser(basket, "goToDeliveryType", "", "");
        assertEquals(CartDeliveryTypeActivity.class.getName(),
                shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
    }
}
