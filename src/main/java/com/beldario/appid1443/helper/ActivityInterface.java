/*
 * Declares two callbacks, onResume and downloadJSON, that an implementing class must supply.
 */
package com.beldario.appid1443.helper;

public interface ActivityInterface {

    void onResume();

    void downloadJSON();

}
