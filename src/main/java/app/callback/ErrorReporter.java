/*
 * Shows a background failure on the main activity. The mode says which operation failed and so
 * which UI state to restore before the exception's message appears in a banner. Modes 0 and 3
 * clear the busy state and redraw billing. Mode 1 does the same and also restores the release
 * button's text. Mode 2 clears the busy state and returns to the login screen. Mode 4 only
 * prefixes the message as a parameter-update failure. Other modes restore the login button.
 */
package app.callback;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;

public final class ErrorReporter implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Exception error;

    public ErrorReporter(MainActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        Exception exc = this.error;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                mainActivity.setBusy(false);
                mainActivity.refreshBillingUi();
                mainActivity.showBanner(MainActivity.friendlyError(exc));
                return;
            case 1:
                mainActivity.releaseButton.setText("释放云端服务");
                mainActivity.setBusy(false);
                mainActivity.refreshBillingUi();
                mainActivity.showBanner(MainActivity.friendlyError(exc));
                return;
            case 2:
                mainActivity.setBusy(false);
                mainActivity.showLogin();
                mainActivity.showBanner(MainActivity.friendlyError(exc));
                return;
            case 3:
                mainActivity.setBusy(false);
                mainActivity.refreshBillingUi();
                mainActivity.showBanner(MainActivity.friendlyError(exc));
                return;
            case 4:
                // Mode 4 leaves the busy state and the other views as they are.
                mainActivity.showBanner("参数更新失败：".concat(MainActivity.friendlyError(exc)));
                return;
            default:
                // Restores the login button's label from resources, then lets updateLoginButton
                // recompute its state.
                mainActivity.loginButton.setText(R.string.mi_login);
                mainActivity.setBusy(false);
                mainActivity.updateLoginButton();
                mainActivity.showBanner(MainActivity.friendlyError(exc));
                return;
        }
    }
}
