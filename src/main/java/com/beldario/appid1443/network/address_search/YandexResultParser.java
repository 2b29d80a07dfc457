/*
 * Turns the JSON text of a geocoder response into GeoAddress objects. It walks
 * response.GeoObjectCollection.featureMember, and for each member's GeoObject uses
 * metaDataProperty.GeocoderMetaData.text as the address. Point.pos is split into longitude and
 * latitude. Null or empty input and malformed JSON give null, while a parsed object missing
 * response, GeoObjectCollection or featureMember gives an empty list.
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

public class YandexResultParser {
    final String LOG_TAG = "YandexResultParser";

    public ArrayList<GeoAddress> parseYandexAddress(String sYandexAddress) {
        if (sYandexAddress != null && !sYandexAddress.equals("")) {
            ArrayList<GeoAddress> addressList = new ArrayList<>();
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = null;
            try {
                jsonElement = jsonParser.parse(sYandexAddress);
            } catch (JsonSyntaxException e) {
                // Malformed JSON returns null, the same as null or empty input, so callers cannot
                // tell these apart from the result alone.
                return null;
            }
            JsonObject rootObject = jsonElement.getAsJsonObject();
            if (rootObject != null) {
                Log.d(this.LOG_TAG, "json= " + rootObject);
                // getAsJsonObject(name) and getAsJsonArray(name) return null for absent members,
                // and these checks turn that into the empty-list result.
                JsonObject responseElement = rootObject.getAsJsonObject("response");
                if (responseElement != null) {
                    JsonObject geoObjectElement = responseElement.getAsJsonObject("GeoObjectCollection");
                    if (geoObjectElement != null) {
                        JsonArray featureMemberArray = geoObjectElement.getAsJsonArray("featureMember");
                        if (featureMemberArray != null) {
                            // An empty featureMember array also yields an empty list, from this
                            // branch rather than the fallback below.
                            ArrayList<GeoAddress> addressList2 = new ArrayList<>();
                            for (int i = 0; i < featureMemberArray.size(); i++) {
                                JsonObject geoObjectElement2 = featureMemberArray.get(i).getAsJsonObject();
                                if (geoObjectElement2 != null) {
                                    // Each member must hold a GeoObject object: get returns null
                                    // for a missing key and the chained getAsJsonObject() then
                                    // throws a NullPointerException, ending the parse.
                                    JsonObject GeoObjectElement3 = geoObjectElement2.get("GeoObject").getAsJsonObject();
                                    if (GeoObjectElement3 != null) {
                                        GeoAddress geoAddress = new GeoAddress();
                                        // metaDataProperty, GeocoderMetaData and text are read
                                        // with the same chained get calls, so a GeoObject missing
                                        // any of them throws rather than keeping an empty address.
                                        JsonObject metaDataPropertyElement = GeoObjectElement3.get("metaDataProperty").getAsJsonObject();
                                        if (metaDataPropertyElement != null) {
                                            JsonObject GeocoderMetaDataElement = metaDataPropertyElement.get("GeocoderMetaData").getAsJsonObject();
                                            if (GeocoderMetaDataElement != null) {
                                                geoAddress.setAddress(GeocoderMetaDataElement.get("text").getAsString());
                                            }
                                        }
                                        // Point uses the null-returning getAsJsonObject(name), so
                                        // a GeoObject without Point is still added, only without
                                        // coordinates.
                                        JsonObject PointElement = GeoObjectElement3.getAsJsonObject("Point");
                                        if (PointElement != null) {
                                            String pos = PointElement.get("pos").getAsString();
                                            if (pos != null) {
                                                // "pos" holds longitude and latitude separated by a space
                                                String longitudeString = "";
                                                String latitudeString = "";
                                                boolean isLongitude = true;
                                                // Characters before the space go to longitude and
                                                // those after it to latitude, so "37.6 55.7" gives
                                                // longitude "37.6" and latitude "55.7". A pos
                                                // without a space leaves latitude empty.
                                                for (int j = 0; j < pos.length(); j++) {
                                                    char ch = pos.charAt(j);
                                                    if (ch == ' ') {
                                                        isLongitude = false;
                                                    } else if (isLongitude) {
                                                        longitudeString = String.valueOf(longitudeString) + ch;
                                                    } else {
                                                        latitudeString = String.valueOf(latitudeString) + ch;
                                                    }
                                                }
                                                Log.d(this.LOG_TAG, "longitudeString= " + longitudeString);
                                                Log.d(this.LOG_TAG, "latitudeString= " + latitudeString);
                                                // A part that fails to parse, including an empty
                                                // one, keeps its 0.0 default, so "37.6" alone yields
                                                // longitude 37.6 and latitude 0.0.
                                                double latitude = 0.0d;
                                                try {
                                                    latitude = Double.parseDouble(latitudeString);
                                                } catch (NumberFormatException e2) {
                                                }
                                                double longitude = 0.0d;
                                                try {
                                                    longitude = Double.parseDouble(longitudeString);
                                                } catch (NumberFormatException e3) {
                                                }
                                                geoAddress.setLatitude(latitude);
                                                geoAddress.setLongitude(longitude);
                                            }
                                        }
                                        // One address is added for each member that has a
                                        // GeoObject, even when its coordinates were absent.
                                        addressList2.add(geoAddress);
                                    }
                                }
                            }
                            return addressList2;
                        }
                    }
                }
            }
            // Reached when response, GeoObjectCollection or featureMember is missing, giving an
            // empty list rather than null.
            return addressList;
        }
        return null;
    }
}
