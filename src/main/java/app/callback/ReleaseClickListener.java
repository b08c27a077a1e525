/*
 * Dialog button handler whose behavior depends on the action code given at construction. Code 0
 * starts a release by locking the UI and queuing background work. Any other code turns on live
 * monitoring.
 */
package app.callback;

import android.content.DialogInterface;

import cn.lanvinor.android.MainActivity;

public final class ReleaseClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final int action;

    public ReleaseClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                // Busy state and button text are set before queuing, so the user sees progress
                // while MainActions kind 1 waits on the single-thread executor.
                mainActivity.setBusy(true);
                mainActivity.releaseButton.setText("释放中…");
                MainActions mainActions = new MainActions(mainActivity, 1);
                mainActivity.singleExecutor.execute(mainActions);
                return;
            default:
                mainActivity.setLiveMonitor(true);
        }
    }
}
