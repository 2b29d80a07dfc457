/*
 * Text watcher that copies each new text of the search field into the fragment's queryText. Once
 * the text is longer than three characters, it runs an offline or an online search, depending on
 * which radio is checked.
 */
package com.beldario.appid1443.map_module;

import android.text.Editable;
import android.text.TextWatcher;

class AddressSearchFragment$5 implements android.text.TextWatcher
{

    public void afterTextChanged(Editable editable)
    {
    }

    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        fragment.queryText = charsequence.toString();
        // The event fires only when the text is exactly six characters long, for example on typing
        // the sixth letter.
        if (fragment.queryText.length() == 6)
            fragment.analyticsTracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "address search by name", fragment.queryText, null).build());
        // Empty text or text of one to three characters starts no search here.
        if (fragment.queryText.length() > 3)
            if (fragment.offlineRadio.isChecked())
                fragment.searchOffline();
            else
                fragment.searchOnline();
    }

    AddressSearchFragment$5(AddressSearchFragment addresssearchfragment)
    {
        fragment = addresssearchfragment;
    }

    final AddressSearchFragment fragment;
}
