/*
 * Getter and setter holder for one GeocoderResponseMetaData. The field is named exactly like its
 * type, so a field-name mapper would expect that capitalized key.
 */
package com.beldario.appid1443.network.address_search;

public class MetaDataProperty {
    private GeocoderResponseMetaData GeocoderResponseMetaData;

    public GeocoderResponseMetaData getGeocoderResponseMetaData() {
        return this.GeocoderResponseMetaData;
    }

    public void setGeocoderResponseMetaData(GeocoderResponseMetaData GeocoderResponseMetaData) {
        this.GeocoderResponseMetaData = GeocoderResponseMetaData;
    }
}
