/*
 * Receives broadcasts; for the MY_ACTION action that MainActivity sends at startup, it only reads
 * the action again and has no other effect.
 */
package com.example.hongqingting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.example.hongqingting.MY_ACTION".equals(intent.getAction())) {
            // 在接收到广播时执行的操作
            intent.getAction();
        }
    }
}
