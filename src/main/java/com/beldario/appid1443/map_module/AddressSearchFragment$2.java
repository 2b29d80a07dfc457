/*
 * Click handler for the online choice in address search, the mirror of the offline one. It logs an
 * analytics event, checks and highlights the online radio in lavender, and unchecks the offline
 * radio and turns it white.
 */
package com.beldario.appid1443.map_module;

import android.graphics.Color;
import android.view.View;

import com.beldario.appid1443.R;

class AddressSearchFragment$2 implements View.OnClickListener
{

    public void onClick(View view)
    {
        fragment.analyticsTracker.send(com.google.analytics.tracking.android.MapBuilder.createEvent("search", "address search", "online check", null).build());
        // Both radios are set by hand, so after the click only the online one is checked and
        // highlighted.
        fragment.onlineRadio.setChecked(true);
        fragment.onlineRadio.setBackgroundColor(fragment.getResources().getColor(R.color.Lavender));
        fragment.offlineRadio.setBackgroundColor(Color.WHITE);
        fragment.offlineRadio.setChecked(false);
    }

    AddressSearchFragment$2(AddressSearchFragment addresssearchfragment)
    {
        fragment = addresssearchfragment;
    }

    final AddressSearchFragment fragment;
}
