package com.beldario.appid1443.map_module;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Runs a search on every text change and reports the start and the fourth character of typing.
 */
class SearchPoiFragment$2 implements android.text.TextWatcher
{

    public void afterTextChanged(Editable editable)
    {
    }

    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        // The typed text is reported once, at exactly 4 characters. Length 1 reports only the
        // start of a search.
        if (charsequence.length() == 4)
            fragment.tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "poi search by name", charsequence.toString(), null).build());
        if (charsequence.length() == 1)
            fragment.tracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "poi search by name", "start search", null).build());
        // An empty string is passed too, and search() then falls back to the category list.
        fragment.search(charsequence.toString());
    }

    SearchPoiFragment$2(SearchPoiFragment searchpoifragment)
    {
        fragment = searchpoifragment;
    }

    final SearchPoiFragment fragment;
}
