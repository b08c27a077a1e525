/*
 * Forwards service status callbacks to the main thread. Only action 7301 posts a StatusCodeTask
 * carrying the code, and every other action is ignored.
 */
package app.callback;

import cn.lanvinor.android.MainActivity;

/**
 * Posts service status events with action 7301 to the main thread.
 */
public final class ServiceEventDispatcher {
    public final MainActivity activity;

    public ServiceEventDispatcher(MainActivity activity) {
        this.activity = activity;
    }

    public void onServiceStatus(final int action, final int code) {
        switch (action) { case 7301:
            activity.mainHandler.post(
                    new StatusCodeTask(activity, code, 1));
            break;
        default:
            break;
    }}
}
