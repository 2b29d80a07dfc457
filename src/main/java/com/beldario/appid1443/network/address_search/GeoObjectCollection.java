/*
 * Plain holder with a getter and setter for one FeatureMember and one MetaDataProperty. It is
 * shaped like the GeoObjectCollection node of the geocoder JSON. YandexResultParser reads that
 * JSON tree directly rather than through these classes.
 */
package com.beldario.appid1443.network.address_search;

public class GeoObjectCollection {
    private FeatureMember featureMember;
    private MetaDataProperty metaDataProperty;

    public FeatureMember getFeatureMember() {
        return this.featureMember;
    }

    public MetaDataProperty getMetaDataProperty() {
        return this.metaDataProperty;
    }

    public void setFeatureMember(FeatureMember featureMember) {
        this.featureMember = featureMember;
    }

    public void setMetaDataProperty(MetaDataProperty metaDataProperty) {
        this.metaDataProperty = metaDataProperty;
    }
}
