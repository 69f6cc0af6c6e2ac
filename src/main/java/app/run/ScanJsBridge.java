package app.run;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.karics.library.zxing.android.CaptureActivity;

public final class ScanJsBridge {
    public final WebViewFragment host;

    @JavascriptInterface
    public void scanQr() {
        WebViewFragment fragment = this.host;
        fragment.jsCallbackName = "show";
        fragment.startForResult(0, new Intent(fragment.requireContext(), CaptureActivity.class));
    }

    @JavascriptInterface
    public void scanQr(String callbackName) {
        WebViewFragment fragment = this.host;
        fragment.jsCallbackName = callbackName;
        fragment.startForResult(0, new Intent(fragment.requireContext(), CaptureActivity.class));
    }

    public ScanJsBridge(WebViewFragment webViewFragment) {
        this.host = webViewFragment;
    }
}
