/*
 * Collects a route's start and end points through three buttons and passes them to the screen that
 * draws the route. The constructor wires the start and end buttons to choice dialogs (my location,
 * search, favorite) and the route button to submitRoute. Choosing my location fills the point
 * here, and uses the stored map center instead when the fix lies outside the stored map borders.
 * Search and favorite launch other activities, and the public setters let a caller put a point and
 * its label in from outside. submitRoute checks both points, then either returns them as an
 * activity result or asks the map activity to draw the route.
 */
package com.beldario.appid1443.map_module;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.EasyTracker;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyPreferencesManager;
import com.beldario.appid1443.map_module.easymap.EasyMapActivity;

import java.math.BigDecimal;

public class RoutingHelper {
    private final String logTag = "RoutingHelper";

    Context context;
    MyPreferencesManager preferences;
    AlertDialog dialog;
    Button startButton;
    Button endButton;
    Button routeButton;
    LocationTracker locationProvider;

    /**
     * Chosen points in degrees. A value of exactly 0 in either coordinate means the point is not
     * chosen yet, and submitRoute checks for that before it builds a route.
     */
    double startLat = 0, startLng = 0;
    double endLat = 0, endLng = 0;
    EasyTracker tracker;
    /**
     * Picks the routing type in submitRoute: "car" when true, otherwise "foot". It is read at
     * submit time, so changing it after construction affects the next submit.
     */
    public boolean carMode;


    /**
     * Binding happens here, so all three buttons must be non-null. The new listeners replace any
     * click listeners the buttons already had.
     */
    public RoutingHelper(Context context, EasyTracker tracker, MyPreferencesManager preferences, LocationTracker locationProvider, boolean carMode, Button startButton, Button endButton, Button routeButton) {
        this.context = context;
        this.tracker = tracker;
        this.startButton = startButton;
        this.endButton = endButton;
        this.preferences = preferences;
        this.locationProvider = locationProvider;
        this.carMode = carMode;
        this.routeButton = routeButton;
        bindStartButton();
        bindEndButton();
        bindRouteButton();

    }

    /**
     * Rounds a value for display. Going through Double.toString gives BigDecimal the short decimal
     * form rather than the exact binary value, so HALF_UP works on the digits a user sees. For
     * example, 52.12345 with 4 decimals becomes 52.1235, which is then narrowed to a float.
     */
    private float roundCoordinate(double number, int decimals) {
        BigDecimal bd = new BigDecimal(Double.toString(number));
        bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        float result = bd.floatValue();
        return result;
    }


    private void bindEndButton() {
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndPointDialog();
            }
        });
    }

    /**
     * Tests a fix against map bounds saved as strings in preferences. A border that is missing,
     * empty or not a number stays 0. The comparisons are strict, so a point on a border counts as
     * outside. With left 10, right 20, bottom 40 and top 50, latitude 45 with longitude 15 is
     * inside, but longitude 20 is not. With no borders stored, every bound is 0 and no point is
     * inside.
     */
    private boolean isWithinMapBorders(Location location) {
        double left = 0, right = 0, top = 0, bottom = 0;
        boolean isWithin = false;
        if (location == null) return false;
        String leftS = preferences.loadStringPreferences("map_border_left");
        String bottomS = preferences.loadStringPreferences("map_border_bottom");
        String rightS = preferences.loadStringPreferences("map_border_right");
        String topS = preferences.loadStringPreferences("map_border_top");

        if (leftS != null && !leftS.equals("")) {
            try {
                left = Double.parseDouble(leftS);
            } catch (NumberFormatException ignored) {
            }
        }
        if (bottomS != null && !bottomS.equals("")) {
            try {
                bottom = Double.parseDouble(bottomS);
            } catch (NumberFormatException ignored) {
            }
        }
        if (rightS != null && !rightS.equals("")) {
            try {
                right = Double.parseDouble(rightS);
            } catch (NumberFormatException ignored) {
            }
        }
        if (topS != null && !topS.equals("")) {
            try {
                top = Double.parseDouble(topS);
            } catch (NumberFormatException ignored) {
            }
        }
        if (left < location.getLongitude() && location.getLongitude() < right && location.getLatitude() > bottom && location.getLatitude() < top) {
            isWithin = true;
        }
        return isWithin;
    }


    private void bindStartButton() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartPointDialog();
            }
        });
    }

    private void bindRouteButton() {
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRoute();
            }
        });
    }

    /**
     * Checks start before end, so with both unset only the start message appears. Each message is
     * the quoted field label plus the "required" text, with an OK button that just closes it.
     */
    final void submitRoute() {

        if (startLat == 0 || startLng == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("\"" + context.getString(R.string.routing_from) + "\" - " + context.getString(R.string.field_is_required));
            builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else if (endLat == 0 || endLng == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("\"" + context.getString(R.string.routing_to) + "\" - " + context.getString(R.string.field_is_required));
            builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else {
            // Coordinates travel as double extras, with routingType added below.
            Intent in = new Intent();
            in.putExtra("startLat", startLat);
            in.putExtra("startLng", startLng);
            in.putExtra("endLat", endLat);
            in.putExtra("endLng", endLng);
            String routingType;
            if (carMode) {
                routingType = "car";
                tracker.send(MapBuilder.createEvent("routing", "generate", "car", null).build());
            } else {
                routingType = "foot";
                tracker.send(MapBuilder.createEvent("routing", "generate", "foot", null).build());
            }
            in.putExtra("routingType", routingType);

            // Inside RoutingActivity, the points go back as the result and the screen closes.
            // Inside EasyMapActivity, the route is drawn in place and the drawer is closed. Any
            // other context gets neither, only the analytics event above.
            if (context instanceof RoutingActivity) {
                RoutingActivity activity = (RoutingActivity) context;
                activity.setResult(Activity.RESULT_OK, in);
                activity.finish();
            } else if (context instanceof EasyMapActivity) {
                EasyMapActivity mapActivity = (EasyMapActivity) context;
                mapActivity.showRoute(routingType, startLat, startLng, endLat, endLng);
                mapActivity.mDrawer.closeDrawer(5);
            }

        }


    }

    /**
     * Offers my location (0), search (1) and favorite (2), with nothing preselected (-1). Every
     * pick sends a "loads" event first and then a specific one. The listener's own dialog
     * parameter shadows the field, which is why the shown dialog is reached as
     * RoutingHelper.this.dialog.
     */
    final void showStartPointDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String[] items = {context.getString(R.string.routing_my_location), context.getString(R.string.default_search), context.getString(R.string.default_favorite)};

        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.send(MapBuilder.createEvent("routing", "start point", "loads", null).build());
                        if (which == 1) {
                            tracker.send(MapBuilder.createEvent("routing", "start point", "by search", null).build());
                            // Search and favorite both use request code 464, which differs from
                            // the end dialog's 741, so the activity's result callback can tell
                            // which point a result is for. The context must be an Activity for
                            // this cast.
                            Intent in = new Intent(context, SearchActivity.class);
                            in.putExtra("master_type", "routing");
                            Activity activity = (Activity) context;
                            activity.startActivityForResult(in, 464);
                        } else if (which == 0) {
                            tracker.send(MapBuilder.createEvent("routing", "start point", "my location", null).build());
                            Location location = locationProvider.getCurrentLocation();

                            // Outside the borders, the start falls back to the stored map center
                            // and a long toast says so. The label shows the point actually used,
                            // rounded to four decimals. With no fix, the previous start point
                            // stays unchanged.
                            if (location != null) {
                                if (!isWithinMapBorders(location)) {
                                    startLat = loadCenterLatitude();
                                    startLng = loadCenterLongitude();
                                    Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                                } else {
                                    startLat = location.getLatitude();
                                    startLng = location.getLongitude();
                                }
                                startButton.setText(roundCoordinate(startLat, 4) + ", " + roundCoordinate(startLng, 4));
                            } else {
                                tracker.send(MapBuilder.createEvent("routing", "start point", "my location not found", null).build());
                                Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            tracker.send(MapBuilder.createEvent("routing", "start point", "favorite", null).build());
                            Intent in = new Intent(context, FavoriteListActivity.class);
                            ((Activity) context).startActivityForResult(in, 464);
                        }

                        // Single-choice items do not close an AlertDialog by themselves, so the
                        // list is dismissed after any pick.
                        if (RoutingHelper.this.dialog != null) RoutingHelper.this.dialog.dismiss();
                    }
                });
        // show() returns before any pick can happen, so the field is set before the listener reads
        // it.
        dialog = builder.show();
    }

    /**
     * Mirrors showStartPointDialog but writes endLat/endLng and endButton, sends "end point"
     * events and uses request code 741.
     */
    final void showEndPointDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String[] items = {context.getString(R.string.routing_my_location), context.getString(R.string.default_search), context.getString(R.string.default_favorite)};

        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.send(MapBuilder.createEvent("routing", "end point", "loads", null).build());
                        if (which == 1) {
                            tracker.send(MapBuilder.createEvent("routing", "end point", "by search", null).build());
                            Intent in = new Intent(context, SearchActivity.class);
                            in.putExtra("master_type", "routing");
                            Activity activity = (Activity) context;
                            activity.startActivityForResult(in, 741);
                        } else if (which == 0) {
                            tracker.send(MapBuilder.createEvent("routing", "end point", "my location", null).build());
                            Location location = locationProvider.getCurrentLocation();

                            if (location != null) {
                                if (!isWithinMapBorders(location)) {
                                    endLat = loadCenterLatitude();
                                    endLng = loadCenterLongitude();
                                    Toast.makeText(context, context.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                                } else {
                                    endLat = location.getLatitude();
                                    endLng = location.getLongitude();
                                }
                                endButton.setText(roundCoordinate(endLat, 4) + ", " + roundCoordinate(endLng, 4));
                            } else {
                                tracker.send(MapBuilder.createEvent("routing", "end point", "my location not found", null).build());
                                Toast.makeText(context, context.getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            tracker.send(MapBuilder.createEvent("routing", "end point", "favorite", null).build());
                            Intent in = new Intent(context, FavoriteListActivity.class);
                            ((Activity) context).startActivityForResult(in, 741);
                        }

                        if (RoutingHelper.this.dialog != null) RoutingHelper.this.dialog.dismiss();
                    }
                });
        dialog = builder.show();
    }

    /**
     * Reads the stored map center. An empty string gives 0, which submitRoute then treats as not
     * chosen. The stored string must be non-null and numeric, or this call throws.
     */
    final double loadCenterLatitude() {
        String latS = preferences.loadStringPreferences("latitude_center");
        Log.d(logTag, "centerLatitudeString= " + latS);
        double lat = 0;
        if (!latS.equals("")) {
            lat = Double.valueOf(latS);
        }
        return lat;
    }

    /**
     * Same rules as loadCenterLatitude, applied to the longitude_center key.
     */
    final double loadCenterLongitude() {
        String lngS = preferences.loadStringPreferences("longitude_center");
        Log.d(logTag, "centerLongitudeString= " + lngS);
        double lng = 0;
        if (!lngS.equals("")) {
            lng = Double.valueOf(lngS);
        }

        return lng;
    }

    /**
     * Changes only the coordinates. The button label changes only through setStartText, so call
     * that afterwards to keep the two in step.
     */
    public void setStartPoint(double lat, double lng) {
        this.startLat = lat;
        this.startLng = lng;
    }

    /**
     * Non-empty text, such as a place name, is shown as it is. Null or empty text shows the stored
     * coordinates rounded to four decimals, so setStartPoint should come first.
     */
    public void setStartText(String text) {
        if (text != null && !text.equals("")) {
            startButton.setText(text);
        } else {
            startButton.setText(roundCoordinate(startLat, 4) + ", " + roundCoordinate(startLng, 4));
        }
    }

    /**
     * End-point counterpart of setStartPoint. It leaves the end button label unchanged.
     */
    public void setEndPoint(double lat, double lng) {
        this.endLat = lat;
        this.endLng = lng;
    }

    /**
     * End-point counterpart of setStartText, falling back to the rounded end coordinates.
     */
    public void setEndText(String text) {
        if (text != null && !text.equals("")) {
            endButton.setText(text);
        } else {
            endButton.setText(roundCoordinate(endLat, 4) + ", " + roundCoordinate(endLng, 4));
        }
    }
}
