/*
 * Self-rescheduling polling task: each run refreshes its target's UI and posts itself again on
 * that target's main handler, and the loop ends when the target is gone. Mode 0 polls a
 * MainActivity every second while it is resumed and not destroyed. Other modes poll a
 * LiveFloatService while its root layout exists.
 */
package app.callback;

import android.content.ContextWrapper;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.ui.LiveFloatService;

public final class PeriodicUpdater implements Runnable {
    public final int mode;
    public final ContextWrapper context;

    public PeriodicUpdater(ContextWrapper context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.context;
                if (mainActivity.resumed && !mainActivity.isDestroyed()) {
                    mainActivity.refreshFromService();
                    mainActivity.mainHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
            default:
                LiveFloatService liveFloatService = (LiveFloatService) this.context;
                if (liveFloatService.rootLayout != null) {
                    liveFloatService.refreshUi(false);
                    // Polls faster while the panel is open (600 ms) and slower when it is closed
                    // (900 ms).
                    liveFloatService.mainHandler.postDelayed(this, liveFloatService.panelOpen ? 600L : 900L);
                    return;
                }
                return;
        }
    }
}
