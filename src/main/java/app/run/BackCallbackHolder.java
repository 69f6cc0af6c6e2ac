/*
 * Holds an enabled flag with a priority and an owner, and reports each setEnabled change to an
 * optional Consumer callback. Fragment-owned holders start enabled with a caller-chosen priority,
 * and FragmentManager-owned holders start disabled with priority 2.
 */
package app.run;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BackCallbackHolder {
    public androidx.core.util.Consumer callback;
    public int priority;
    public Object owner;
    public final CopyOnWriteArrayList callbacks = new CopyOnWriteArrayList();
    public boolean enabled;

    public BackCallbackHolder(WebViewFragment webViewFragment, int priority) {
        this(true);
        this.priority = priority;
        this.owner = webViewFragment;
    }

    public BackCallbackHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public BackCallbackHolder(androidx.fragment.app.FragmentManager host) {
        this(false);
        this.priority = 2;
        this.owner = host;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The flag is stored before the callback fires, so a listener that reads enabled sees the
        // new value.
        androidx.core.util.Consumer changeCallback = this.callback;
        if (changeCallback != null) {
            changeCallback.accept(enabled);
        }
    }
}
