/*
 * Handles clicks on the registration screen. Mode 0 opens a 男/女 picker whose choice goes to a
 * MultiActionClickListener. Any other mode reads the form, checks the fields in a fixed order and
 * stops at the first failure with a toast. After that it checks for an active network and calls
 * the database register method behind a progress dialog. On success the activity finishes; on
 * failure it shows 注册失败 and stays open.
 */
package app.run;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.R;
import com.example.hongqingting.RegisterActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegisterClickListener implements View.OnClickListener {
    public final RegisterActivity activity;
    public final int mode;

    public RegisterClickListener(RegisterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        RegisterActivity register = this.activity;
        String name, confirmpwd, schoolNo, classNo, groupNo, genderNum, bmi;
        switch (mode) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.registerActivity);
                builder.setItems(new String[]{"男", "女"}, new MultiActionClickListener(1, register));
                builder.show();
                break;
            default:
                // Local names differ from the inputs they read. For example, bmi comes from
                // passwordInput and genderNum from idInput; the checks below follow the locals.
                name = register.nameInput.getText().toString();
                confirmpwd = register.confirmPasswordInput.getText().toString();
                schoolNo = register.studentNoInput.getText().toString();
                classNo = register.classInput.getText().toString();
                groupNo = register.schoolInput.getText().toString();
                bmi = register.passwordInput.getText().toString();
                genderNum = register.idInput.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    //用户名是手机号
                    register.showToastResource(R.string.name);
                } else if (!TextUtils.isEmpty(name)) {
                    // Needs exactly 11 digits starting with 1, with the second digit taken from
                    // the listed set: 13812345678 passes, and 12812345678 fails on its second
                    // digit.
                    Matcher m = Pattern.compile("^1[3|4|5|7|8][0-9]{9}?$").matcher(name);
                    if (!m.matches()) {
                        register.showToastResource(R.string.name_err);
                    } else if (TextUtils.isEmpty(confirmpwd)) {
                        register.showToastResource(R.string.pass);
                    } else if (!TextUtils.isEmpty(confirmpwd) && !(Pattern.compile("^[a-zA-Z0-9]{6,18}$").matcher(confirmpwd)).matches()) {
                        register.showToastResource(R.string.pass_er);
                    } else if (!schoolNo.equals(confirmpwd) ){
                        register.showToastResource(R.string.pass_not_same);
                    } else if (TextUtils.isEmpty(classNo)) {
                        register.showToastResource(R.string.schoolNo);
                    } else if (TextUtils.isEmpty(groupNo)) {
                        register.showToastResource(R.string.password);
                    } else if (TextUtils.isEmpty(bmi)) {
                        register.showToastResource(R.string.id);
                    } else if (!TextUtils.isEmpty(bmi) && !(Pattern.compile("^[1-2]{1}.[0-9]{2}?$").matcher(bmi)).matches()) {
                        register.showToastResource(R.string.bmi_er);
                    } else if (TextUtils.isEmpty(genderNum)) {
                        register.showToastResource(R.string.genderHint);
                    } else if (!TextUtils.isEmpty(genderNum) && !(Pattern.compile("^[0-9]{2,3}.[0-9]{0,1}?$").matcher(genderNum)).matches()) {
                        register.showToastResource(R.string.genderHint_er);
                    } else {
                        //网络检测
                        ConnectivityManager connectivityManager = (ConnectivityManager) activity.registerActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo == null || !networkInfo.isAvailable()) {
                            register.showToastResource(R.string.no_network);
                        } else {
                            //进度条
                            ProgressDialog dialog = new ProgressDialog(activity);
                            dialog.setMessage("正在注册...");
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            // Passes seven values with "0" last; schoolNo serves only the equality
                            // check above and is not passed.
                            boolean registerFlag = MainActivity.databaseHelper.register(name, confirmpwd, classNo, groupNo, bmi, genderNum, "0");
                            if (registerFlag) {
                                dialog.dismiss();
                                register.finish();
                            } else {
                                register.showToast("注册失败");
                                dialog.dismiss();
                            }
                        }
                    }
                }
        }
    }
}
