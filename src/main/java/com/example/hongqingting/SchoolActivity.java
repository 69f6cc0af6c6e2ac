/*
 * Hosts a WebView that loads a bundled HTML page from the app's assets, with JavaScript enabled. A
 * JavaScriptinterface object is exposed to the page, and SchoolWebViewClient handles its
 * navigation. The activity also handles the result of permission request code 100: if every
 * permission was granted, it closes itself and opens MainActivity; otherwise it shows a toast and
 * stays open. The static instance is set in onCreate and later serves as the toast context.
 */
package com.example.hongqingting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.example.hongqingting.util.BaseActivity;
import com.example.hongqingting.util.JavaScriptinterface;

import app.run.SchoolWebViewClient;

import app.data.ToastUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class SchoolActivity extends BaseActivity {
    public static boolean initialized = true;
    /**
     * Assigned in onCreate; the permission handler uses it as the toast context.
     */
    public static SchoolActivity instance;
    public WebView webView;

    public SchoolActivity() {
        new ArrayList<>();
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installs MultiDex as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    public final void setupWebView() {
        webView = findViewById(R.id.webview);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadUrl("file:///android_asset/www/xuexiaobangding.html");
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultFontSize(15);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        // Cached resources are used whenever they are present, even if stale, and the network is
        // used only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Page scripts reach this object as window.android.
        webView.addJavascriptInterface(new JavaScriptinterface(this), "android");
        webView.setWebViewClient(new SchoolWebViewClient(this));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            setContentView(R.layout.activity_school);
            instance = this;
            setupWebView();
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            stringWriter.toString();
            e.printStackTrace();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // An interrupted request (no results) counts as denied.
            boolean denied = grantResults.length == 0;
            for (int index = 0; index < grantResults.length; index++) {
                String permission = permissions[index];
                String.valueOf(grantResults[index]);
                // Any single denial counts as failure.
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    denied = true;
                }
            }
            if (denied) {
                ToastUtil.show(instance, "获取权限失败,请重新打开");
            } else {
                ToastUtil.show(instance, "获取权限成功,欢迎使用");
                finish();
                startActivity(new Intent(this, MainActivity.class));
            }
        } else {
            // Results for other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
