/*
 * Dialog button listener that starts an online search in the fragment when its button is pressed.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;

class AddressSearchFragment$7 implements DialogInterface.OnClickListener
{

    public void onClick(DialogInterface dialoginterface, int i)
    {
        fragment.searchOnline();
    }

    AddressSearchFragment$7(AddressSearchFragment addresssearchfragment)
    {
        fragment = addresssearchfragment;
    }

    final AddressSearchFragment fragment;
}
