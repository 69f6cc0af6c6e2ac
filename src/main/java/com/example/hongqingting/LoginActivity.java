/*
 * Handles login against local data. After checking for a network and non-empty fields, it reads
 * the stored password for the username from the users table through MainActivity's static
 * databaseHelper and compares it with the typed one. On a match it sets that user's status to "1",
 * opens Pedometer and closes itself. The register link opens RegisterActivity, and the hidden
 * link's case does nothing. databaseHelper must already have been created by
 * MainActivity.onCreate; if it is null, the query's exception is caught and the login fails as a
 * wrong password.
 */
package com.example.hongqingting;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.hongqingting.util.BaseActivity;

import net.sqlcipher.database.SQLiteDatabase;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public EditText usernameInput;
    public EditText passwordInput;
    public Button loginButton;
    public TextView registerLink;
    public TextView hiddenLink;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载布局文件
        setContentView(R.layout.activity_login);
        usernameInput = findViewById(R.id.login_username_et);
        passwordInput = findViewById(R.id.login_pwd_et);
        loginButton = findViewById(R.id.login_btn);
        registerLink = findViewById(R.id.login_register_btn);
        hiddenLink = findViewById(R.id.hideusesrbtn);

        loginButton.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        hiddenLink.setOnClickListener(this);
        // The link still has a click listener, but it is hidden, and its case in onClick only
        // breaks.
        hiddenLink.setVisibility(View.GONE);


    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_register_btn: // 点击注册用户
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
            case R.id.login_btn:
                // 检查网络连接
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network, and that counts as offline.
                boolean isNetworkAvailable = (networkInfo != null) && networkInfo.isAvailable();
                if (!isNetworkAvailable) {
                    // 提示用户网络错误
                    showToastResource(R.string.network_error_message);
                } else {
                    String name = usernameInput.getText().toString();
                    String pwd = passwordInput.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        // 判断用户是否输入了用户名
                        showToastResource(R.string.username_empty);
                    } else if (TextUtils.isEmpty(pwd)) {
                        // 判断用户是否输入了密码
                        showToastResource(R.string.password_empty);
                    } else {
                        // 显示一个进度条 提示用户正在登陆
                        ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
                        progressDialog.setMessage("正在登陆...");
                        // 点击空白部分，Dialog不关闭
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        // The "" default matters: if the username has no row or the query throws,
                        // loginPWD stays "". Because pwd was already checked to be non-empty, the
                        // comparison fails and the error toast shows.
                        String loginPWD = "";
                        try {
                            Cursor cursor = MainActivity.databaseHelper.openReadable()
                                    .rawQuery("select pwd from users where username = ?", new String[]{name});
                            if (cursor.moveToNext()) {
                                // The index is looked up by the name of column 0, which is the
                                // single pwd column selected.
                                loginPWD = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                            }
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.getMessage();
                        }
                        // This is plain, case-sensitive string equality: with a stored "abc",
                        // typing "abc" logs in and typing "ABC" does not.
                        if (pwd.equals(loginPWD)) {
                            progressDialog.dismiss();
                            // 更新用户登陆状态
                            try {
                                SQLiteDatabase database = MainActivity.databaseHelper.openWritable();
                                ContentValues values = new ContentValues();
                                values.put("status", "1");
                                // If the status update throws, the error is only logged, and
                                // navigation to Pedometer still happens.
                                database.update("users", values, "username=?", new String[]{name});
                            } catch (Exception e) {
                                e.printStackTrace();
                                e.getMessage();
                            }
                            // 登陆成功跳转到主界面
                            startActivity(new Intent(LoginActivity.this, Pedometer.class));
                            // Finishing removes the login screen from the back stack, so pressing
                            // back in Pedometer does not return here.
                            LoginActivity.this.finish();
                        } else {
                            progressDialog.dismiss();
                            showToast("用户名或密码错误,请重新输入");
                        }
                    }
                }
                break;
            case R.id.hideusesrbtn:
            default:
                break;
        }


    }


}
