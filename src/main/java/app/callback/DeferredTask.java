/*
 * Dispatches on three kinds, each reading target, payload, extra and callback as that kind
 * requires. Kind 0 saves one account setting and posts the refreshed config to a UiTask. Kind 1
 * binds a Shizuku user service with a ServiceConnection unless an AtomicBoolean is already set,
 * and any failure completes a CompletableFuture exceptionally. Any other kind handles a press on
 * the floating window by opening the main activity.
 */
package app.callback;

import android.content.ServiceConnection;
import android.view.HapticFeedbackConstants;
import android.view.View;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.ui.LiveFloatService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

public final class DeferredTask implements Runnable {

    public final Object target;
    public final Object payload;
    public final Object extra;
    public final Object callback;
    public final int kind;

    public DeferredTask(Object target, Object payload, Object extra, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String field = (String) this.payload;
                String value = (String) this.extra;
                String message = (String) this.callback;
                MainActivity mainActivity = (MainActivity) this.target;
                try {
                    JSONObject updated = mainActivity.accountSession.updateSetting(field, value);
                    // When the update reply lacks modelSlots, the full voice changer info is
                    // fetched, so UiTask kind 2 merges a complete config. Failures go to
                    // ErrorReporter kind 4.
                    if (updated == null || !updated.has("modelSlots")) {
                        updated = mainActivity.accountSession.getVoiceChangerInfo();
                    }
                    UiTask task = new UiTask(mainActivity, updated, message, 2);
                    mainActivity.runOnMain(task);
                } catch (Exception e1) {
                    ErrorReporter reporter = new ErrorReporter(mainActivity, e1, 4);
                    mainActivity.runOnMain(reporter);
                }
                return;
            }
            case 1: {
                AtomicBoolean atomic = (AtomicBoolean) this.target;
                boolean claimed = atomic.get();
                // When the flag is already true, nothing is registered and the future is left
                // untouched.
                if (!claimed) {
                    Shizuku.UserServiceArgs args = (Shizuku.UserServiceArgs) this.payload;
                    ServiceConnection connection = (ServiceConnection) this.extra;
                    try {
                        Shizuku.bindUserService(args, connection);
                    } catch (Throwable e) {
                        ((CompletableFuture) this.callback).completeExceptionally(e);
                    }
                }
                return;
            }
            default: {
                LiveFloatService service = (LiveFloatService) this.target;
                boolean[] moved = (boolean[]) this.payload;
                View floatView = (View) this.callback;
                // Runs only while the first flag is unset: it sets the second flag, tries haptic
                // feedback while ignoring any error, and opens the main activity. The one-element
                // arrays let the caller share these flags with this task.
                if (!moved[0]) {
                    boolean[] longPressed = (boolean[]) this.extra;
                    longPressed[0] = true;
                    try {
                        floatView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    } catch (Throwable e) {
                    }
                    service.openMainActivity();
                }
            }
        }
    }
}
