/*
 * Posts MainActions mode 5 to the activity's main-thread handler, so it is safe to call from any
 * thread.
 */
package app.callback;

import rikka.shizuku.Shizuku;

import cn.lanvinor.android.MainActivity;

/**
 * Posts action 5 of {@link MainActions} to the main thread.
 */
public final class StatusRefresher implements Shizuku.OnBinderReceivedListener {
    public final MainActivity activity;

    public StatusRefresher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBinderReceived() {
        activity.mainHandler.post(new MainActions(activity, 5));
    }
}
