package com.beldario.appid1443.map_module;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Hides the soft keyboard when the editor reports the Done action.
 */
class SearchPoiFragment$1 implements android.widget.TextView.OnEditorActionListener
{

    public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
    {
        boolean handled = false;
        // 6 is EditorInfo.IME_ACTION_DONE. Other actions are left to the default handling.
        if (i == 6)
        {
            InputMethodManager inputmethodmanager = (InputMethodManager)fragment.activity.getSystemService("input_method");
            inputmethodmanager.hideSoftInputFromWindow(fragment.activity.getCurrentFocus().getWindowToken(), 0);
            handled = true;
        }
        return handled;
    }

    SearchPoiFragment$1(SearchPoiFragment searchpoifragment)
    {
        fragment = searchpoifragment;
    }

    final SearchPoiFragment fragment;
}
