/*
 * Click listener that sends every click on its view to the owning fragment's showLicenseDialog,
 * without looking at the clicked view.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.view.View;

class ContactPageFragment$10
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$10(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.fragment.showLicenseDialog();
  }
}
