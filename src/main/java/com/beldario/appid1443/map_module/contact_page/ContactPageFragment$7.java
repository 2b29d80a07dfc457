/*
 * Opens the map screen centred on this object. It copies the marker's server_id, map_id and
 * user_point from the host activity's marker array at the fragment's position. It then picks an
 * online or offline map mode from two stored preferences and launches MapActivity.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.map_module.MapActivity;

class ContactPageFragment$7
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$7(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.fragment.tracker.send(MapBuilder.createEvent("contact page", "routing", "show on map press", null).build());
    // The marker is looked up by position on every access, so position must be a valid index into
    // markers.
    Log.d("ContactPageFragment", "user_point= " + (String)this.fragment.hostActivity.markers[this.fragment.position].data.get("user_point"));
    Intent localIntent = new Intent(this.fragment.hostActivity, MapActivity.class);
    localIntent.putExtra("server_id", (String)this.fragment.hostActivity.markers[this.fragment.position].data.get("server_id"));
    // The map_id value travels under the key url.
    localIntent.putExtra("url", (String)this.fragment.hostActivity.markers[this.fragment.position].data.get("map_id"));
    localIntent.putExtra("user_point", (String)this.fragment.hostActivity.markers[this.fragment.position].data.get("user_point"));
    int i = this.fragment.preferences.loadIntPreferences("offline_map_access");
    String str = this.fragment.preferences.loadStringPreferences("is_offline_map_paid");
    // Offline map is used when access is granted or the paid flag is "0"
    localIntent.putExtra("map_trigger", (i != 1) && (!str.equals("0")) ? "online_map" : "offline_map");
    localIntent.putExtra("is_need_map_center", true);
    localIntent.setFlags(1048576);
    this.fragment.startActivity(localIntent);
  }
}
