/*
 * Wraps one RunListActivity reference in a final public field for code that needs to reach it.
 */
package app.run;

import com.example.hongqingting.RunListActivity;

/**
 * 外部类实例持有者
 */
public final class ActivityHolder {
    public final RunListActivity activity;

    public ActivityHolder(RunListActivity activity) {
        this.activity = activity;
    }
}
