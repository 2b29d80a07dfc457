/*
 * Dialog button listener that starts the add-photo flow: it logs an analytics event, records which
 * object the photo belongs to, then opens a system chooser for any image content.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.analytics.tracking.android.MapBuilder;

class ContactPageFragment$2
  implements DialogInterface.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$2(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.fragment.tracker.send(MapBuilder.createEvent("contact page", "photo", "add photo press", null).build());
    // The picked image comes back to the host activity, not to this listener, so the object's
    // serverId is stored on the activity first.
    this.fragment.hostActivity.photoServerId = this.fragment.serverId;
    Intent localIntent = new Intent();
    localIntent.setType("image/*");
    localIntent.setAction("android.intent.action.GET_CONTENT");
    // Request code 799 marks this pick in the activity's onActivityResult.
    this.fragment.hostActivity.startActivityForResult(Intent.createChooser(localIntent, "Select Picture"), 799);
  }
}
