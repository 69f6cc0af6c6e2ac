/*
 * Turns messages posted from background work into UI changes for the run screen, in one of two
 * modes picked by the kind given at construction. Kind 0 maps message codes to status text, and
 * counts down the positive button of the session's alert dialog. Any other kind handles three
 * commands: restart the session, refresh the GPS signal icon, or show a toast. Because the class
 * extends Handler with the no-argument super constructor, it runs its messages on the Looper of
 * the thread that built it.
 */
package app.run;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.amap.api.maps.model.Polyline;
import com.example.hongqingting.MainActivity;

import app.data.ToastUtil;

public final class RunMessageHandler extends Handler {
    public final int kind;
    public final RunTrackFragment session;

    /**
     * kind is fixed for the lifetime of the handler. 0 selects the status-text mapping, and every
     * other value selects the command branch.
     */
    public RunMessageHandler(RunTrackFragment session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (this.kind) {
            case 0: {
                RunTrackFragment session = this.session;
                // Codes 9, 10, 12, 14, 15 and 6 each get a fixed message. Any code not matched
                // here ends in the last branch, which shows it as a network error code.
                if (message.what == 0) {
                    session.speedText.setText("");
                    return;
                } else if (message.what == 9) {
                    session.speedText.setText("定位异常,请重新开始");
                    return;
                } else if (message.what == 10) {
                    session.speedText.setText("定位客户端启动失败,请检查");
                    return;
                } else if (message.what == 12) {
                    session.speedText.setText("定位权限获取失败,请重新尝试");
                    return;
                } else if (message.what == 15) {
                    session.speedText.setText("定位被模拟,请不要模拟定位");
                    return;
                } else if (message.what == 14) {
                    session.speedText.setText("定位状态异常,请到相对开阔的露天场所再次尝试");
                    return;
                } else if (message.what == 4001) {
                    // For 4001 the sender must put a String in obj, or the cast throws. The same
                    // code in the other mode shows that text as a toast instead.
                    session.speedText.setText((String) message.obj);
                    return;
                } else if (message.what == 5001) {
                    // 5001 updates the dialog's positive button with the seconds remaining in arg1
                    // and changes its text to the confirm label once arg1 falls below 1, when the
                    // button is enabled.
                    Button getButton = session.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // A sender counting 3, 2, 1, 0 shows the countdown label with the button
                    // disabled three times. At 0 the button text is replaced and the button
                    // enabled, so the dialog can only be confirmed once the count is over.
                    if (message.arg1 < 1) {
                        getButton.setText("确定去运动");
                        getButton.setEnabled(true);
                        return;
                    }
                    getButton.setText("倒计时" + message.arg1 + "秒");
                    getButton.setEnabled(false);
                    return;
                } else if (message.what == 6) {
                    session.speedText.setText("定位服务返回定位失败");
                    return;
                } else {
                    session.speedText.setText("网络状态异常,错误码:" + message.what);
                    return;
                }
            }
            // Every kind other than 0 lands here. Only 3001, 3002 and 4001 do anything, and other
            // codes fall through to break.
            default: {
                int what;
                try {
                    // If reading the message fails, the handler logs the error and drops the
                    // message before any session state is touched.
                    message.getData();
                    what = message.what;
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                    return;
                }
                RunTrackFragment session = this.session;
                if (what == 3001) {
                    try {
                        // Restart order: clear state, upload the record, delete track files,
                        // remove the route from the map, then listen again. savedPointCount goes back
                        // to 0 so the next track append begins from the start.
                        RunTrackFragment.clearSession(session);
                        // uploadRecord runs after clearSession and before the track files are
                        // deleted, so whatever it sends is read while the files still exist.
                        session.uploadRecord();
                        session.deleteTrackFiles();
                        Polyline lineOptions = session.routeLine;
                        if (lineOptions != null) {
                            lineOptions.remove();
                        }
                        // aMap.clear removes the check-point markers as well as the route line, so
                        // the next start must draw them again.
                        session.aMap.clear();
                        session.savedPointCount = 0;
                        // Each step has its own catch only as a group, so a failure stops the
                        // remaining steps, including the restart of location listening.
                        session.startLocationListening();
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                } else if (what == 3002) {
                    try {
                        int gpsLevel = session.gpsLevel;
                        // gpsLevel picks one of five icons. Level 1 and any value outside 0 to 5
                        // use the same icon as level 0.
                        if (gpsLevel == 0) {
                            session.photoView.setImageResource(2131165646);
                        } else if (gpsLevel == 2) {
                            session.photoView.setImageResource(2131165649);
                        } else if (gpsLevel == 3) {
                            session.photoView.setImageResource(2131165648);
                        } else if (gpsLevel == 4) {
                            session.photoView.setImageResource(2131165647);
                        } else if (gpsLevel == 5) {
                            session.photoView.setImageResource(2131165645);
                        } else {
                            session.photoView.setImageResource(2131165646);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                } else if (what == 4001) {
                    try {
                        // The toast uses MainActivity.instance as its context, so it needs that
                        // instance to be set when the message arrives.
                        ToastUtil.show(MainActivity.instance, (String) message.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                }
                break;
            }
        }
    }
}
