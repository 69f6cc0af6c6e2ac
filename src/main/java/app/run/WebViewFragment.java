/*
 * Fragment hosting a WebView home page, opened by a form POST of the user's school number, user
 * number, role, uuid and a request timestamp read from MainActivity's database helper. Page
 * scripts can reach two bridge objects, "android" and "android2". Results returned to
 * onActivityResult flow back into the page: scan text goes to the JS function named by
 * jsCallbackName, and chosen file URIs go to filePathCallback. The first load waits when camera
 * permission is not yet granted. The reload button and the permission callback both resend the
 * stored postBody to homeUrl.
 */
package app.run;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.example.hongqingting.util.JavaScriptinterface;

import app.data.ToastUtil;
import permission.PermissionChecker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
  public View rootView;
  public WebView webView = null;
  /**
   * Name of the page function that receives scan results; onCreateView sets it to "show".
   */
  public String jsCallbackName;
  public String scanResult;
  /**
   * Built once in onCreateView and reused by the reload button and the permission callback, so
   * every reload sends the timestamp from that first build.
   */
  public String postBody;
  public String homeUrl;
  public WebChromeClient.CustomViewCallback customViewCallback;
  public FrameLayout videoContainer;
  public View customView;
  public int originalSystemUiVisibility;
  public int originalOrientation;
  /**
   * Must be set before a request-1 result arrives; onActivityResult passes it the chosen URIs and
   * then clears it, so each callback is answered once.
   */
  public ValueCallback filePathCallback;
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Request 0 carries a scan result; a cancelled scan or a missing intent leaves the page
    // uncalled.
    if (requestCode == 0) {
      if (resultCode == Activity.RESULT_OK) {
        if (intent != null) {
          scanResult = intent.getStringExtra("codedContent");
          try {
            // 扫码结果以转义后的JS字符串字面量传入回调
            String call_js_callback = "javascript:" + jsCallbackName + "(" + JSONObject.quote(String.valueOf(scanResult)) + ")";
            webView.loadUrl(call_js_callback);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } else if (requestCode == 1) {
      // Request 1 answers a file chooser; results stay null on cancel, which the WebView treats as
      // no file chosen.
      Uri[] results = null;
      if (resultCode == Activity.RESULT_OK) {
        if (intent != null) {
          String dataString = intent.getDataString();
          ClipData clipData = intent.getClipData();
          if (clipData != null) {
            results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
              ClipData.Item item = clipData.getItemAt(i);
              results[i] = item.getUri();
            }
          }
          // A data string replaces any ClipData list built above, so when both are present only
          // that one URI is returned.
          if (dataString != null) {
            results = new Uri[]{ Uri.parse(dataString) };
          }
        }
      }
      filePathCallback.onReceiveValue(results);
      filePathCallback = null;
    }
  }
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This callback is registered with the fragment as owner. The dispatcher prefers the most
    // recently added enabled callback, so the one added in onCreateView handles back while the
    // view exists.
    requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("flag", 1);
        intent.putExtra("select", "首页");
        startActivity(intent);
        onDestroy();
      }
    });
  }
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_webview, container, false);
    Button f_button = (Button) rootView.findViewById(R.id.f_button);
    jsCallbackName = "show";
    webView = rootView.findViewById(R.id.webview);
    videoContainer = rootView.findViewById(R.id.video_container);
    requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // 处理返回事件，例如执行某些自定义操作
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("flag", 1);
        intent.putExtra("select", "首页");
        startActivity(intent);
      }
    });
    //启动JS
    WebSettings webSettings= webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // 允许无需用户手势即可播放媒体
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    webSettings.setAllowFileAccessFromFileURLs(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);
    // 允许文件和内容访问
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowContentAccess(true);
    webSettings.setDomStorageEnabled(true);
    String SchoolNo = MainActivity.databaseHelper.getSchoolNo();
    String UserNo = MainActivity.databaseHelper.getUserNo();
    String Uuid = MainActivity.databaseHelper.getUuid();
    String Type = MainActivity.databaseHelper.getValue("type");
    homeUrl = MainActivity.databaseHelper.getHomeUrl();

    String Role = "";
    // Role is 2 for a teacher account and 3 for every other type; a null type throws here.
    if (Type.equals("teacher")){
      Role = "2";
    }
    else Role = "3";
    // 不使用缓存
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setSupportZoom(true);           // 允许缩放
    webSettings.setBuiltInZoomControls(true);   // 显示缩放按钮
    webSettings.setUseWideViewPort(true);       // 自适应屏幕
    webSettings.setSupportMultipleWindows(true); // 支持多窗口
    webSettings.setDomStorageEnabled(true);     // 启用DOM存储
    webSettings.setGeolocationEnabled(true);    // 启用地理定位
    webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    webView.addJavascriptInterface(new JavaScriptinterface(Pedometer.instance), "android");
    webView.addJavascriptInterface(new ScanJsBridge(this), "android2");

    // Field order is schoolno, userno, role, uuid and requesttime, with usersystem=1 appended
    // after the timestamp.
    String postData = "schoolno=" + SchoolNo + "&userno=" + UserNo + "&role=" + Role + "&uuid=" + Uuid + "&requesttime=";
    Date currentTime;
    String formattedTime = null;
    try {
      currentTime = new Date();
      // Formatting and reparsing at second precision, then dividing by 1000, gives whole Unix
      // seconds; at 12:00:00.789 the .789 is dropped.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String dateText = dateFormat.format(currentTime);
      Date date = dateFormat.parse(dateText);
      long timestamp = date.getTime()/1000;
      formattedTime = String.valueOf(timestamp);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    postData = postData+formattedTime+"&usersystem=1";
    postBody = postData;
    ToastUtil.show(MainActivity.instance, "正在请求加载主页（请确认已连接校园网）");
    // 检查摄像头权限
    if (PermissionChecker.checkPermission(Pedometer.instance, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // 如果没有摄像头权限，申请权限
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
    } else {
      // 已有摄像头权限，直接加载主页
      byte[] postDataBytes = EncodingUtils.getBytes(postData, "UTF-8");
      // Without camera permission this load is deferred: request code 100 is matched in
      // onRequestPermissionsResult, which posts the same body once permission is granted.
      webView.postUrl(homeUrl, postDataBytes);
    }
    WebChromeHandler webChromeClient = new WebChromeHandler(this);
    webView.setWebChromeClient(webChromeClient);
    webView.setWebViewClient(new SslTolerantWebClient());
    // 登录动作
    f_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ToastUtil.show(MainActivity.instance, "正在请求加载主页");
        // Uses the stored postBody rather than rebuilding it, so the uuid and timestamp match the
        // first load.
        byte[] postDataBytes = EncodingUtils.getBytes(postBody, "UTF-8");
        webView.postUrl(homeUrl, postDataBytes);
      }

    });
    return rootView;
  }
  @Override
  public void onPause() {
    super.onPause();
    // webView is null until onCreateView runs, so the check avoids a crash if this is called
    // earlier. Pausing lets the WebView suspend work such as animations and geolocation.
    if (webView != null) {
      webView.onPause();
    }
  }
  @Override
  public void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // 摄像头权限获得后加载主页
    if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      webView.postUrl(homeUrl, EncodingUtils.getBytes(postBody, "UTF-8"));
    }
  }
}
