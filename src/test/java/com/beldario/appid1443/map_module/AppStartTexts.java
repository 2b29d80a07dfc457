package com.beldario.appid1443.map_module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Whether a row shows a text. */
final class AppStartTexts {

    private AppStartTexts() {
    }

    static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
