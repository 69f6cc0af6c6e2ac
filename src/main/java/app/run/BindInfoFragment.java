/*
 * Builds the bind-info screen, hooks its controls to shared listener classes picked by integer
 * mode codes, and fills the info text views from the first bind-info record in the app database.
 * The record is one comma-separated string. Fields 0 to 3 are always shown, and fields 6 and 7 are
 * shown only when they are not the literal text "null". A failure while reading or splitting the
 * record shows a toast. The views then keep whatever text they had, and all listeners are still
 * attached afterwards.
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

public class BindInfoFragment extends Fragment {
    public TextView nameView;
    public TextView phoneView;
    public View rootView;//根布局

    public BindInfoFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent leaves the root's layout params unresolved against
        // container; the fragment host attaches the returned view itself.
        rootView = inflater.inflate(R.layout.bindinfo_fragment, null);
        TextView title_text = (TextView) rootView.findViewById(R.id.title_text);
        title_text.setOnClickListener(new NavClickListener(this, 1));
        nameView = rootView.findViewById(R.id.bindinfo_fragment_name);
        phoneView = rootView.findViewById(R.id.bindinfo_fragment_phone);
        View location = rootView.findViewById(R.id.bindinfo_location);
        View startplan = rootView.findViewById(R.id.bindinfo_startplan);
        View stopplan = rootView.findViewById(R.id.bindinfo_stopplan);
        View refresh = rootView.findViewById(R.id.bindinfo_refresh);
        View upgrate = rootView.findViewById(R.id.bindinfo_upgrade);
        View notice = rootView.findViewById(R.id.bindinfo_notice);
        // Upgrade and location start hidden, but their listeners are still set below, so they act
        // only if the views are made visible again.
        upgrate.setVisibility(View.GONE);
        location.setVisibility(View.GONE);
        location.setOnClickListener(new LocationClickListener(this));
        notice.setOnClickListener(new LocationNoticeClickListener());
        stopplan.setOnClickListener(new MenuClickListener(0));
        refresh.setOnClickListener(new MenuClickListener(1));
        upgrate.setOnClickListener(new MenuClickListener(2));
        startplan.setOnClickListener(new NavClickListener(this, 0));

        final TextView ipNumber = rootView.findViewById(R.id.ip_number);
        final TextView  classNo = rootView.findViewById(R.id.classNo);
        final TextView infoFieldTwo = rootView.findViewById(2131231753);
        final TextView infoFieldThree = rootView.findViewById(2131231759);
        final TextView infoFieldSix = rootView.findViewById(2131231731);
        final TextView infoFieldSeven = rootView.findViewById(2131231768);
        try {
            // comma-separated bind info; "null" marks an unset optional field
            String[] fields = ((String) MainActivity.databaseHelper.queryBindInfo().get(0)).split(",");
            ipNumber.setText(fields[0]);
            classNo.setText(fields[1]);
            infoFieldTwo.setText(fields[2]);
            infoFieldThree.setText(fields[3]);
            // Fields 4 and 5 are not displayed. For "a,b,c,d,e,f,null,x", field six keeps its
            // layout text and field seven shows "x".
            if (!fields[6].equals("null")) {
                infoFieldSix.setText(fields[6]);
            }
            if (!fields[7].equals("null")) {
                infoFieldSeven.setText(fields[7]);
            }
        } catch (Exception e) {
            ToastUtil.show(Pedometer.instance, "您的绑定信息有误,请重新下载进行绑定");
        }
        // Set after the try block, so these listeners exist even when reading the bind info
        // failed.
        ipNumber.setOnLongClickListener(new InfoLongClickListener());
        infoFieldSix.setOnClickListener(new TextViewClickListener(infoFieldSix, 0));
        infoFieldSeven.setOnClickListener(new TextViewClickListener(infoFieldSeven, 1));
        nameView.setOnClickListener(new NavClickListener(this, 2));
        phoneView.setOnClickListener(new MenuClickListener(3));
        return rootView;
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
