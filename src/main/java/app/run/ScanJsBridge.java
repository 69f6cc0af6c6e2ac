/*
 * Lets JavaScript on the page open the QR scanner. Each scanQr call records in the WebViewFragment
 * which JavaScript function should receive the result, then starts CaptureActivity with request
 * code 0.
 */
package app.run;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.karics.library.zxing.android.CaptureActivity;

public final class ScanJsBridge {
    public final WebViewFragment host;

    @JavascriptInterface
    public void scanQr() {
        WebViewFragment fragment = this.host;
        // When no argument is given, the result goes to a function named show.
        fragment.jsCallbackName = "show";
        // Request code 0 keeps scan results apart from file-chooser results, which
        // WebChromeHandler requests with code 1.
        fragment.startActivityForResult(new Intent(fragment.requireContext(), CaptureActivity.class), 0);
    }

    @JavascriptInterface
    public void scanQr(String callbackName) {
        WebViewFragment fragment = this.host;
        fragment.jsCallbackName = callbackName;
        fragment.startActivityForResult(new Intent(fragment.requireContext(), CaptureActivity.class), 0);
    }

    public ScanJsBridge(WebViewFragment webViewFragment) {
        this.host = webViewFragment;
    }
}
