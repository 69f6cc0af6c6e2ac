/*
 * Shows a web page whose URL and action-bar title come from the intent extras "extra_url" and
 * "extra_title", with a fallback for either one when it is missing or empty. The action bar's up
 * arrow behaves like the back button.
 */
package com.example.hongqingting;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_webview);
        String title = getIntent().getStringExtra("extra_title");
        String url = getIntent().getStringExtra("extra_url");
        // A title that is null or empty both fall back to the default.
        if (title == null || title.isEmpty()) {
            title = "网页";
        }
        if (url == null || url.isEmpty()) {
            url = "https://example.com";
        }
        // getSupportActionBar() is called repeatedly, and all title work is skipped when it returns null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
