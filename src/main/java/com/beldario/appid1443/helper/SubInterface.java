/*
 * Declares the two hooks that SubActivity subclasses provide: the title and menu loading.
 */
package com.beldario.appid1443.helper;

public interface SubInterface {

    void setActionBarTitle();

    void loadLeftMenu();
}
