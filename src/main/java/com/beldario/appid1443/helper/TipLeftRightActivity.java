/*
 * Shows a one-line tip chosen by the integer extra "tip_key" and closes when its button is
 * pressed. For the contact page tip, pressing the button also stores a preference flag, presumably
 * so the tip is not shown again.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1443.R;

public class TipLeftRightActivity extends Activity {

    public static final int CONTACT_PAGE = 0;

    MyPreferencesManager myPreferencesManager;

    /**
     * A missing extra arrives as -1 and any unknown id falls through the switch, so the tip text
     * is left empty.
     */
    private String getTipText(int strId) {
        String txt = "";

        switch (strId) {
            case CONTACT_PAGE:
                txt = getString(R.string.tip_contact_page);
                break;
            // Id 1 shows the map text but has no matching flag in the click handler, so confirming
            // it records nothing.
            case 1:
                txt = getString(R.string.tip_map);
                break;
        }

        return txt;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_left_right);

        final int strId = getIntent().getIntExtra("tip_key", -1);

        TextView textView = (TextView)findViewById(R.id.tip_left_right_text);
        textView.setText(getTipText(strId));

        myPreferencesManager = new MyPreferencesManager(this);

        Button btn = (Button)findViewById(R.id.tip_left_right_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the contact page tip stores its flag; the screen closes in every case.
                if (strId == CONTACT_PAGE) {
                    myPreferencesManager.saveIntPreferences("tip_contact_page", 1);
                }

                finish();
            }
        });

    }
}
