/*
 * Click listener that opens one of two agreement pages inside the app by starting WebViewActivity
 * from the stored AboutActivity, passing the page title and URL as intent extras.
 */
package app.run;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.example.hongqingting.AboutActivity;
import com.example.hongqingting.WebViewActivity;

public final class AgreementLinkListener implements View.OnClickListener {
    /**
     * Selects the page: 0 opens the privacy policy, and any other value opens the user agreement.
     */
    public final int mode;
    public final AboutActivity activity;
    public AgreementLinkListener(AboutActivity aboutActivity, int index) {
        this.mode = index;
        this.activity = aboutActivity;
    }
    @Override
    public void onClick(View view) {
        // Both branches set the same two extra keys, extra_title and extra_url, which
        // WebViewActivity must read under exactly these names.
        switch(this.mode) {
            case 0:
                // 跳转到隐私政策页面
                Context context1 = this.activity;
                Intent intent1 = new Intent(context1, WebViewActivity.class);
                intent1.putExtra("extra_title", "隐私政策");
                intent1.putExtra("extra_url", "http://vendor.example/app/yszc.html"); // 隐私政策的 URL
                context1.startActivity(intent1);
                return;
            default:
                // 跳转到用户协议页面
                Context context2 = this.activity;
                Intent intent2 = new Intent(context2, WebViewActivity.class);
                intent2.putExtra("extra_title", "用户协议");
                intent2.putExtra("extra_url", "http://vendor.example/app/yhxy.html"); // 用户协议的 URL
                context2.startActivity(intent2);
                return;
        }
    }
}
