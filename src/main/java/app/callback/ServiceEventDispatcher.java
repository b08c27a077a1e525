/*
 * Receives Shizuku permission results and forwards them to the main thread. Only request code 7301
 * posts a PermissionAndFetchTask (mode 1) carrying the result, and every other code is ignored.
 */
package app.callback;

import rikka.shizuku.Shizuku;

import cn.lanvinor.android.MainActivity;

/**
 * Posts service status events with action 7301 to the main thread.
 */
public final class ServiceEventDispatcher implements Shizuku.OnRequestPermissionResultListener {
    public final MainActivity activity;

    public ServiceEventDispatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestPermissionResult(final int action, final int code) {
        switch (action) { case 7301:
            activity.mainHandler.post(
                    new PermissionAndFetchTask(activity, code, 1));
            break;
        default:
            break;
    }}
}
