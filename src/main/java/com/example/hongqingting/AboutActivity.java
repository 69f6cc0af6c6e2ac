/*
 * Shows the about screen: a version line built from MainActivity's static versionName, an up arrow
 * that acts as back, an update-check row and two links that open the legal documents.
 */
package com.example.hongqingting;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.run.ScreenClickListener;

import app.run.AgreementLinkListener;

public class AboutActivity extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;

    @Override
    public final boolean onSupportNavigateUp() {
        onBackPressed(); // 使用系统的返回键功能
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionTextView = findViewById(R.id.versiontext);
        // versionName is filled in by MainActivity.onCreate; if that has not run in this process
        // it is still "", so only the "当前版本:" label shows.
        versionTextView.setText("当前版本:" + MainActivity.versionName);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 启用返回键
            // 设置标题
            getSupportActionBar().setTitle("关于飞翔的红蜻蜓");
        }

        LinearLayout checkUpdateLayout = findViewById(R.id.checkupdate);
        checkUpdateLayout.setOnClickListener(new ScreenClickListener(3, this));

        TextView userAgreementLink = findViewById(R.id.about_userAgreement);
        // The second argument picks the document: 1 opens the user agreement, 0 the privacy
        // policy.
        userAgreementLink.setOnClickListener(new AgreementLinkListener(this, 1));

        TextView privacyPolicyLink = findViewById(R.id.about_privacyPolicy);
        privacyPolicyLink.setOnClickListener(new AgreementLinkListener(this, 0));
    }
}
