package com.beldario.appid1443.map_module;

import android.view.View;

import com.beldario.appid1443.helper.IntentChooser;

import java.util.HashMap;

class CategoryListAdapter$1 implements View.OnClickListener
{

    public void onClick(View view)
    {
        // Sends the "search_category" event with the row title before the new screen opens.
        com.google.analytics.tracking.android.EasyTracker.getInstance(adapter.context).send(com.google.analytics.tracking.android.MapBuilder.createEvent("search_category", "button_press", (String)map.get("title"), null).build());
        // The target is chosen by "button_id" with the "map" kind, and the IntentChooser instance
        // is not stored.
        new IntentChooser(adapter.context, "map", (String)map.get("button_id"), title != null ? title.toString() : null);
    }

    CategoryListAdapter$1(CategoryListAdapter categorylistadapter, HashMap hashmap, Object obj)
    {
        adapter = categorylistadapter;
        map = hashmap;
        title = obj;
    }

    final CategoryListAdapter adapter;
    final HashMap map;
    final Object title;
}
