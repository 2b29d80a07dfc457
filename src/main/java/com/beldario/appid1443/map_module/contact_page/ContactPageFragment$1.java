/*
 * Dialog button listener for ContactPageFragment whose onClick ignores both the dialog and the
 * button index and changes no state.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.content.DialogInterface;

class ContactPageFragment$1
  implements DialogInterface.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$1(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
