/*
 * Turns the JSON text of a location-search response into GeoAddress objects. It walks
 * resourceSets[0].resources, using each resource's name as the address and the first two
 * point.coordinates entries as latitude and longitude. Null or empty input and malformed JSON give
 * null. A parsed object without the expected non-empty arrays gives an empty list.
 */
package com.beldario.appid1443.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1443.map_module.GeoAddress;

import java.util.ArrayList;

public final class BingResultParser {
    final String LOG_TAG = "BingRequestListener";

    public ArrayList<GeoAddress> parseBingAddress(String sBingAddress) {
        if (sBingAddress != null && !sBingAddress.equals("")) {
            ArrayList<GeoAddress> addressList = new ArrayList<>();
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = null;
            try {
                jsonElement = jsonParser.parse(sBingAddress);
            } catch (JsonSyntaxException e) {
                // Malformed JSON returns null, the same as null or empty input, so the result
                // alone does not tell these cases apart.
                return null;
            }
            JsonObject rootObject = jsonElement.getAsJsonObject();
            if (rootObject != null) {
                Log.d(this.LOG_TAG, "json= " + rootObject);
                // getAsJsonArray(name) returns null for an absent member, which the checks below
                // turn into the empty-list result.
                JsonArray resourceSets = rootObject.getAsJsonArray("resourceSets");
                if (resourceSets != null && resourceSets.size() > 0) {
                    // Only the first resource set is read; any later sets are ignored.
                    JsonObject resourceSet = resourceSets.get(0).getAsJsonObject();
                    if (resourceSet != null) {
                        JsonArray resources = resourceSet.getAsJsonArray("resources");
                        if (resources != null && resources.size() > 0) {
                            ArrayList<GeoAddress> addressList2 = new ArrayList<>();
                            for (int i = 0; i < resources.size(); i++) {
                                GeoAddress geoAddress = new GeoAddress();
                                JsonObject resourceElement = resources.get(i).getAsJsonObject();
                                // name is required: for a resource without it, get returns null
                                // and getAsString throws a NullPointerException, ending the whole
                                // parse.
                                geoAddress.setAddress(resourceElement.get("name").getAsString());
                                JsonObject pointElement = resourceElement.getAsJsonObject("point");
                                if (pointElement != null) {
                                    JsonArray coordinates = pointElement.getAsJsonArray("coordinates");
                                    // At least two coordinates are needed: index 0 becomes
                                    // latitude and index 1 longitude, so [47.6, -122.3] gives
                                    // latitude 47.6 and longitude -122.3. With fewer, the
                                    // coordinates are left unset.
                                    if (coordinates != null && coordinates.size() > 1) {
                                        double latitude = coordinates.get(0).getAsDouble();
                                        double longitude = coordinates.get(1).getAsDouble();
                                        geoAddress.setLatitude(latitude);
                                        geoAddress.setLongitude(longitude);
                                    }
                                }
                                // Each resource adds exactly one address, with or without
                                // coordinates, so list order matches the resources array.
                                addressList2.add(geoAddress);
                            }
                            return addressList2;
                        }
                    }
                }
            }
            // Reached when resourceSets or resources is missing or empty, giving an empty list
            // rather than the null used for bad input.
            return addressList;
        }
        return null;
    }
}
