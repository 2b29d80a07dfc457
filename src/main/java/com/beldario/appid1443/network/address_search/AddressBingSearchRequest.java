/*
 * RoboSpice request for an address lookup that returns the raw HTTP response. The constructor
 * stores the query text and user location and fills a three-slot key array. loadDataFromNetwork
 * sends these with the device language and a maxResults value of "2".
 */
package com.beldario.appid1443.network.address_search;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.Locale;
import java.util.Random;

public class AddressBingSearchRequest extends RetrofitSpiceRequest<retrofit.client.Response, AddressBingSearchInterface> {
    /**
     * Sized three to match randInt(0, 2) below; adding keys means widening that range too, or the
     * extra entries are never picked.
     */
    public String[] keys;
    String key1 = "YOUR_BING_MAPS_KEY_1";
    String key2 = "YOUR_BING_MAPS_KEY_2";
    String key3 = "YOUR_BING_MAPS_KEY_3";
    String query;
    String userLocation;

    public AddressBingSearchRequest(String query, String userLoc) {
        super(retrofit.client.Response.class, AddressBingSearchInterface.class);
        this.keys = new String[3];
        this.query = query;
        this.userLocation = userLoc;
        this.keys[0] = this.key1;
        this.keys[1] = this.key2;
        this.keys[2] = this.key3;
    }

    /**
     * Returns an integer in min..max inclusive: for 0 and 2, nextInt(3) yields 0, 1 or 2, each a
     * valid index into keys.
     */
    private int randInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    @Override
    public retrofit.client.Response loadDataFromNetwork() {
        // Only the language code of the default locale is sent, for example "en" for an en_US
        // device, without the country.
        String language = Locale.getDefault().getLanguage();
        // Each request uses one of the keys, chosen at random
        return getService().getMyThing(this.query, this.userLocation, language, this.keys[randInt(0, 2)], "2");
    }
}
