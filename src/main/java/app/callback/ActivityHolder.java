/*
 * Keeps a final MainActivity reference for later use and has no behaviour of its own.
 */
package app.callback;

import cn.lanvinor.android.MainActivity;

/**
 * Holds a reference to the main activity.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
