/*
 * Binds coupon rows, each a HashMap of string fields held in a SparseArray by position, to list
 * item views and wires up each row's buttons. getView fills the text fields and hides the coupon
 * parts for rows without a coupon_id. For coupon rows it loads images with Picasso, resolves the
 * map name and sets click handlers that send an analytics event before opening a site, the map
 * contact page, the dialer or a full image. Favorite state and deletion go straight to
 * CouponTable. Each such call opens and closes its own database handle, and marker and map lookups
 * do the same against the database file named by Settings.
 */
package com.beldario.appid1443.invitation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.beldario.appid1443.R;
import com.beldario.appid1443.database.CouponTable;
import com.beldario.appid1443.database.MapList;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.helper.ColorsManager;
import com.beldario.appid1443.helper.IntentChooser;
import com.beldario.appid1443.helper.Settings;
import com.beldario.appid1443.images.ImageActivity;
import com.beldario.appid1443.map_module.BaseMapActivity;

import java.util.HashMap;

/**
 * The context is also cast to InvitationMapActivity and to BaseMapActivity by the click handlers,
 * so the adapter must be built with an activity that both casts accept, or a tap throws
 * ClassCastException.
 */
public class InvitationAdapter extends BaseAdapter {
    final String logTag = "InvitationAdapter";
    Context context;
    /**
     * Row data keyed by list position: getView reads items.get(i) for i from 0 to getCount()-1, so
     * keys must run without gaps or a row gets null and binding fails on map.get.
     */
    SparseArray<HashMap<String, String>> items;
    int titleColor;
    /**
     * Consulted by getMapName before it queries MapList; a missing or empty entry falls through to
     * the database.
     */
    HashMap<String, String> mapNameCache = new HashMap<>();
    /**
     * Every click handler sends a "clicks" event through this tracker, with the coupon id as the
     * action and the button as the label.
     */
    Tracker tracker;

    public InvitationAdapter(Context invitationMapActivity, SparseArray<HashMap<String, String>> data) {
        context = invitationMapActivity;
        items = data;
        titleColor = (new ColorsManager(context)).getTitleColor();
        tracker = GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0");
    }

    @Override
    public int getCount() {
        // The count comes straight from the SparseArray, so it follows whatever updateData last
        // installed.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Runs after a coupon is deleted and asks the hosting InvitationMapActivity to refresh its
     * visible fragments.
     */
    final void openMap() {
        ((InvitationMapActivity) context).refreshVisibleFragments();
    }

    /**
     * Always passes the full image url. click_url and title are added only when non-null and not
     * the empty string, and both arrive as Object and are passed on through toString.
     */
    final void openImageActivity(Object siteUrl, String imageUrl, Object title) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("url", imageUrl);
        if (siteUrl != null && !siteUrl.equals("")) {
            intent.putExtra("click_url", siteUrl.toString());
        }
        if (title != null && !title.equals("")) {
            intent.putExtra("title", title.toString());
        }
        context.startActivity(intent);
    }

    /**
     * Removes every CouponTable row whose coupon_id matches, using a parameterized where clause,
     * then closes the handle it opened.
     */
    private void deleteCoupon(String couponId) {
        CouponTable couponsTable = new CouponTable(context);
        couponsTable.delete("coupon_id=?", new String[]{couponId});
        couponsTable.closeDatabase();
    }

    /**
     * Reads the stored favorite flag, writes its opposite to all rows with this coupon_id, and
     * then sets the save icon to match: filled when added, outline when removed. Each branch opens
     * and closes its own CouponTable.
     */
    private void toggleFavorite(String couponId, InvitationViewHolder holder) {
        boolean isFavorite = isFavorite(couponId);

        if (isFavorite) {
            Log.d(logTag, "Купон в Избранном, удалить");
            CouponTable couponsTable = new CouponTable(context);
            ContentValues couponContentValues = new ContentValues();
            couponContentValues.put("is_favorite", false);
            // The written flag is what isFavorite reads back through its is_favorite=1 match.
            couponsTable.update(couponContentValues, "coupon_id=?", new String[]{couponId});
            couponsTable.closeDatabase();
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_outline_grey600_24dp);
        } else {
            Log.d(logTag, "Купон в не Избранном, добавить");
            CouponTable couponsTable = new CouponTable(context);
            ContentValues couponContentValues = new ContentValues();
            couponContentValues.put("is_favorite", true);
            couponsTable.update(couponContentValues, "coupon_id=?", new String[]{couponId});
            couponsTable.closeDatabase();
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_grey600_24dp);
        }
    }

    /**
     * Does nothing for a null or empty url. Otherwise it logs a "site" click and hands the url to
     * a new IntentChooser of kind "site"; the instance is not kept.
     */
    private void openSite(String couponId, Object siteUrl) {
        if (siteUrl != null && !siteUrl.equals("")) {
            tracker.send(MapBuilder.createEvent("clicks", couponId, "site", null).build());
            new IntentChooser(context, "site", siteUrl.toString(), null);
        }
    }

    /**
     * Passes the whole row map to the activity's contact page; the context must be a
     * BaseMapActivity or the cast throws.
     */
    private void showMap(HashMap<String, String> item) {
        ((BaseMapActivity) context).openContactPage(item);
    }

    /**
     * Sets the save icon from the stored flag without changing it, so a recycled view shows the
     * right state for its new row.
     */
    private void updateFavoriteIcon(String couponId, InvitationViewHolder holder) {
        boolean isFavorite = isFavorite(couponId);

        if (isFavorite) {
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_grey600_24dp);
        } else {
            holder.saveIcon.setImageResource(R.drawable.ic_favorite_outline_grey600_24dp);
        }
    }

    /**
     * True when the markers table, in the database file named by Settings, has at least one row
     * with this server_id. Only the id column is fetched, since only the row count matters.
     */
    final boolean isServerMarker(String serverId) {
        Settings mapSettings = new Settings();
        String dbFilename = mapSettings.getDbFileName(context);
        MarkersTable map = new MarkersTable(context, dbFilename);
        SparseArray<HashMap<String, String>> markers = map.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
        map.closeDatabase();

        return markers.size() > 0;
    }

    /**
     * True when at least one coupon row has this coupon_id and is_favorite equal to "1". An id
     * with no row, or with its row flagged false, gives false.
     */
    private boolean isFavorite(String couponId) {
        CouponTable couponsTable = new CouponTable(context);
        SparseArray<HashMap<String, String>> coupons = couponsTable.select(new String[]{"_id"}, "coupon_id=? AND is_favorite=?", new String[]{couponId, "1"});
        couponsTable.closeDatabase();

        return coupons.size() > 0;
    }

    /**
     * Returns "" for a null or empty id. A non-empty cache entry is returned without a query.
     * Otherwise MapList is queried, if its table exists, and the first match's map_name is used.
     * When neither source has a name, the result is what the cache held, which is null for an
     * uncached id.
     */
    private String getMapName(String mapId) {
        String mapName = ""; 

        Log.d(logTag, "Map id = " + mapId);

        if (mapId != null && !mapId.equals("")) {
            mapName = mapNameCache.get(mapId);
            if (mapName == null || mapName.equals("")) {
                Settings mapSettings = new Settings();
                String dbFilename = mapSettings.getDbFileName(context);
                MapList mapList = new MapList(context, dbFilename);
                // The select is skipped when the table is absent, while the handle below is closed
                // in either case.
                if (mapList.isTableExists()) {
                    SparseArray<HashMap<String, String>> maps = mapList.select(new String[]{"map_name"}, "map_id=?", new String[]{mapId}, null, null, null, null);
                    if (maps != null && maps.size() > 0) {
                        // Only the row stored at key 0 is read, so if several maps share an id the
                        // first one wins.
                        mapName = maps.get(0).get("map_name");
                    }
                }
                mapList.closeDatabase();
            }
        }

        return mapName;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new holder on each call. The anonymous listeners below capture it, which works because
        // it is never reassigned.
        InvitationViewHolder holder = new InvitationViewHolder();

        LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A non-null view is a recycled row, and it is refilled in place.
        if (view == null) {
            view = viewInflater.inflate(R.layout.invitation_adapter, viewGroup, false);
        }

        holder.text = (TextView) view.findViewById(R.id.invitation_adapter_text);
        holder.name = (TextView) view.findViewById(R.id.invitation_adapter_name);
        holder.type = (TextView) view.findViewById(R.id.invitation_adapter_type);

        holder.image = (ImageView) view.findViewById(R.id.invitation_adapter_image);
        holder.icon = (ImageView) view.findViewById(R.id.invitation_adapter_icon);

        holder.code = (TextView) view.findViewById(R.id.invitation_adapter_code);

        holder.enlarge = (LinearLayout) view.findViewById(R.id.invitation_adapter_enlarge);
        holder.phone = (LinearLayout) view.findViewById(R.id.invitation_adapter_phone);
        holder.save = (LinearLayout) view.findViewById(R.id.invitation_adapter_save);
        holder.saveIcon = (ImageView) view.findViewById(R.id.invitation_adapter_save_icon);
        holder.site = (LinearLayout) view.findViewById(R.id.invitation_adapter_site);
        holder.about = (LinearLayout) view.findViewById(R.id.invitation_adapter_about);
        holder.aboutTop = (LinearLayout) view.findViewById(R.id.invitation_adapter_about_top);

        final HashMap<String, String> map = items.get(i);

        // text and name are shown whenever their key is present, even when the value is empty.
        // code, site, phone and the urls also need a non-empty value.
        Object text = map.get("text");
        if (text != null) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(text.toString());
        } else  {
            holder.text.setVisibility(View.GONE);
        }

        final Object name = map.get("name");
        if (name != null) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(name.toString());
        } else  {
            holder.name.setVisibility(View.GONE);
        }

        Object code = map.get("code");
        if (code != null && !code.equals("")) {
            holder.code.setVisibility(View.VISIBLE);
            // Example: code "abc" shows as the coupon_code label upper-cased, then ": abc"; the
            // code itself keeps its case.
            holder.code.setText(context.getString(R.string.coupon_code).toUpperCase() + ": " + code.toString());
        } else {
            holder.code.setVisibility(View.GONE);
        }

        Object couponId = map.get("coupon_id");

        // Rows without coupon_id stop here, after the icon, image, buttons and listeners left
        // from whatever row a reused view showed before are cleared.
        if (couponId == null || couponId.equals("")) {
            holder.icon.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.enlarge.setVisibility(View.GONE);
            holder.phone.setVisibility(View.GONE);
            holder.save.setVisibility(View.GONE);
            holder.aboutTop.setOnClickListener(null);
            view.setOnLongClickListener(null);
            return view;
        }

        final String couponId_str = couponId.toString();

        // Icon
        String icon_url = map.get("icon_url");
        if (icon_url != null && !icon_url.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso pic = Picasso.with(context);
            // Picasso shows the small placeholder until the icon loads.
            pic.load(icon_url)
                    .placeholder(R.drawable.ic_noimage_small)
                    .into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // Captured by the about-area listeners, so a row's marker is looked up only when it is
        // tapped, not while binding.
        final Object server_id = map.get("server_id");

        // Site
        final Object site = map.get("site");
        // With a site, both the enlarge button and the about area can open it; the about area
        // prefers the map page when server_id matches a stored marker.
        if (site != null && !site.equals("")) {
            holder.enlarge.setVisibility(View.VISIBLE);

            holder.enlarge.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   openSite(couponId_str, site);
               }
            });

            // Example: server_id "17" with a matching marker logs an "about" click and opens the
            // contact page. Without a match, or with no server_id, the site opens and openSite
            // logs a "site" click instead.
            holder.aboutTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (server_id != null && !server_id.equals("")) {
                        if (isServerMarker(server_id.toString())) {
                            tracker.send(MapBuilder.createEvent("clicks", couponId_str, "about", null).build());
                            showMap(map);
                        } else {
                            openSite(couponId_str, site);
                        }
                    } else {
                        openSite(couponId_str, site);
                    }
                }
            });
        } else {
            holder.enlarge.setVisibility(View.GONE);

            // Without a site, tapping the about area does nothing unless server_id matches a
            // stored marker.
            holder.aboutTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (server_id == null || server_id.equals("")) return;
                    if (isServerMarker(server_id.toString())) {
                        tracker.send(MapBuilder.createEvent("clicks", couponId_str, "about", null).build());
                        showMap(map);
                    }
                }
            });
        }

        // Main image
        final String imageUrl = map.get("pic_url");
        // The row displays the cropped url, but a tap opens the full pic_url. A row with only
        // pic_url set shows no image.
        String imageUrlCrop = map.get("pic_url_crop");

        Log.d(logTag, "imageUrlCrop = " + imageUrlCrop);

        if (imageUrlCrop != null && !imageUrlCrop.equals("")) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tracker.send(MapBuilder.createEvent("clicks", couponId_str, "enlarge image click", null).build());
                    openImageActivity(site, imageUrl, name);
                }
            });
            Picasso picasso = Picasso.with(context);
            picasso.load(imageUrlCrop).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        String mapId = map.get("map_id");
        // Runs on every bind, so an uncached id costs a database query each time the row is drawn.
        String mapName = getMapName(mapId); 

        // Advertising type
        holder.type.setText(mapName);

        // Phone
        final Object phone = map.get("phone");
        if (phone != null && !phone.equals("")) {
            holder.phone.setVisibility(View.VISIBLE);
            holder.phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        tracker.send(MapBuilder.createEvent("clicks", couponId_str, "phone", null).build());
                        // Example: phone "12345" becomes tel:12345. ACTION_DIAL opens the dialer
                        // with that number without placing the call.
                        Uri phone_uri = Uri.parse("tel:" + phone.toString());
                        Intent intent = new Intent(Intent.ACTION_DIAL, phone_uri);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app handles the dial intent, the button is hidden for this bind
                        // only; the next getView for the row shows it again.
                        holder.phone.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            holder.phone.setVisibility(View.GONE);
        }

        // Save
        if (!couponId_str.equals("")) {
            holder.save.setVisibility(View.VISIBLE);

            // The icon reflects the flag stored at bind time, and later taps update it through
            // toggleFavorite.
            updateFavoriteIcon(couponId_str, holder);

            holder.save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tracker.send(MapBuilder.createEvent("clicks", couponId_str, "save", null).build());
                    toggleFavorite(couponId_str, holder);
                }
            });
        } else {
            holder.save.setVisibility(View.GONE);
        }

        // The separate site and about buttons stay hidden on every coupon row; sites open through
        // the enlarge button and the about area instead.
        holder.site.setVisibility(View.GONE);
        holder.about.setVisibility(View.GONE);

         // A long press asks for confirmation. OK deletes the coupon and calls openMap so the
         // activity can refresh; Cancel only closes the dialog.
         view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.delete_question));

                builder.setPositiveButton(context.getString(R.string.default_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!couponId_str.equals("")) {
                                deleteCoupon(couponId_str);
                                openMap();
                            }
                    }
                });

                builder.setNegativeButton(context.getString(R.string.default_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    });

                builder.show();

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        return view;
    }

    /**
     * Swaps in the new array by reference and tells the list to redraw, so getCount and getView
     * read it from then on.
     */
    public void updateData(SparseArray<HashMap<String, String>> newItems) {
        items = newItems;
        this.notifyDataSetChanged();
    }
}
