/*
 * Intercepts WebView navigation for SchoolActivity. Once SchoolActivity.initialized is true, any
 * URL with the myapp scheme opens the Pedometer screen and finishes the activity instead of
 * loading the URL.
 */
package app.run;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.hongqingting.Pedometer;
import com.example.hongqingting.SchoolActivity;

/**
 * 学校页面的 WebViewClient
 */
public final class SchoolWebViewClient extends WebViewClient {
    public final SchoolActivity activity;

    public SchoolWebViewClient(SchoolActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 特定 URL 模式可跳转到原生界面
        String scheme = Uri.parse(url).getScheme();
        if (SchoolActivity.initialized && TextUtils.equals("myapp", scheme)) {
            activity.startActivity(new Intent(activity, Pedometer.class));
            activity.finish();
            return true;
        }
        // Returning false lets the WebView load every other URL itself, including myapp links
        // before initialization.
        return false;
    }
}
