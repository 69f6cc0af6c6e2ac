package app.run;

import android.content.Intent;
import android.view.View;

import com.example.hongqingting.AboutActivity;
import com.example.hongqingting.RunListActivity;
import com.example.hongqingting.SchoolActivity;

/**
 * Profile rows that open a screen: 0 the run records to upload (bindinfo_startplan), 1 About
 * (the page title), 2 the school binding page (the name row).
 */
public final class NavClickListener implements View.OnClickListener {
    public final BindInfoFragment fragment;
    public final int mode;

    public NavClickListener(BindInfoFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        Class<?> screen;
        // Any mode other than 0 and 1 opens the school page.
        switch (mode) {
            case 0:
                screen = RunListActivity.class;
                break;
            case 1:
                screen = AboutActivity.class;
                break;
            default:
                screen = SchoolActivity.class;
                break;
        }
        // requireActivity throws if the fragment is no longer attached to an activity.
        fragment.startActivity(new Intent(fragment.requireActivity(), screen));
    }
}
