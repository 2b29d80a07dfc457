/*
 * Shows a list of apps loaded from a URL passed in the launching Intent. onCreate sets the layout
 * and side menu, then starts a MyTaskGet tagged "BindActivity". When the array arrives, it is
 * wrapped in a BinderListAdapter on the list view.
 */
package com.beldario.appid1443.binder_module;

import android.os.Bundle;
import android.widget.ListView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.SubActivity;

import org.json.simple.JSONArray;

public class BindActivity extends SubActivity {
    ListView listView;
    BinderListAdapter adapter;
    

    public void loadFromIntentUrl() {
        String url = getIntent().getStringExtra("url");
        MyTaskGet myTaskGet = new MyTaskGet(this,  "BindActivity");
        // Without a "url" extra no request is made, and the list stays empty.
        if (url != null) {
            myTaskGet.execute(url);
        }

    }

    /**
     * MyTaskGet "BindActivity" result: the array of apps, each with "name" and "package".
     */
    public void onBindDataLoaded(Object jsonArray) {
        // A failed load (null) leaves the list empty.
        if (jsonArray != null) {
            listView = (ListView) findViewById(R.id.binder_listview);
            adapter = new BinderListAdapter();
            adapter.context = this;
            adapter.items = (JSONArray) jsonArray;
            listView.setAdapter(adapter);
        }
    }
    
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binder);
        super.loadLeftMenu();
        loadFromIntentUrl();
    }

    @Override
    public void setActionBarTitle() {}
       
    
    @Override
    public void onStop() {
        super.onStop();
        // The view and adapter are dropped on stop and are only rebuilt by another load result.
        listView =null;
        adapter = null;
    }
    
}
