/*
 * Shows one point of interest taken from the hosting ContactPageActivity's pageItems array, at the
 * index given by the "position" argument that onAttach reads. onCreateView fills the title, type,
 * rating, address, distance, coordinates, contact, description and license views from that item's
 * string map. It also wires buttons that vote, open the review and add-photo screens, share, mark
 * a favorite or close the activity. Later, onPicsDownloaded reads the host's pageData reply. It
 * may write fresh rating totals into the local marker table, and it fills the parallel picture
 * arrays that drive photoView and the gallery dialog. onAttach must run before onCreateView, and
 * onPicsDownloaded returns early while rootView is still null.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.MarkersLicense;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.Helper;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.images.LicenseImageView;
import com.beldario.appid1443.map_module.AddReviewActivity;
import com.beldario.appid1443.map_module.AddUserPointActivity;
import com.beldario.appid1443.map_module.FavoriteHelper;
import com.beldario.appid1443.map_module.MapHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ContactPageFragment extends Fragment {
    /**
     * The item's "server_id", set in onCreateView; it is part of the vote preference key and the
     * label of the analytics event.
     */
    String serverId;
    int titleColor;
    /**
     * Set by casting the attached activity in onAttach; every read of pageItems, location,
     * sqliteVersion and pageData goes through it.
     */
    ContactPageActivity hostActivity;
    LinearLayout contactContainer;
    LicenseImageView photoView;
    TextView titleView;
    ImageView addPhotoButton;
    TextView addressView;
    LinearLayout addressLayout;
    /**
     * Index into hostActivity.pageItems for the item this page shows; comes from the "position"
     * argument, or 0 when the fragment has no arguments.
     */
    int position;
    TextView authorView;
    TextView typeView;
    TextView coordinatesView;
    final String tag = "ContactPageFragment";
    ImageView goodImage;
    ImageView badImage;
    TextView goodRatingView;
    TextView badRatingView;
    TextView addReviewView;
    TextView telephoneTitleView;
    TextView telephoneDataView;
    TextView emailTitleView;
    TextView emailDataView;
    TextView siteTitleView;
    TextView siteDataView;
    TextView openingHoursTitleView;
    TextView openingHoursDataView;
    TextView locationView;
    MyPreferencesManager preferences;
    ImageView showOnMapButton;
    ImageView shareButton;
    ImageView favoriteButton;
    LinearLayout descriptionContainer;
    TextView descriptionView;
    TextView descriptionAuthorView;
    TextView descriptionLicenseView;
    /**
     * These five arrays run in parallel, one slot per gallery entry, so index i of each describes
     * the same picture. They stay null until onPicsDownloaded receives a non-empty gallery, and a
     * missing value is stored as "".
     */
    String[] pictureUrls = null;
    String[] pictureLinks;
    String[] authors = null;
    String[] pictureLicenses = null;
    String[] authorLinks = null;
    EasyTracker analyticsHelper;
    View rootView;
    /**
     * Vote state for this point: 0 means not voted, 1 means a good vote and -1 a bad one.
     * onCreateView loads it from the "contact_page_fragment_is_rated" + serverId preference, and
     * the two rating buttons write it.
     */
    int ratedState = 0;

    /**
     * Builds a dialog from the license layout. LinkMovementMethod makes links inside license_text
     * respond to taps. Both buttons close the dialog: OK through the builder's default dismissal,
     * Cancel through cancel().
     */
    final void showLicenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

        LayoutInflater inflater = LayoutInflater.from(hostActivity);
        View addView = inflater.inflate(R.layout.license, null);
        TextView content = (TextView)addView.findViewById(R.id.license_text);
        content.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(addView);

        builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }



    /**
     * Copies the item's "name" into titleView and leaves the title untouched when the key is
     * missing. It needs titleView, so onCreateView calls it only after the view lookups.
     */
    protected void showTitle() {
        HashMap<String, String> contactInfo = hostActivity.pageItems[position].data;
        Object name = contactInfo.get("name");
        if (name != null) {
            titleView.setText(name.toString());
        }
    }

    Logger logger = Helper.getMyLog(ContactPageFragment.class.getName());

    /**
     * Parsed from the item's "ratingPlus" and "ratingMinus" strings in onCreateView; they stay 0
     * when those strings are missing or empty.
     */
    int ratingPlus = 0;
    int ratingMinus = 0;

    /**
     * The result argument only serves as a null check; the reply itself is read from
     * hostActivity.pageData as a JSON object with a "gallery" array and rating fields. Because
     * photoView comes from rootView, the method returns early while the view has not been created.
     */
    public void onPicsDownloaded(Object result) {
        logger.info("Download pics for object finished");
        if (result == null) return;
        if (rootView == null) return;

        org.json.simple.JSONObject response = (org.json.simple.JSONObject) hostActivity.pageData;

        org.json.simple.JSONArray aPic = (org.json.simple.JSONArray) response.get("gallery");

        Log.d(tag, "result= " + response);
        logger.info("picsArray= " + aPic);

        // Only database versions above 1 (which have the rating columns) take fresh totals from the
        // server reply and write them back to the local marker table.
        if (hostActivity.sqliteVersion > 1) {
            //update amplus, amminus
            Object amPlus = response.get("rating_plus");
            Object amMinus = response.get("rating_minus");
            Object markerId = response.get("id");

            // A table helper is opened for this one update and closed again before the gallery is
            // processed.
            MarkersTable markerDb = new MarkersTable(hostActivity, hostActivity.mainDbFileName);
            ContentValues values = new ContentValues();
            if (amPlus != null && !amPlus.toString().equals(""))
                values.put("ratingPlus", amPlus.toString());
            if (amMinus != null && !amMinus.toString().equals(""))
                values.put("ratingMinus", amMinus.toString());

            // The update runs only when the reply carries a marker id and at least one rating
            // value, matching rows by server_id. For example, {"id":"42","rating_plus":"7"} sets
            // ratingPlus to "7" for server_id 42 and leaves ratingMinus unchanged.
            if (markerId != null && !markerId.toString().equals("")) {
                if (values.size() > 0) {
                    markerDb.update(values, "server_id=?", new String[]{markerId.toString()});
                }
            }

            markerDb.closeDatabase();
        }

        if (aPic != null) {

            if (aPic.size() > 0) {

                // All five arrays get the gallery's size, so the loop below can fill index i of
                // each from the same JSON entry.
                pictureUrls = new String[aPic.size()];
                authors = new String[aPic.size()];
                pictureLicenses = new String[aPic.size()];
                pictureLinks = new String[aPic.size()];
                authorLinks = new String[aPic.size()];
                for (int i = 0; i < aPic.size(); i++) {

                    org.json.simple.JSONObject aPicObj = (org.json.simple.JSONObject) aPic.get(i);
                    if (aPicObj == null) return;
                    Object responseResult;
                    responseResult = aPicObj.get("picture_url");
                    if (responseResult != null) {
                        pictureUrls[i] = responseResult.toString();
                    } else {
                        pictureUrls[i] = "";
                    }
                    responseResult = aPicObj.get("author");
                    if (responseResult != null) {
                        authors[i] = responseResult.toString();
                    } else {
                        authors[i] = "";
                    }

                    responseResult = aPicObj.get("pictureLicense");
                    if (responseResult != null) {
                        pictureLicenses[i] = responseResult.toString();
                    } else {
                        pictureLicenses[i] = "";
                    }

                    responseResult = aPicObj.get("authorLink");
                    if (responseResult != null) {
                        authorLinks[i] = responseResult.toString();
                    } else {
                        authorLinks[i] = "";
                    }

                    responseResult = aPicObj.get("picLink");
                    if (responseResult != null) {
                        pictureLinks[i] = responseResult.toString();
                    } else {
                        pictureLinks[i] = "";
                    }

                }

                // The first picture becomes the cover. Loading is skipped when its URL is empty,
                // but the license data of entry 0 is still attached. setPhotoAmount gets the count
                // as text, for example "3" for three entries.
                if (pictureUrls[0] != null && !pictureUrls[0].equals("")) {
                    photoView.setImageByUrl(pictureUrls[0]);
                }
                photoView.setLicenseInfo(authorLinks[0], pictureLinks[0], pictureLicenses[0]);
                photoView.setImageScaleType(0);
                photoView.setPhotoAmount("" + aPic.size());


                // This replaces the license-dialog listener set in onCreateView. Once pictures
                // have arrived, tapping the photo opens the gallery instead.
                photoView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each gallery image is the screen width wide and width / 1.5 high; on a
                        // 1080-pixel-wide screen that is 720 pixels.
                        float ratio = 1.5f;

                        int listWidth;

                        Display display = hostActivity.getWindowManager().getDefaultDisplay();
                        // Display.getSize exists only from API 13, so older systems fall back to
                        // the older getWidth call.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                            {
                                Point size = new Point();
                                display.getSize(size);
                                listWidth = size.x;

                            }
                        } else {
                            listWidth = display.getWidth();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

                        LayoutInflater inflater = LayoutInflater.from(hostActivity);
                        View addView = inflater.inflate(R.layout.photos_scroll_view, null);

                        Gallery g = (Gallery) addView.findViewById(R.id.scroll_view2);
                        // The adapter's display mode, cropping or simple, is chosen by
                        // MapHelper.osfLat for this activity.
                        LandscapeImageAdapter adapter = new LandscapeImageAdapter(hostActivity, pictureUrls, listWidth, (int) (listWidth / ratio), MapHelper.osfLat(hostActivity) ? LandscapeImageAdapter.IMAGE_SHOW_MODE_TRANSFORM_CROP_IMAGE : LandscapeImageAdapter.IMAGE_SHOW_MODE_SIMPLE);

                        // These are static fields, so every LandscapeImageAdapter sees the arrays
                        // of the fragment whose gallery was opened last. They are reassigned on
                        // each tap so that they match this page.
                        LandscapeImageAdapter.licenseAuthors = authors;
                        LandscapeImageAdapter.licenseUrls = pictureUrls;
                        LandscapeImageAdapter.authorLinks = authorLinks;
                        LandscapeImageAdapter.pictureLinks = pictureLinks;
                        LandscapeImageAdapter.licenses = pictureLicenses;


                        g.setAdapter(adapter);

                        builder.setView(addView); // добавляем view

                        builder.show();
                    }
                });
            }
        }
    }

    /**
     * Shows a thank-you message only when result equals "success"; any other string shows "Error".
     * result must not be null, since equals is called on it.
     */
    public void showSubmitResult(String result) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(hostActivity);

        if (result.equals("success")) {
            builder2.setMessage(getString(R.string.default_thank_you));
        } else {
            builder2.setMessage("Error");
        }
        builder2.setPositiveButton(getString(R.string.default_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder2.show();
    }

    /**
     * The host must be a ContactPageActivity, or the cast throws ClassCastException. position is
     * read here so that it is ready before onCreateView.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (ContactPageActivity)activity;

        Bundle arguments = getArguments();
        if (arguments != null) {
            position = getArguments().getInt("position");
        } else {
            position = 0;
        }
    }

    /**
     * Android only calls this because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_page_actions, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analyticsHelper = EasyTracker.getInstance((Context) hostActivity);


        rootView = inflater.inflate(R.layout.contact_page_fragment, container, false);
        preferences = new MyPreferencesManager(hostActivity);
        addressView = (TextView) rootView.findViewById(R.id.contact_page_address);
        titleView = (TextView) rootView.findViewById(R.id.contact_page_title);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.contact_page_address_layout);

        showTitle();

        // Declared final because the review, share and add-photo listeners capture it.
        final HashMap<String, String> contactInfo = hostActivity.pageItems[position].data;

        titleColor = new ColorsManager(hostActivity).getTitleColor();

        serverId = (String) contactInfo.get("server_id");

        // Sends an "open page" analytics event with the app id as action and the point's server id
        // as label, once for each view creation.
        GoogleAnalytics.getInstance(hostActivity).getTracker("UA-00000000-0").send(MapBuilder.createEvent("open page", new Settings().getAppId(hostActivity), serverId, null).build());

        typeView = (TextView) rootView.findViewById(R.id.contact_page_type);

        MapHelper mapHelper= new MapHelper();
        typeView.setText(mapHelper.getMapName(hostActivity, serverId));

        // The action bar title uses the pager's current item, not this fragment's position. The
        // two can differ when the pager builds neighbouring pages ahead of time, so the title
        // follows the page on screen.
        hostActivity.applyActionBarTitle((String) hostActivity.pageItems[hostActivity.pager.getCurrentItem()].data.get("name"));

        goodImage = (ImageView) rootView.findViewById(R.id.contact_page_fragment_rating_good_image);
        badImage = (ImageView) rootView.findViewById(R.id.contact_page_fragment_rating_bad_image);

        goodRatingView = (TextView) rootView.findViewById(R.id.contact_page_fragment_rating_good);
        badRatingView = (TextView) rootView.findViewById(R.id.contact_page_fragment_rating_bad);

        ratedState = preferences.loadIntPreferences("contact_page_fragment_is_rated" + serverId);

        // With a database version above 0, the stored totals are shown and a total of 0 is shown
        // as "-". For example "12" shows 12 and "0" shows "-". Integer.valueOf throws
        // NumberFormatException if the stored text is not a whole number.
        if (hostActivity.sqliteVersion > 0) {
            String amPlus = (String) contactInfo.get("ratingPlus");


            if (amPlus != null && !amPlus.equals("")) {
                ratingPlus = Integer.valueOf(amPlus);
                if (ratingPlus != 0)
                    goodRatingView.setText("" + ratingPlus);
                else
                    goodRatingView.setText("-");
            }

            String amMinus = (String) contactInfo.get("ratingMinus");

            if (amMinus != null && !amMinus.equals("")) {
                ratingMinus = Integer.valueOf(amMinus);
                if (ratingMinus != 0)
                    badRatingView.setText("" + amMinus);
                else
                    badRatingView.setText("-");

            }
        } else {
            // Without server-side ratings only this device's own vote is shown, as a count of 1 on
            // the chosen side; with a database version above 0 the stored totals are used instead.
            if (ratedState == 1) {
                goodRatingView.setText("1");
            } else if (ratedState == -1) {
                badRatingView.setText("1");
            }
        }

        // A good vote is sent through the host with value 1 for this position. The counts shown on
        // screen are not changed here.
        goodImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratedState == 0) {
                    ContactPageActivity contactPageActivity = (ContactPageActivity) hostActivity;

                    contactPageActivity.vote(1, position, -1);

                    // The state is set before any reply so that further taps on either button
                    // are ignored: a point is rated once.
                    ratedState = 1;                                 //сразу помечаю голосованым что бы исключить повторные клики по кнопкам
                    if (preferences != null)
                        preferences.saveIntPreferences("contact_page_fragment_is_rated" + serverId, 1);   //повторно голосовать нельзя
                }
            }
        });

        // Mirror of the good button: value -1 is sent, and state -1 is stored under the same
        // preference key.
        badImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratedState == 0) {
                    ((ContactPageActivity) hostActivity).vote(-1, position, -1);

                    ratedState = -1;                                 //сразу помечаю голосованым что бы исключить повторные клики по кнопкам
                    if (preferences != null)
                        preferences.saveIntPreferences("contact_page_fragment_is_rated" + serverId, -1);   //повторно голосовать нельзя
                }
            }
        });

        addReviewView = (TextView) rootView.findViewById(R.id.contact_page_fragment_add_review);

        // Opens the review screen with the point's name and server_id as extras.
        addReviewView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactInfo == null) return;
                Intent intent = new Intent(hostActivity, AddReviewActivity.class);
                intent.putExtra("name", (String) contactInfo.get("name"));
                intent.putExtra("server_id", (String) contactInfo.get("server_id"));
                hostActivity.startActivity(intent);
            }
        });

        // The address row is hidden when the value is missing or only whitespace.
        Object addressObj = hostActivity.pageItems[position].data.get("address");

        if (addressObj == null || addressObj.toString().trim().equals("")) {
            addressLayout.setVisibility(View.GONE);
        } else {
            addressLayout.setVisibility(View.VISIBLE);

            addressView.setText(addressObj.toString());
        }

        locationView = (TextView) rootView.findViewById(R.id.contact_page_location);
        String latitudeStr = hostActivity.pageItems[position].data.get("latitude");
        String longitudeStr = hostActivity.pageItems[position].data.get("longitude");

        // Distance is shown only when the host knows its location, and a missing coordinate counts
        // as 0.0. distanceTo returns metres, which are divided by 1000 to get kilometres. For US
        // and GB locales the result is turned into miles: 16.09344 km becomes "10.00". "%.2f" uses
        // the default locale, so the decimal separator can be a comma.
        if (hostActivity.location != null) {
            double latitude = (latitudeStr == null || latitudeStr.equals("")) ? 0.0 : Double.valueOf(latitudeStr);
            double longitude = (longitudeStr == null || longitudeStr.equals("")) ? 0.0 : Double.valueOf(longitudeStr);

            Location l = new Location("network");
            l.setLatitude(latitude);
            l.setLongitude(longitude);

            float distance = hostActivity.location.distanceTo(l) / 1000.0F;		//расстояние в км

            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {		//если страна Coединённые Штаты или Англия
                distance = (float) (distance/1.609344);
                locationView.setText(String.format("%.2f", distance) + " " + hostActivity.getString(R.string.default_mills));
            } else	{
                locationView.setText(String.format("%.2f", distance) + " " + hostActivity.getString(R.string.default_kilometers));
            }
            locationView.setTextColor(titleColor);
        }



        coordinatesView = (TextView) rootView.findViewById(R.id.contact_page_coordinates);
        // The raw strings are shown even when absent; a null coordinate prints as "null".
        coordinatesView.setText(latitudeStr + ", " + longitudeStr);


        authorView = (TextView) rootView.findViewById(R.id.contact_page_author);
        authorView.setMovementMethod(LinkMovementMethod.getInstance());

        Object responseResult;
        // For "openstreetmap.org" or a missing author, the view keeps its layout state and text.
        // "Foursquare" is set as text but the view is hidden. Any other author is shown.
        responseResult = hostActivity.pageItems[position].data.get("author");
        if (responseResult != null && !responseResult.toString().equals("openstreetmap.org")) {
            if (responseResult.toString().equals("Foursquare")) {
                authorView.setVisibility(View.GONE);
            } else {
                authorView.setVisibility(View.VISIBLE);
            }
            authorView.setText(responseResult.toString());
        }

        String galleryAuthor = contactInfo.get("gallery_author");
        if (galleryAuthor != null) {

        }

        showOnMapButton = (ImageView) rootView.findViewById(R.id.contact_page_fragment_show_on_map);
        // Saves the current location through the host and finishes the activity, which returns to
        // the screen that opened it.
        showOnMapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ContactPageActivity contactPageActivity = (ContactPageActivity) hostActivity;
                contactPageActivity.saveMyLocation();
                contactPageActivity.finish();
            }
        });

        shareButton = (ImageView) rootView.findViewById(R.id.contact_page_fragment_share);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds plain text from the name, then an address line, a location line with a
                // maps query of "lat,lon", a phone line and a description line. Each line is added
                // only when its value is present. For example, name "Cafe" with latitude 1.5 and
                // longitude 2.5 gives "Cafe" followed by a location line ending in "q=1.5,2.5".
                String content = "";

                String title = (String) contactInfo.get("name");
                if (title == null) title = "";
                content += title;

                Object address = contactInfo.get("address");
                if (address != null)
                    content += "\n" + address.toString();

                Object latitude = contactInfo.get("latitude");
                Object longitude = contactInfo.get("longitude");
                if (latitude != null && longitude != null)
                    content += "\n" + getString(R.string.default_location) + ": " + "http://maps.example?q=" + latitude.toString() + "," + longitude.toString();

                Object phone = contactInfo.get("tel_ext");
                if (phone != null)
                    content += "\n" + getString(R.string.default_phone) + ": " + phone;

                Object description = contactInfo.get("description");

                if (description != null)
                    content += "\n" + description;

                String shareContent = content;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                sendIntent.setType("text/plain");

                // If no app can handle the chooser, the exception is caught and logged, and
                // nothing else happens.
                try {
                    hostActivity.startActivity(Intent.createChooser(sendIntent, hostActivity.getResources().getText(
                            R.string.default_send)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        //set click on favorite
        favoriteButton = (ImageView) rootView.findViewById(R.id.contact_page_fragment_favorite);
        // The favorite icon is set from this point's server_id, and the click handling is handed
        // to FavoriteHelper with the whole item map.
        FavoriteHelper favoriteHelper = new FavoriteHelper(hostActivity);
        favoriteHelper.refreshFavoriteIcon(hostActivity.pageItems[position].data.get("server_id"), favoriteButton, null, null);
        favoriteHelper.setContactFavoriteClick(favoriteButton, hostActivity.pageItems[position].data, null, null);

        // The photo's height is fixed to width / 1.5 of the screen width, matching the gallery
        // images. For example, a 720-pixel width gives 480.
        photoView = (LicenseImageView) rootView.findViewById(R.id.contact_page_fragment_license_imageview);
        double ratio = 1.5;

        int listWidth;

        Display display = hostActivity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            {
                Point size = new Point();
                display.getSize(size);
                listWidth = size.x;

            }
        } else {
            listWidth = display.getWidth();
        }

        Double heightD = listWidth / ratio;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightD.intValue());
        photoView.setLayoutParams(params);

        // The default tap shows the license dialog; onPicsDownloaded replaces this listener once
        // pictures have loaded.
        photoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseDialog();
            }
        });

        addPhotoButton = (ImageView) rootView.findViewById(R.id.contact_page_fragment_add_photo);
        // Delegates to a MyOnClikListener built for this point's server id and calls its onClick
        // directly with the tapped view.
        addPhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String point_id = (String) (contactInfo.get("server_id"));
                MyOnClikListener clickLIstener = new MyOnClikListener(hostActivity, point_id);
                clickLIstener.onClick(v);
            }
        });

        contactContainer = (LinearLayout) rootView.findViewById(R.id.contact_page_fragment_contact_container);
        telephoneTitleView = (TextView) rootView.findViewById(R.id.contact_page_fragment_telephone_title);
        telephoneDataView = (TextView) rootView.findViewById(R.id.contact_page_fragment_telephone_data);
        emailTitleView = (TextView) rootView.findViewById(R.id.contact_page_fragment_email_title);
        emailDataView = (TextView) rootView.findViewById(R.id.contact_page_fragment_email_data);
        siteTitleView = (TextView) rootView.findViewById(R.id.contact_page_fragment_site_title);
        siteDataView = (TextView) rootView.findViewById(R.id.contact_page_fragment_site_data);
        openingHoursDataView = (TextView) rootView.findViewById(R.id.contact_page_fragment_opening_hours_data);
        openingHoursTitleView = (TextView) rootView.findViewById(R.id.contact_page_fragment_opening_hours_title);

        String telephone = (String) (contactInfo.get("tel_ext"));
        String email = (String) (contactInfo.get("email"));
        String site = (String) (contactInfo.get("website"));
        String openingHours = (String) (contactInfo.get("opening_hours"));

        // The whole contact block is hidden only when the phone, email, website and opening hours
        // are all missing or empty. Otherwise each row is made visible only when its own value is
        // non-empty, and the other rows keep their layout visibility.
        if ((telephone == null || telephone.equals("")) &&
                (email == null || email.equals("")) &&
                (site == null || site.equals("")) &&
                (openingHours == null || openingHours.equals(""))) {
            //все пустые
            contactContainer.setVisibility(View.GONE);
        } else {
            contactContainer.setVisibility(View.VISIBLE);

            if (telephone != null && !telephone.equals("")) {
                telephoneTitleView.setVisibility(View.VISIBLE);
                telephoneDataView.setVisibility(View.VISIBLE);
                telephoneDataView.setText(telephone);
            }

            if (email != null && !email.equals("")) {
                emailTitleView.setVisibility(View.VISIBLE);
                emailDataView.setVisibility(View.VISIBLE);
                emailDataView.setText(email);
            }

            if (site != null && !site.equals("")) {
                siteTitleView.setVisibility(View.VISIBLE);
                siteDataView.setVisibility(View.VISIBLE);
                siteDataView.setText(site);
            }

            if (openingHours != null && !openingHours.equals("")) {
                // "; " is replaced before ";", so no line starts with a space. For example "Mo-Fr
                // 9-18; Sa 10-14" becomes two lines.
                openingHours = openingHours.replaceAll("; ", "\n").replaceAll(";", "\n");

                openingHoursTitleView.setVisibility(View.VISIBLE);
                openingHoursDataView.setVisibility(View.VISIBLE);
                openingHoursDataView.setText(openingHours);
            }


        }


        descriptionContainer = (LinearLayout) rootView.findViewById(R.id.contact_page_fragment_description_container);
        descriptionView = (TextView) rootView.findViewById(R.id.contact_page_fragment_description);
        String description = (String) (contactInfo.get("description"));

        if (description == null || description.equals("")) {
            descriptionContainer.setVisibility(View.GONE);
        } else {
            descriptionContainer.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }

        descriptionAuthorView = (TextView) rootView.findViewById(R.id.contact_page_fragment_description_author);
        descriptionLicenseView = (TextView) rootView.findViewById(R.id.contact_page_fragment_description_license);

        String authorId = (String) (contactInfo.get("descriptionAuthor"));
        String authorUrl = (String) (contactInfo.get("descriptionUrl"));

        // The author and license views are hidden unless both the author id and the URL are
        // present. If the license lookup finds no rows, both views keep their layout visibility.
        if (authorId == null || authorId.equals("") || authorUrl == null || authorUrl.equals("")) {
            descriptionAuthorView.setVisibility(View.GONE);
            descriptionLicenseView.setVisibility(View.GONE);
        } else {
            // найти в таблице лицензий автора по id

            MarkersLicense licenseTable = new MarkersLicense(hostActivity, hostActivity.mainDbFileName);

            // SparseArray.get(0) returns the row stored under key 0, not simply the first stored
            // entry.
            SparseArray<HashMap<String, String>> authorsRows = licenseTable.select(new String[] {
                    "author", "authorUrl", "license"
            }, "authorId=?", new String[] {authorId});
            if (authorsRows != null && authorsRows.size() > 0) {
                HashMap<String, String> authorRow = authorsRows.get(0);

               descriptionAuthorView.setMovementMethod(LinkMovementMethod.getInstance());
                // The link text is the author name from the license table, while the link target
                // is the item's descriptionUrl. The license string is also rendered as HTML, so
                // any links in it respond to taps.
                String author = "<a href=\"" + authorUrl + "\">" + (String) authorRow.get("author") + "</a>";
                descriptionAuthorView.setText(Html.fromHtml(author));

                descriptionLicenseView.setMovementMethod(LinkMovementMethod.getInstance());
                descriptionLicenseView.setText(Html.fromHtml((String) authorRow.get("license")));

                descriptionAuthorView.setVisibility(View.VISIBLE);
                descriptionLicenseView.setVisibility(View.VISIBLE);
            }
        }
        // This is what enables onCreateOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // clear the support library's private child fragment manager via reflection
        try {
            // Runs after super.onDetach and sets the support Fragment's private
            // mChildFragmentManager field to null. If the library has no field of that name, the
            // reflection error is rethrown as RuntimeException and the detach crashes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "press!");
        // Handle item selection
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return true;
        } else
            switch (item.getItemId()) {
                case R.id.map_action_edit_point: {
                    // Opens the point editor with the item's name, description and id. It is
                    // started through the host activity, so the result for request code 5644 goes
                    // to the activity's onActivityResult rather than this fragment's.
                    Intent iActivity = new Intent(hostActivity, AddUserPointActivity.class);
                    iActivity.putExtra("name", (String) hostActivity.pageItems[position].data.get("name"));
                    iActivity.putExtra("description", (String) hostActivity.pageItems[position].data.get("description"));
                    iActivity.putExtra("id", (String) hostActivity.pageItems[position].data.get("id"));
                    hostActivity.startActivityForResult(iActivity, 5644);
                    return true;
                }default:
                    return super.onOptionsItemSelected(item);
            }
    }
}
