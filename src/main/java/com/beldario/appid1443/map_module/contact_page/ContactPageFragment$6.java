/*
 * Opens the add-review screen for the current object: it logs an analytics event, passes serverId
 * as an extra and launches AddReviewActivity, with debug logs tracing each step.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.map_module.AddReviewActivity;

class ContactPageFragment$6
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$6(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    Log.d("ContactPageFragment", "Click A");
    this.fragment.tracker.send(MapBuilder.createEvent("contact page", "review", "add review press", null).build());
    Log.d("ContactPageFragment", "Click B");
    Intent localIntent = new Intent(this.fragment.hostActivity, AddReviewActivity.class);
    localIntent.putExtra("server_id", this.fragment.serverId);
    Log.d("ContactPageFragment", "Click C = " + this.fragment.serverId);
    // Launched through the fragment rather than the host activity, so the result with request code
    // 1846 reaches the fragment's own onActivityResult.
    this.fragment.startActivityForResult(localIntent, 1846);
  }
}
