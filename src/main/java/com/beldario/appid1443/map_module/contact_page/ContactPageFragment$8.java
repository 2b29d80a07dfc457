/*
 * Shares the current object as plain text through the system send action, so an app that accepts
 * text/plain receives the name and coordinates of the marker at the fragment's position.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.content.Intent;
import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;

class ContactPageFragment$8
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$8(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.fragment.tracker.send(MapBuilder.createEvent("contact page", "share press", "share press", null).build());
    Intent localIntent = new Intent();
    localIntent.setAction("android.intent.action.SEND");
    // Builds "name (latitude, longitude)", e.g. "Cafe (52.1, 4.3)"; a null value shows up as the
    // text null.
    String str = (String)this.fragment.hostActivity.markers[this.fragment.position].data.get("name") + " ("
        + (String)this.fragment.hostActivity.markers[this.fragment.position].data.get("latitude") + ", "
        + (String)this.fragment.hostActivity.markers[this.fragment.position].data.get("longitude") + ")";
    localIntent.putExtra("android.intent.extra.TEXT", str);
    localIntent.setType("text/plain");
    this.fragment.hostActivity.startActivity(localIntent);
  }
}
