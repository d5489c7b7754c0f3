package com.taldazo.alumni.andokdcapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A second WebView screen opened by viewContents for result 3001; quitView(url) hands url back.
 */
public class ContentActivity extends AppCompatActivity {

    public static ContentActivity contentActivity;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentActivity = this;
        setContentView(R.layout.activity_content);

        webView = (WebView) findViewById(R.id.contentWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(this, null));
        webView.setWebChromeClient(new MyWebChromeClient(this));
        webView.addJavascriptInterface(new WebAppInterface(this), "OKPlugin");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    public void quitView(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("URL", url);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contentActivity == this) {
            contentActivity = null;
        }
    }
}
