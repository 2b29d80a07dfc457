/*
 * Puts a full-size layout holding a centred ProgressBar over the WebView while a page loads.
 * onPageStarted builds and adds that layout, and onPageFinished, onReceivedError and
 * onReceivedSslError remove it and set pageFinished. Links are loaded in the same view, and the
 * other overrides only log.
 */
package com.beldario.appid1443.web_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingWebViewClient extends WebViewClient {

    Context context;
    WebView webView;
    /**
     * Overlay of the current load, replaced at every page start.
     */
    LinearLayout loadingLayout;
    ProgressBar progressBar;

    /**
     * False from a page start until that page finishes or fails.
     */
    boolean  pageFinished;

    final String tag="MyWebViewClient";

    public LoadingWebViewClient(Context context,WebView webView){
        this.context=context;
        this.webView=webView;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Log.d(tag, "doUpdateVisitedHistory");
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend,Message resend) {
        Log.d(tag, "onFormResubmission");
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d(tag, "onLoadResource");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(tag, "Finish Load");

        webView.removeView(loadingLayout);

            pageFinished=true;

    }

    @Override
    public void onPageStarted(WebView view, String url,
                              Bitmap favicon) {
        Log.d(tag, "onPageStarted");
        pageFinished=false;

        // The earlier overlay is removed before a new one is made, so back-to-back starts such as
        // redirects do not stack spinners.
        if (loadingLayout != null) {
            webView.removeView(loadingLayout);
        }

        loadingLayout=new LinearLayout(context);

        // MATCH_PARENT in both directions makes the overlay cover the whole WebView.
        LinearLayout.LayoutParams loadingLayoutLP=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f);

        loadingLayout.setBackgroundColor(Color.BLACK);

        loadingLayout.getBackground().setAlpha(-255);


        progressBar=new ProgressBar(context);

        LinearLayout.LayoutParams progressBarLP;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            progressBarLP =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f);
        }
        else {
            progressBarLP =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Centres the spinner inside the overlay.
        progressBarLP.gravity=Gravity.CENTER;

        loadingLayout.addView(progressBar,progressBarLP);



        // Added as a child of the WebView, so it is drawn over the page content.
        webView.addView(loadingLayout,loadingLayoutLP);


    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        Log.d(tag, "Error Load");

        // Failed loads also remove the overlay, so the spinner does not stay after an error.
        webView.removeView(loadingLayout);

        pageFinished=true;

    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {
        Log.d(tag, "onReceivedHttpAuthRequest");
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm,
                                       String account, String args) {
        Log.d(tag, "onReceivedLoginRequest");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        Log.d(tag, "onReceivedSslError");

        // Cancelling stops the load rather than going on despite the certificate error.
        handler.cancel();

        webView.removeView(loadingLayout);

        pageFinished=true;
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg,
                                   Message continueMsg) {
        Log.d(tag, "onTooManyRedirects");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(tag, "Start Load");

        // Loads the link in this same view, and returning true tells the WebView that the URL is
        // handled, so navigation stays inside the app.
        view.loadUrl(url);
        return true;
    }
}
