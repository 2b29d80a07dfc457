/*
 * Handles the thumbs-down button, mirroring the thumbs-up listener but with -1. It works only
 * while ratedState is 0. It then stores -1 in both the fragment and the per-object preference.
 * When a local database exists it raises the ratingMinus count on screen and in the markers table,
 * then sends add=-1 to the server. Because ratedState is shared, this also blocks the thumbs-up
 * button afterwards.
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

class ContactPageFragment$5
  implements View.OnClickListener
{
  final ContactPageFragment fragment;

  ContactPageFragment$5(ContactPageFragment paramContactPageFragment)
  {
    this.fragment = paramContactPageFragment;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // A value of 1 or -1 means a vote was already cast, so the click does nothing.
    if (this.fragment.ratedState == 0)
    {
      this.fragment.tracker.send(MapBuilder.createEvent("contact page", "rating", "add bad", null).build());
      this.fragment.ratedState = -1;
      this.fragment.preferences.saveIntPreferences("contact_page_fragment_is_rated" + this.fragment.serverId, -1);
      if (this.fragment.hostActivity.localDbVersion > 0)
      {
        // With ratingMinus 2, both the view and the row show 3; the fragment field ratingMinus is
        // not changed.
        this.fragment.badRatingView.setText(String.valueOf(1 + this.fragment.ratingMinus));
        MarkersTable localMarkersTable = new MarkersTable(this.fragment.hostActivity, this.fragment.hostActivity.mainDbFileName);
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("ratingMinus", Integer.valueOf(1 + this.fragment.ratingMinus));
        // The row is matched by server_id, and the database is closed before the markers are
        // reloaded.
        localMarkersTable.update(localContentValues, "server_id=?", new String[] { this.fragment.serverId });
        localMarkersTable.closeDatabase();
        this.fragment.hostActivity.reloadMarkers();
      }
      else
      {
        // Without a local database the display falls back to "1".
        this.fragment.badRatingView.setText("1");
      }
      // The server request is sent in either branch.
      List localList = new ArrayList();
      localList.add(new BasicNameValuePair("type", "rating"));
      localList.add(new BasicNameValuePair("add", "-1"));
      localList.add(new BasicNameValuePair("server_id", this.fragment.serverId));
      MyTaskPost localMyTaskPost = new MyTaskPost(this.fragment.hostActivity, "add_rating_to_object", localList, null);
      localMyTaskPost.execute(new String[] { "http://maps.example/map/api/saveDataFromApp" });
    }
  }
}
