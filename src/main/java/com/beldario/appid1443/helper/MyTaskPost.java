/*
 * Sends a form-encoded POST on a background thread and passes the "status" field of the JSON reply
 * back to the screen that started it. doInBackground builds a UTF-8 HTTP/1.1 client, posts
 * nameValuePairs to the first URL argument, reads the whole body and parses it with json-simple. A
 * ClientProtocolException, IOException or ParseException makes it return null. onPreExecute shows
 * the optional progress bar, and onPostExecute hides it before casting the context to the activity
 * chosen by type, so the context must be that activity.
 */
package com.beldario.appid1443.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.beldario.appid1443.map_module.AddObjectToMapActivity;
import com.beldario.appid1443.map_module.AddReviewActivity;
import com.beldario.appid1443.map_module.contact_page.ContactPageActivity;
import com.beldario.appid1443.map_module.contact_page.ContactPageFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyTaskPost extends AsyncTask<String, Void, Object> {

    int error_type;
    Logger log = Helper.getMyLog(ContactPageFragment.class.getName());
    ArrayList<String> urls = new ArrayList<String>();
    String LOG_TAG = "MyTaskPost";
    String type;
    List<NameValuePair> nameValuePairs;
    public static String comment_type;
    Context context;
    ProgressBar loader;
    /**
     * Parsed reply, set in doInBackground and returned from it; it can be a JSON object, an array
     * or a plain value, depending on the body.
     */
    Object obj;

    /**
     * postTask using nameValuePairs as parameters to be POSTed
     *
     *
     * @param con Activity context
     */
    public MyTaskPost(Context con, String type, List<NameValuePair> nameValuePairs, ProgressBar loader){
        this.nameValuePairs = nameValuePairs;
        this.context = con;
        this.type = type;
        // loader may stay null, so each use of it checks for null first.
        if(loader!=null)
            this.loader = loader;
    }

    @Override
    public Object doInBackground(String... uri_arr) {
        HttpParams par = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(par, HTTP.UTF_8);
        HttpProtocolParams.setHttpElementCharset(par, HTTP.UTF_8);
        HttpClient httpClient = new DefaultHttpClient(par);
        httpClient.getParams().setParameter(
                CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        // Socket read timeout of 4000 ms, so a server that stops sending fails with an IOException
        // and the task returns null.
        httpClient.getParams().setParameter("http.socket.timeout", new Integer(4000));
        httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        // Turns off the Expect: 100-continue handshake, so the form body goes out without waiting
        // for an interim server reply.
        par.setBooleanParameter("http.protocol.expect-continue", false);

        // Callers must pass at least one URL, and only the first is used; with no argument,
        // indexing uri_arr fails.
        HttpPost httpPost = new HttpPost(uri_arr[0]);
        HttpResponse response = null;
        HttpEntity resEntity = null;
        InputStream instream = null;
        JSONParser parser = null;
        try {
            Log.d(LOG_TAG , "Начинаем отправку");
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            response = httpClient.execute(httpPost);
            resEntity = response.getEntity();
            // Buffers the whole response body in memory before it is read line by line.
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(resEntity);
            instream = bufferedEntity.getContent();



            // The reader decodes with the platform default charset, not the UTF-8 set for the
            // request.
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, which the JSON parser skips as whitespace.
                sb.append(line + "\n");
            }
            instream.close();
            String result = sb.toString();
            parser = new JSONParser();
            if (result == null)
                return null;
            obj = parser.parse(result);
        } catch (ClientProtocolException e) {
            return null;
        } catch (IOException | ParseException e) {
            return null;
        } finally {
            // Runs on every path, including the early returns, so the client's connections are
            // always released; the client is not reused.
            httpClient.getConnectionManager().shutdown();
        }
        return obj;
    }

    @Override
    protected void onPostExecute(Object resultArr) {
        super.onPostExecute(resultArr);
        if(loader!=null)
            loader.setVisibility(View.GONE);

        // A failed request shows "Error" only for the rating and review types. For
        // AddObjectToMapActivity it falls through, json stays null, and showResult receives "".
        if(resultArr == null){
            if(type.equals("add_rating_to_object")){
                ((ContactPageActivity)context).currentFragment.showSubmitResult("Error");
                return;
            }
            if(type.equals("add_review_to_object")){
                ((AddReviewActivity)context).showResult("Error");
                return;
            }
        }

        String status = "";
        JSONObject json = null;
        try{
            // A reply that is not a JSON object, such as an array, throws here; the exception is
            // logged, json stays null, and status remains "".
            json = (JSONObject)resultArr;
        }catch (Exception ex){
            log.log(Level.SEVERE, "Exception", ex);
        }

        if(json!=null) {
            // The reply must contain status, message and type keys, because a missing key makes
            // get return null and toString then throws.
            status = json.get("status").toString();
            json.get("message").toString();
            json.get("type").toString();
        }

        // Routes on the same type string given to the constructor; any other type does nothing
        // beyond hiding the loader.
        if(type.equals("add_rating_to_object")) {
            ((ContactPageActivity)context).currentFragment.showSubmitResult(status);
        }else if(type.equals("add_review_to_object")) {
            ((AddReviewActivity)context).showResult(status);
        }else if(type.equals("AddObjectToMapActivity")) {
            ((AddObjectToMapActivity)context).showResult(status);
        }
    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {
        if(loader!=null)
            loader.setVisibility(View.VISIBLE);
    }

}
