/*
 * Click handler for the offline choice in address search. It logs an analytics event, checks the
 * offline radio and highlights it in lavender, and unchecks the online radio and turns it white.
 */
package com.beldario.appid1443.map_module;

import android.graphics.Color;
import android.view.View;

import com.beldario.appid1443.R;

class AddressSearchFragment$1 implements View.OnClickListener
{

    public void onClick(View view)
    {
        fragment.analyticsTracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "address search", "offline check", null).build());
        // Both radios are set by hand, so after the click only the offline one is checked and
        // highlighted.
        fragment.onlineRadio.setChecked(false);
        fragment.offlineRadio.setBackgroundColor(fragment.getResources().getColor(R.color.Lavender));
        fragment.onlineRadio.setBackgroundColor(Color.WHITE);
        fragment.offlineRadio.setChecked(true);
    }

    AddressSearchFragment$1(AddressSearchFragment addresssearchfragment)
    {
        // Keeps the fragment whose fields the handler reads and changes.
        fragment = addresssearchfragment;
    }

    final AddressSearchFragment fragment;
}
