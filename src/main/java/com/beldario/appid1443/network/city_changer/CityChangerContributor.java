/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.beldario.appid1443.network.city_changer;

public class CityChangerContributor {
}
