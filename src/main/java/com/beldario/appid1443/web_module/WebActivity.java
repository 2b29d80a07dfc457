/*
 * Hosts a WebView with a LoadingWebViewClient and JavaScript turned on, and loads the "url" intent
 * extra when one is given. The options menu is inflated from web_action_bar_buttons.
 */
package com.beldario.appid1443.web_module;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.beldario.appid1443.R;
import com.beldario.appid1443.helper.SubActivity;

public class WebActivity extends SubActivity {

    WebView webView;

    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        webView=(WebView)findViewById(R.id.web_webView);

        LoadingWebViewClient client=new LoadingWebViewClient(this,webView);

        // The client is set before loadUrl, so the first page start already shows the loading
        // overlay.
        webView.setWebViewClient(client);

        WebSettings settings=webView.getSettings();

        settings.setJavaScriptEnabled(true);

        url=getIntent().getStringExtra("url");

        // A missing or empty extra leaves the WebView blank.
        if(url!=null  &&  !url.equals(""))
        {
            webView.loadUrl(url);

        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.web_action_bar_buttons, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The switch has no cases, so every item goes on to the superclass.
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Left empty, so this screen sets no title of its own.
     */
    @Override
    public void setActionBarTitle() {

    }

}
