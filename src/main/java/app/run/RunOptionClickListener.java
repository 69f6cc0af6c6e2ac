/*
 * Handles two kinds of clicks from BindInfoFragment2, chosen by the action passed to the
 * constructor. Action 0 asks for confirmation before all exercise data is cleared and reminds the
 * user to upload run records first. Any other value opens RunListActivity.
 */
package app.run;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RunListActivity;

import app.data.DismissClickListener;

public final class RunOptionClickListener implements View.OnClickListener {
    public final int action;
    public final BindInfoFragment2 fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Confirm goes to a MultiActionClickListener that is given this listener, and
                // cancel goes to a DismissClickListener.
                new AlertDialog.Builder(Pedometer.instance).setTitle("警告").setIcon(2131623936)
                .setMessage("全部锻炼数据将会清空,请确保跑步记录已上传!")
                .setPositiveButton("确定", new MultiActionClickListener(2, this))
                .setNegativeButton("取消", new DismissClickListener(8)).create().show();
                return;
            default:
                fragment.startActivity(new Intent(Pedometer.instance, RunListActivity.class));
                return;
        }
    }

    public RunOptionClickListener(BindInfoFragment2 fragment, int i) {
        this.action = i;
        this.fragment = fragment;
    }
}
