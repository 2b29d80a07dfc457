/*
 * Holder for one GeoObjectCollection, named like the capitalized key that YandexResultParser reads
 * from the geocoder JSON.
 */
package com.beldario.appid1443.network.address_search;

public class Response {
    private GeoObjectCollection GeoObjectCollection;

    public GeoObjectCollection getGeoObjectCollection() {
        return this.GeoObjectCollection;
    }

    public void setGeoObjectCollection(GeoObjectCollection GeoObjectCollection) {
        this.GeoObjectCollection = GeoObjectCollection;
    }
}
