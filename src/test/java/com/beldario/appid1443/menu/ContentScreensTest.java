/*
 * Drives the content screens a menu item can lead to, under the app's Robolectric runner. Each
 * test calls MenuHost.begin, builds the launch intent through IntentChooser as the main menu
 * would, starts the target activity from that intent and checks what it shows. The static page and
 * picture tests poll for up to ten seconds for text or an image that appears after start. The web
 * page test inspects the shadowed WebView's loaded URL and link handling. The grid test passes the
 * intent the grid started straight into the gallery, so both screens read one set of parallel
 * picture arrays.
 */
package com.beldario.appid1443.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1443.Host;
import com.beldario.appid1443.MainActivity;
import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.images.ImageActivity;
import com.beldario.appid1443.images.ImagesGridViewActivity;
import com.beldario.appid1443.map_module.MapGalleryActivity;
import com.beldario.appid1443.text_module.StaticPageActivity;
import com.beldario.appid1443.web_module.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.beldario.appid1443.AppTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The static page, the web page, and the picture viewer, image grid and gallery, opened as the menus open them. */
@RunWith(AppTestRunner.class)
public class ContentScreensTest {

    /** The screen the dispatcher opens for a menu item of that type, started from the main menu. */
    private static Intent fromMenu(String type, String url, String title) {
        // A fresh main menu is started on each call, so the dispatcher always runs from that
        // screen.
        MainActivity main = Host.start(MainActivity.class, new Intent());
        // The dispatcher is used only for its side effect of starting an activity, and the shadow
        // hands back that intent, or null when nothing was started.
        new IntentChooser(main, type, url, title);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void staticPageShowsTheTitleTextAndPictureFromItsUrl() throws Exception {
        MenuHost.begin();
        // The intent comes from the dispatcher rather than being built by hand, so the test also
        // covers the extras the static type puts on it.
        Intent about = fromMenu("static", "http://api.portal.example/pages/1443/about", "About Belgrove");
        StaticPageActivity page = Host.start(StaticPageActivity.class, about);
        TextView text = page.findViewById(R.id.static_text);
        // The body text is not there right after start, so the test polls for up to 10000 ms until
        // the text view holds any characters before asserting.
        Host.waitFor(10000, () -> text.length() > 0);

        // The title here matches the one passed to the dispatcher, while the body text and the
        // visible picture come from the page at the url.
        assertEquals("About Belgrove", ((TextView) page.findViewById(R.id.static_title)).getText().toString());
        assertEquals("Belgrove is a small river town with an old market square, a clock tower and shady parks.",
                text.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.static_image).getVisibility());

        // A second page whose content has no picture: the image view must be hidden with GONE
        // rather than left empty.
        StaticPageActivity noPicture = Host.start(StaticPageActivity.class,
                fromMenu("static", "http://api.portal.example/pages/1443/archive", "Archive"));
        TextView archive = noPicture.findViewById(R.id.static_title);
        // Here the wait is on the title, because the title finally shown is the page's own, not
        // the "Archive" passed to the dispatcher.
        Host.waitFor(10000, () -> archive.length() > 0);
        assertEquals("Belgrove City Archive", archive.getText().toString());
        assertEquals(View.GONE, noPicture.findViewById(R.id.static_image).getVisibility());
    }

    @Test
    public void webPageLoadsItsUrlWithScriptsAndKeepsLinksInTheView() throws Exception {
        MenuHost.begin();
        WebActivity web = Host.start(WebActivity.class,
                fromMenu("webview", "http://api.portal.example/pages/1443/about", "About"));
        WebView view = web.findViewById(R.id.web_webView);

        // The activity loads the dispatcher's url directly into its WebView.
        assertEquals("http://api.portal.example/pages/1443/about", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Calling the installed client by hand stands in for a tapped link. It must report the URL
        // as handled and load it into the same view, and no other activity may be started, so
        // links stay on this screen.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://api.portal.example/pages/1443/license"));
        assertEquals("http://api.portal.example/pages/1443/license", shadowOf(view).getLastLoadedUrl());
        assertEquals(null, shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void pictureViewerShowsThePictureAndOpensItsSite() throws Exception {
        MenuHost.begin();
        MenuHost.installOutsideApps();

        ImageActivity picture = Host.start(ImageActivity.class,
                fromMenu("picture", "http://api.portal.example/images/map.png", "Town map"));
        // Without a click_url extra, the round site button stays hidden.
        assertEquals(View.GONE, picture.findViewById(R.id.image_circle).getVisibility());
        // On start, the viewer stores the picture url in preferences under image_activity_pic_url.
        assertEquals("http://api.portal.example/images/map.png",
                new MyPreferencesManager(Host.app()).loadStringPreferences("image_activity_pic_url"));
        ImageView shown = picture.findViewById(R.id.image_image);
        // The drawable is set only after loading, so the test polls for up to 10000 ms.
        Host.waitFor(10000, () -> shown.getDrawable() != null);
        // opened again, the picture comes from the loader's memory at once
        ImageView again = Host.start(ImageActivity.class,
                fromMenu("picture", "http://api.portal.example/images/map.png", "Town map")).findViewById(R.id.image_image);
        assertNotNull(again.getDrawable());

        // Built by hand rather than through the dispatcher, so that the click_url extra which
        // shows the site button can be given directly.
        ImageActivity coupon = Host.start(ImageActivity.class, new Intent()
                .putExtra("url", "http://api.portal.example/images/coupon.png")
                .putExtra("click_url", "http://example.org/offer").putExtra("title", "Offer"));
        View site = coupon.findViewById(R.id.image_circle);
        assertEquals(View.VISIBLE, site.getVisibility());
        // Tapping the button opens click_url with ACTION_VIEW, handing the link to whichever app
        // handles it.
        site.performClick();
        Intent opened = shadowOf(coupon).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/offer", opened.getDataString());
    }

    @Test
    public void imageGridOpensTheGalleryAtTheTappedPictureWithItsLicence() throws Exception {
        MenuHost.begin();
        // The four extras are parallel arrays indexed by picture position, so entry 1 of each
        // belongs to the second picture.
        Intent pictures = new Intent()
                .putExtra("pics_urls", new String[]{"http://api.portal.example/images/g1.png",
                        "http://api.portal.example/images/g2.png", "http://api.portal.example/images/g3.png"})
                .putExtra("pics_authors", new String[]{"Ann Lee", "Bo Chan", "Cy Diaz"})
                .putExtra("pics_names", new String[]{"http://example.org/g1", "http://example.org/g2", "http://example.org/g3"})
                .putExtra("pics_licenses", new String[]{"CC BY", "CC BY-SA", "CC0"});
        ImagesGridViewActivity grid = Host.start(ImagesGridViewActivity.class, pictures);
        GridView cells = grid.findViewById(R.id.images_grid_activity_grid);
        // One grid cell per url, so three.
        assertEquals(3, cells.getAdapter().getCount());

        // Building the view for position 1 and clicking it stands in for a tap on the second cell;
        // the grid then starts the gallery with pic_position 1.
        cells.getAdapter().getView(1, null, cells).performClick();
        Intent tapped = shadowOf(grid).getNextStartedActivity();
        assertEquals(MapGalleryActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(1, tapped.getIntExtra("pic_position", -1));

        // The gallery is started with the very intent the grid produced, so it gets the same
        // arrays and opens on page 1 of 3.
        MapGalleryActivity gallery = Host.start(MapGalleryActivity.class, tapped);
        ViewPager pager = gallery.findViewById(R.id.map_gallery_activity_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // A ViewPager also keeps neighbouring pages as children, so the child whose left edge
        // equals the current scroll offset is the one on screen; the first child is only a
        // fallback.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        // The info button on the page shown opens a licence dialog filled from index 1 of the
        // author and licence arrays.
        page.findViewById(R.id.license_imageview_info).performClick();
        AlertDialog licence = Host.shownDialog();
        assertEquals("Bo Chan", ((TextView) licence.findViewById(R.id.license_imageview_alert_author)).getText().toString());
        assertEquals("CC BY-SA", ((TextView) licence.findViewById(R.id.license_imageview_alert_license)).getText().toString());
    }
}
