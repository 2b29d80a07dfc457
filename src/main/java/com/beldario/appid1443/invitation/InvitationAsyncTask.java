/*
 * Downloads the coupon response for one URL off the main thread and hands it back to the
 * InvitationService that started it. doInBackground returns the body text or null. onPostExecute
 * passes non-null text through parseResponse and, if that yields an object, on to processResponse.
 * The Object overrides forward to the typed methods, because the class extends the raw AsyncTask.
 */
package com.beldario.appid1443.invitation;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class InvitationAsyncTask
        extends AsyncTask {

    final InvitationService service;
    final String url;

    InvitationAsyncTask(InvitationService service, String url) {

        super();

        this.service = service;
        this.url = url;
    }

    protected String doInBackground(Void[] params) {
        try {

            OkHttpClient client = new OkHttpClient();

            Response response = client
                            .newCall(new Request.Builder()
                                    .url(url)
                                    .build())
                            .execute();

            // The body is read before the status test; it is returned only when response.isSuccessful() is
            // true, and null otherwise, just as for an IOException.
            String responseBody = response.body().string();

            return response.isSuccessful()
                    ? responseBody : null;
        } catch (IOException e) {
            return null;
        }
    }

    protected void onPostExecute(String s) {
        // A null here covers both an IOException and a response that failed the status test;
        // either way nothing is parsed or stored.
        if (s != null) {
            Object couponsJSONArray = this.service.parseResponse(s);
            if (couponsJSONArray != null)
                this.service.processResponse(couponsJSONArray);
        } else
            Log.d("InvitationService", "Network error");
    }

    /**
     * These bridges are the methods AsyncTask actually calls; they cast and delegate to the typed
     * versions above.
     */
    @Override
    protected Object doInBackground(Object[] args) {
        return doInBackground((Void[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }
}
