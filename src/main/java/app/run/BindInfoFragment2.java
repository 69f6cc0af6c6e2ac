/*
 * Shows the bound account read from the database and wires the buttons of the bind screen.
 * onCreateView inflates the layout, bindViews looks up the controls, hides most of them and
 * attaches their listeners, and showBoundInfo fills the name, school and date views from the first
 * stored bind record. bindViews sets the two button fields that onCreateView then uses to attach
 * the bind and unbind listeners, so bindViews must run before those two calls.
 */
package app.run;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;

import app.data.ToastUtil;

import java.util.ArrayList;

public class BindInfoFragment2 extends Fragment{
    public View rootView;
    public TextView bindButton;
    public TextView unbindButton;

    public BindInfoFragment2() {
    }

    /**
     * Splits the first bind record on commas. Fields 0 to 2 go to the name, school and bind-date
     * views and field 3 goes to the unbind-date view, so a record "A,B,C,D" shows A, B, C and D.
     * An empty list, a null record or fewer than four fields throws inside the try. That only
     * shows the toast asking the user to download and bind again, and any views already filled
     * keep their text.
     */
    public final void showBoundInfo() {
        TextView unbindBtn = (TextView) this.rootView.findViewById(R.id.tv_un_binddate);
        TextView usernameText = (TextView) this.rootView.findViewById(R.id.tv_binder_name);
        TextView schoolText = (TextView) this.rootView.findViewById(R.id.tv_school);
        TextView dateText = (TextView) this.rootView.findViewById(R.id.tv_binddate);
        TextView bindBtn = (TextView) this.rootView.findViewById(R.id.tv_bind);
        TextView updateBtn = (TextView) this.rootView.findViewById(R.id.tv_info_update);
        // The bind and update buttons are hidden before the query, so they stay hidden even when
        // the record can't be read.
        bindBtn.setVisibility(View.GONE);
        updateBtn.setVisibility(View.GONE);
        try {
            ArrayList bindList = MainActivity.databaseHelper.queryBindInfo();
            String nameStr = ((String) bindList.get(0)).split(",")[0];
            usernameText.setText(nameStr);
            String schoolStr = ((String) bindList.get(0)).split(",")[1];
            schoolText.setText(schoolStr);
            String dateStr = ((String) bindList.get(0)).split(",")[2];
            dateText.setText(dateStr);
            String unbindDate = ((String) bindList.get(0)).split(",")[3];
            unbindBtn.setText(unbindDate);
            this.rootView.findViewById(R.id.ll_bind_info).setVisibility(View.GONE);
        } catch (Exception e) {
            ToastUtil.show(Pedometer.instance, "您的绑定信息有误,请重新下载进行绑定");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.activity_bind, null);
        try {
            // Any exception from the lookups or the listener setup is only printed, and the
            // inflated view is still returned.
            bindViews();
            showBoundInfo();
            this.bindButton.setOnClickListener(new RunOptionClickListener(this, 0));
            this.unbindButton.setOnClickListener(new MenuClickListener(7));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return this.rootView;
    }

    public final void bindViews() {
        this.bindButton = (TextView) this.rootView.findViewById(R.id.tv_btn_bind);
        this.unbindButton = (TextView) this.rootView.findViewById(R.id.tv_btn_unbind);
        View locateBtn = this.rootView.findViewById(R.id.tv_locate_order);
        View runListBtn = this.rootView.findViewById(R.id.tv_run_list);
        View stopRunBtn = this.rootView.findViewById(R.id.tv_stop_run);
        View exportBtn = this.rootView.findViewById(R.id.tv_export);
        View startRunBtn = this.rootView.findViewById(R.id.tv_start_run);
        // Only the run-list button stays visible here, and the hidden controls still get their
        // listeners.
        this.unbindButton.setVisibility(View.GONE);
        stopRunBtn.setVisibility(View.GONE);
        exportBtn.setVisibility(View.GONE);
        startRunBtn.setVisibility(View.GONE);
        locateBtn.setVisibility(View.GONE);
        locateBtn.setOnClickListener(new LocateClickListener(this));
        startRunBtn.setOnClickListener(new MenuClickListener(8));
        stopRunBtn.setOnClickListener(new MenuClickListener(9));
        exportBtn.setOnClickListener(new MenuClickListener(10));
        runListBtn.setOnClickListener(new RunOptionClickListener(this, 1));
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }
}
