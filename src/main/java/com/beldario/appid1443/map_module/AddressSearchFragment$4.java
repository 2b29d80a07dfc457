package com.beldario.appid1443.map_module;

import android.view.View;

/**
 * Focus listener that hides the fragment's type chooser when the search field's focus changes, if
 * that field is focusable in touch mode.
 */
class AddressSearchFragment$4 implements android.view.View.OnFocusChangeListener
{

    public void onFocusChange(View view, boolean hasFocus)
    {
        // hasFocus is not read, so both gaining and losing focus hide the chooser.
        if (fragment.searchEditText.isFocusableInTouchMode())
            fragment.typeChooser.hide();
    }

    AddressSearchFragment$4(AddressSearchFragment addresssearchfragment)
    {
        fragment = addresssearchfragment;
    }

    final AddressSearchFragment fragment;
}
