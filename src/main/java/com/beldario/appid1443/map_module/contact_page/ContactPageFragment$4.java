/*
 * Handles the thumbs-up button on a contact page. A first vote marks the object as rated, updates
 * the shown count and the local markers table when a local database exists, and posts the vote to
 * the server. ratedState is shared with the thumbs-down listener, so after a vote in either
 * direction both buttons ignore further clicks.
 */
package com.beldario.appid1443.map_module.contact_page;

import android.content.ContentValues;
import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.beldario.appid1443.database.MarkersTable;
import com.beldario.appid1443.helper.MyTaskPost;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class ContactPageFragment$4
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$4(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Only an unrated object (0) accepts a vote; 1 and -1 mean it is already rated.
    if (this.fragment.ratedState == 0)
    {
      this.fragment.tracker.send(MapBuilder.createEvent("contact page", "rating", "add good", null).build());
      this.fragment.ratedState = 1;
      // Stored per object, e.g. serverId "42" gives key contact_page_fragment_is_rated42 = 1, so
      // the rated state is kept beyond this fragment instance.
      this.fragment.preferences.saveIntPreferences("contact_page_fragment_is_rated" + this.fragment.serverId, 1);
      if (this.fragment.hostActivity.localDbVersion > 0)
      {
        // With ratingPlus 4, both the view and the table row get 5; the fragment's own ratingPlus
        // field stays at 4.
        this.fragment.goodRatingView.setText(String.valueOf(1 + this.fragment.ratingPlus));
        MarkersTable localMarkersTable = new MarkersTable(this.fragment.hostActivity, this.fragment.hostActivity.mainDbFileName);
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("ratingPlus", Integer.valueOf(1 + this.fragment.ratingPlus));
        localMarkersTable.update(localContentValues, "server_id=?", new String[] { this.fragment.serverId });
        localMarkersTable.closeDatabase();
        this.fragment.hostActivity.reloadMarkers();
      }
      else
      {
        // Without a local database the count shows "1" regardless of earlier votes.
        this.fragment.goodRatingView.setText("1");
      }
      // The server post runs in both branches.
      List localList = new ArrayList();
      localList.add(new BasicNameValuePair("type", "rating"));
      localList.add(new BasicNameValuePair("add", "1"));
      localList.add(new BasicNameValuePair("server_id", this.fragment.serverId));
      MyTaskPost localMyTaskPost = new MyTaskPost(this.fragment.hostActivity, "add_rating_to_object", localList, null);
      localMyTaskPost.execute(new String[] { "http://maps.example/map/api/saveDataFromApp" });
    }
  }
}
