/*
 * Editor-action listener for the address search field that hides the soft keyboard when the Done
 * action arrives.
 */
package com.beldario.appid1443.map_module;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class AddressSearchFragment$3 implements android.widget.TextView.OnEditorActionListener
{

    public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
    {
        boolean handled = false;
        // Action id 6 is EditorInfo.IME_ACTION_DONE. Any other action returns false, so the
        // default handling still runs.
        if (i == 6)
        {
            InputMethodManager inputmethodmanager = (InputMethodManager)fragment.searchActivity.getSystemService("input_method");
            // The window token comes from whichever view of the search activity currently has
            // focus.
            inputmethodmanager.hideSoftInputFromWindow(fragment.searchActivity.getCurrentFocus().getWindowToken(), 0);
            handled = true;
        }
        return handled;
    }

    AddressSearchFragment$3(AddressSearchFragment addresssearchfragment)
    {
        fragment = addresssearchfragment;
    }

    final AddressSearchFragment fragment;
}
