package com.beldario.appid1443.map_module.contact_page;

import android.content.DialogInterface;

/**
 * Dialog button listener with an empty body; the press only closes the dialog.
 */
class ContactPageFragment$3
  implements DialogInterface.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$3(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
