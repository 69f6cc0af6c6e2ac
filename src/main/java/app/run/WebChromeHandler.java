/*
 * Connects a WebView's browser-side events to WebViewFragment. It grants geolocation to every
 * origin, grants camera or microphone only to the home page's host, and hands file choosing to an
 * activity with request code 1. Full-screen video is shown by placing the page's custom view over
 * the activity's decor view. onShowCustomView saves the window's system UI flags and orientation
 * into the fragment and onHideCustomView restores them, so the two calls must come in pairs.
 */
package app.run;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class WebChromeHandler extends WebChromeClient {
    public final WebViewFragment host;

    public WebChromeHandler(WebViewFragment webViewFragment) {
        this.host = webViewFragment;
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
        // true allows the request, and false means the choice isn't kept, so later requests ask
        // again.
        callback.invoke(str, true, false);
    }

    @Override // android.webkit.WebChromeClient
    public final void onHideCustomView() {
        WebViewFragment webViewFragment = this.host;
        // Also skips when the fragment is detached, because requireActivity would throw.
        if (webViewFragment.customView == null || !webViewFragment.isAdded()) {
            return;
        }
        webViewFragment.requireActivity().getWindow().getDecorView().setSystemUiVisibility(webViewFragment.originalSystemUiVisibility);
        webViewFragment.requireActivity().setRequestedOrientation(webViewFragment.originalOrientation);
        if (webViewFragment.customView.getParent() != null) {
            ((ViewGroup) webViewFragment.customView.getParent()).removeView(webViewFragment.customView);
        }
        // customView is cleared so the next onShowCustomView is accepted.
        webViewFragment.customView = null;
        webViewFragment.videoContainer.setVisibility(View.GONE);
        CustomViewCallback customViewCallback = webViewFragment.customViewCallback;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            // The callback is cleared after use so WebView is told only once.
            webViewFragment.customViewCallback = null;
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        // Only pages from the school's home page host get the camera or microphone.
        Uri home = Uri.parse(String.valueOf(host.homeUrl));
        // A homeUrl of null becomes the text "null", which has no host, so every request is then
        // denied.
        if (home.getHost() != null && home.getHost().equals(permissionRequest.getOrigin().getHost())) {
            permissionRequest.grant(permissionRequest.getResources());
        } else {
            permissionRequest.deny();
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView webView, int progress) {
    }

    @Override // android.webkit.WebChromeClient
    public final void onReceivedTitle(WebView webView, String str) {
    }

    @Override // android.webkit.WebChromeClient
    public final void onShowCustomView(View view, CustomViewCallback customViewCallBack) {
        WebViewFragment webViewFragment = this.host;
        // Only one custom view is allowed at a time. A second one, or one that arrives while the
        // fragment is detached, is refused by reporting it hidden at once.
        if (webViewFragment.customView != null || !webViewFragment.isAdded()) {
            customViewCallBack.onCustomViewHidden();
            return;
        }
        webViewFragment.customView = view;
        webViewFragment.customViewCallback = customViewCallBack;
        Window window = webViewFragment.requireActivity().getWindow();
        // These values are saved before they change below, so onHideCustomView can restore them.
        webViewFragment.originalSystemUiVisibility = window.getDecorView().getSystemUiVisibility();
        webViewFragment.originalOrientation = webViewFragment.requireActivity().getRequestedOrientation();
        webViewFragment.requireActivity().setRequestedOrientation(0);
        FrameLayout frameLayout = (FrameLayout) webViewFragment.requireActivity().getWindow().getDecorView();
        // The decor view is a FrameLayout, so -1 by -1 fills the whole window above the page.
        frameLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
        webViewFragment.videoContainer.setVisibility(View.VISIBLE);
        ViewTreeObserver viewTreeObserver = frameLayout.getViewTreeObserver();
        // After the next layout pass, LayoutListener mode 2 asks the custom view to lay out and
        // redraw at the new size.
        LayoutListener onGlobalLayoutListener = new LayoutListener(this, frameLayout, 2);
        viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
        window.getDecorView().setSystemUiVisibility(5894);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        WebViewFragment webViewFragment = this.host;
        webViewFragment.filePathCallback = valueCallback;
        webViewFragment.startActivityForResult(fileChooserParams.createIntent(), 1);
        // Returning true tells WebView that the app will answer filePathCallback once the chooser
        // activity returns.
        return true;
    }
}
