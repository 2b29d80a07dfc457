/*
 * Collects a map object's two names, a chosen employee and the coordinates passed in the launching
 * Intent, and posts them to a server endpoint when the send button is pressed. onCreate first
 * starts a MyTaskGet download for the Intent's "url" extra, then reads the latitude and longitude
 * extras, binds the form views and fills the spinner from a fixed two-entry array. The click
 * listener reads the fields at press time rather than at creation, so whatever the user typed last
 * is what gets sent, and it hands the parameters to MyTaskPost together with this activity and its
 * tag.
 */
package com.beldario.appid1443.map_module;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.ActivityInterface;
import com.beldario.appid1443.helper.MyActivity;
import com.beldario.appid1443.helper.MyTaskGet;
import com.beldario.appid1443.helper.MyTaskPost;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddObjectToMapActivity extends MyActivity implements ActivityInterface {
    /**
     * Passed to both MyTaskGet and MyTaskPost and used for log output, so all work started here is
     * labelled with the same string.
     */
    private final String tag = "AddObjectToMapActivity";
    /**
     * Set in onCreate from Intent extras and read by the click listener through toString, so both
     * must be assigned before the send button can be pressed.
     */
    Double latitude;
    Double longitude;

    EditText factNameField;
    EditText yurNameField;
    Spinner employeeSpinner;

    /**
     * The GET runs only when the launching Intent carries a "url" extra; otherwise the task is
     * built but never executed.
     */
    public void downloadJSON() {
        Intent i = getIntent();
        final String url = i.getStringExtra("url");
        MyTaskGet task = new MyTaskGet(this, this.tag);
        if (url != null) task.execute(url);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_object_data);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getSupportActionBar().hide();
        }
        downloadJSON();

        // A missing extra falls back to 0.0, which the listener would then send as the string
        // "0.0".
        latitude = getIntent().getDoubleExtra("latitude", 0.00);
        longitude = getIntent().getDoubleExtra("longitude", 0.00);
        factNameField = (EditText)findViewById(R.id.map_object_data_fact_name);
        yurNameField = (EditText)findViewById(R.id.map_object_data_yur_name);
        employeeSpinner = (Spinner)findViewById(R.id.map_object_data_employee);
        String[] employees = {"Петров П.П.", "Смирнов С.С."};
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, employees);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        employeeSpinner.setAdapter(adapter);

        Button submit = (Button)findViewById(R.id.map_object_data_send);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String factName = factNameField.getText().toString();
                String yurName = yurNameField.getText().toString();
                // The adapter always holds exactly two entries, so a selection exists here
                // whenever the spinner has been populated.
                String employeeName = employeeSpinner.getSelectedItem().toString();
                List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                postParams.add(new BasicNameValuePair("factName", factName));
                postParams.add(new BasicNameValuePair("yurName", yurName));
                postParams.add(new BasicNameValuePair("employeeName", employeeName));
                postParams.add(new BasicNameValuePair("app_id", "YOUR_APP_ID"));
                // Double.toString turns a value such as 55.75 into "55.75" for the form parameter.
                postParams.add(new BasicNameValuePair("latitude", latitude.toString()));
                postParams.add(new BasicNameValuePair("longitude", longitude.toString()));
                MyTaskPost post = new MyTaskPost(AddObjectToMapActivity.this, tag, postParams, null);
                post.execute("http://api.maps.example/map/api/saveDataFromApp");
            }
        });
    }


    /**
     * Called by MyTaskPost with the server's status: a thank-you on "success", else an error.
     */
    public void showResult(String status) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(status.equals("success") ? getString(R.string.default_thank_you) : "Error");
        alert.setPositiveButton(getString(R.string.default_ok), null);
        alert.show();
    }

    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
    }

}
