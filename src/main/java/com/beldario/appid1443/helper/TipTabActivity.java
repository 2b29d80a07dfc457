/*
 * Shows a tab tip, search or map, chosen by the integer extra "tip_key", and closes when its
 * button is pressed. Confirming a known tip writes its own preference flag. Ids start at 1, so 0
 * and the default -1 both produce empty text and store nothing.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1443.R;

public class TipTabActivity extends Activity {

    public static final int SEARCH = 1;
    public static final int MAP = 2;

    MyPreferencesManager myPreferencesManager;

    /**
     * Returns the text for SEARCH or MAP; any other id keeps the empty string.
     */
    private String getTipText(int strId) {
        String txt = "";

        switch (strId) {
            case SEARCH:
                txt = getString(R.string.tip_search);
                break;
            case MAP:
                txt = getString(R.string.tip_map);
                break;
        }

        return txt;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_three_tab);

        final int strId = getIntent().getIntExtra("tip_key", -1);

        TextView textView = (TextView)findViewById(R.id.tip_three_tab_text);
        textView.setText(getTipText(strId));

        myPreferencesManager = new MyPreferencesManager(this);

        Button btn = (Button)findViewById(R.id.tip_three_tab_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each known id sets its own preference key to 1 before the screen finishes.
                if (strId == MAP) {
                    myPreferencesManager.saveIntPreferences("tip_tab_key_map", 1);
                }
                if (strId == SEARCH) {
                    myPreferencesManager.saveIntPreferences("tip_tab_key_search", 1);
                }

                finish();
            }
        });

    }
}
