/*
 * Opens the picture gallery for the contact page: on click it builds an explicit intent to
 * MapGalleryActivity and launches it through the fragment's host activity.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.content.Intent;
import android.view.View;

import com.beldario.appid1443.map_module.MapGalleryActivity;

class ContactPageFragment$11
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$11(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    Intent localIntent = new Intent(this.fragment.hostActivity, MapGalleryActivity.class);
    // The four picture fields are read from the fragment when the click happens, so the gallery
    // gets whatever values the fragment holds at that moment.
    localIntent.putExtra("pics_urls", this.fragment.picsUrls);
    localIntent.putExtra("pics_authors", this.fragment.picsAuthors);
    localIntent.putExtra("pics_names", this.fragment.picsNames);
    localIntent.putExtra("pics_licenses", this.fragment.picsLicenses);
    this.fragment.hostActivity.startActivity(localIntent);
  }
}
