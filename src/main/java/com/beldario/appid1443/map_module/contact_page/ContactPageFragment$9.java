/*
 * Click listener whose only job is to open the fragment's license dialog through showLicenseDialog
 * each time its view is tapped.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.view.View;

class ContactPageFragment$9
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$9(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.fragment.showLicenseDialog();
  }
}
