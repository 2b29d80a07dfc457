/*
 * Shows a route-screen tip chosen by the integer extra "tip_key" and closes on its button. Each of
 * the three known ids maps both to a text resource and to a preference key that is set to 1 when
 * the user confirms. The constants are public, so callers pass them as the extra value. An id
 * outside 0..2, including the default -1, gives empty text and stores nothing when the button is
 * pressed.
 */
package com.beldario.appid1443.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1443.R;

public class TipRightCornerActivity extends Activity {

    public static final int GENERATE_NEW_ROUTE = 0;
    public static final int ADD_POINT_FROM_FAVORITE = 1;
    public static final int SHOW_LINES_BTW_POINTS = 2;

    MyPreferencesManager myPreferencesManager;

    /**
     * Maps a tip id to its string resource; unmatched ids return the empty initial value.
     */
    private String getTipText(int strId) {
        String txt = "";

        switch (strId) {
            case GENERATE_NEW_ROUTE:
                txt = getString(R.string.generate_new_route);
                break;
            case ADD_POINT_FROM_FAVORITE:
                txt = getString(R.string.add_point_from_favorite);
                break;
            case SHOW_LINES_BTW_POINTS:
                txt = getString(R.string.show_route_between_points);
                break;
        }

        return txt;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_right_coner);

        final int strId = getIntent().getIntExtra("tip_key", -1);

        TextView textView = (TextView)findViewById(R.id.tip_right_coner_text);
        textView.setText(getTipText(strId));

        myPreferencesManager = new MyPreferencesManager(this);

        Button btn = (Button)findViewById(R.id.tip_right_coner_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Separate ifs, each with its own key, so exactly one flag is written for a known
                // id and none for an unknown one.
                if (strId == GENERATE_NEW_ROUTE) {
                    myPreferencesManager.saveIntPreferences("tip_routes_key_generate", 1);
                }
                if (strId == ADD_POINT_FROM_FAVORITE) {
                    myPreferencesManager.saveIntPreferences("tip_routes_key_add_point", 1);
                }
                if (strId == SHOW_LINES_BTW_POINTS) {
                    myPreferencesManager.saveIntPreferences("tip_routes_draw_offline", 1);
                }

                finish();
            }
        });

    }
}
