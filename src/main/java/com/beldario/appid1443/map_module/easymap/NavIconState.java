/*
 * The two targets animateNavIcon moves the toolbar toggle between.
 */
package com.beldario.appid1443.map_module.easymap;

enum NavIconState {
    BURGER,
    ARROW
}
