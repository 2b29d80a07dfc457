/*
 * Dialog button listener with an empty onClick. It only holds a reference to the fragment.
 */
package com.beldario.appid1443.map_module;

import android.content.DialogInterface;

class AddressSearchFragment$6 implements DialogInterface.OnClickListener
{

    public void onClick(DialogInterface dialoginterface, int i)
    {
    }

    AddressSearchFragment$6(AddressSearchFragment addresssearchfragment)
    {
        fragment = addresssearchfragment;
    }

    final AddressSearchFragment fragment;
}
