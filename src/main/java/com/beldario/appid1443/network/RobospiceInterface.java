/*
 * Declares two callbacks, onStart and onStop, that take no arguments and return nothing.
 */
package com.beldario.appid1443.network;

public interface RobospiceInterface {
    void onStart();

    void onStop();
}
