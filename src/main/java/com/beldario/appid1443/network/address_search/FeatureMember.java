/*
 * Empty type with no fields or methods, held by GeoObjectCollection as its featureMember.
 */
package com.beldario.appid1443.network.address_search;

public class FeatureMember {
}
