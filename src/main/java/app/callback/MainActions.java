/*
 * Runs numbered main-activity actions as Runnables. The network actions (1, 8, 9, 10) and the root
 * checks (11, 12) do blocking work, then post a follow-up through runOnMain. That follow-up is
 * either another MainActions or a ModelSwitchTask, AllocationResultTask, VoiceTask or
 * ErrorReporter, whose mode picks how the result or error is handled. The other actions touch the
 * UI: they reset session state, hide the banner or refresh the status.
 */
package app.callback;

import android.view.View;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.ui.LiveFloatService;

import app.eq.SearchCriteria;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MainActions implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActions(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                mainActivity.updateFloatSwitch();
                return;
            case 1:
                try {
                    // Stops the cloud order. On success, action 2 clears local state; on failure,
                    // ErrorReporter mode 1 restores the release button.
                    mainActivity.accountSession.callApi("/audio/orders/stop/", "POST", "{}", "application/json");
                    mainActivity.runOnMain(new MainActions(mainActivity, 2));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnMain(new ErrorReporter(mainActivity, e, 1));
                    return;
                }
            case 2:
                // Clears the cloud session data and passes the empty objects to the float service
                // so it drops the old info. Unlike action 13, the login screen is not shown and
                // the float window setting is left alone.
                mainActivity.loginInfo = new JSONObject();
                mainActivity.modelConfig = new JSONObject();
                LiveFloatService.setInfo(mainActivity.loginInfo, mainActivity.modelConfig);
                mainActivity.models = new ArrayList();
                mainActivity.netQualityStats = null;
                mainActivity.modelsError = "";
                SearchCriteria searchCriteria = mainActivity.modelFilter;
                searchCriteria.text = "";
                searchCriteria.voice = null;
                searchCriteria.model = null;
                searchCriteria.tags.clear();
                searchCriteria.sort = "default";
                // The model list was just emptied, so the cover bitmaps cached for it are dropped
                // as well.
                mainActivity.coverCache.evictAll();
                mainActivity.releaseButton.setText("释放云端服务");
                mainActivity.setBusy(false);
                mainActivity.refreshModelSummary();
                mainActivity.refreshBillingUi();
                mainActivity.showBanner("云端服务已释放");
                return;
            case 3:
                mainActivity.refreshFromService();
                return;
            case 4:
                // The banner view may be null, hence the check.
                View view = mainActivity.bannerToast;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    return;
                }
                return;
            case 5:
                if (!mainActivity.isDestroyed()) {
                    mainActivity.refreshFromService();
                    return;
                }
                return;
            case 6:
                mainActivity.refreshFromService();
                return;
            case 7:
                if (!mainActivity.isDestroyed()) {
                    mainActivity.refreshFromService();
                    return;
                }
                return;
            case 8:
                try {
                    // Both fetches must succeed before ModelSwitchTask mode 0 receives them; any
                    // failure goes to ErrorReporter mode 2, which returns to the login screen.
                    JSONObject userInfo = mainActivity.accountSession.loadCurrentUser();
                    JSONObject loginInfo = mainActivity.accountSession.getCurrentOrder();
                    mainActivity.runOnMain(new ModelSwitchTask(mainActivity, userInfo, loginInfo, 0));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnMain(new ErrorReporter(mainActivity, e, 2));
                    return;
                }
            case 9:
                try {
                    // Requests a port in the special_mobile cloud mode, then re-reads login info
                    // so AllocationResultTask mode 0 sees the new allocation; errors go to
                    // ErrorReporter mode 0.
                    mainActivity.accountSession.callApi("/audio/pcb/allocate-port/", "POST", "{\"cloud_mode\":\"special_mobile\"}", "application/json");
                    JSONObject info = mainActivity.accountSession.getCurrentOrder();
                    mainActivity.runOnMain(new AllocationResultTask(mainActivity, info, 0));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnMain(new ErrorReporter(mainActivity, e, 0));
                    return;
                }
            case 10:
                try {
                    // A failed logout is ignored so the local sign-out in action 13 runs anyway.
                    mainActivity.accountSession.logout();
                } catch (Exception unused) {
                }
                mainActivity.runOnMain(new MainActions(mainActivity, 13));
                return;
            case 11:
                AudioInjector.checkRootAccess();
                // Runs the root check off the main thread, then refreshes the status through
                // action 6.
                mainActivity.runOnMain(new MainActions(mainActivity, 6));
                return;
            case 12:
                boolean granted = AudioInjector.checkRootAccess();
                // The check's result is passed on so VoiceTask mode 0 can show the matching
                // banner.
                mainActivity.runOnMain(new VoiceTask(mainActivity, granted, 0));
                return;
            default:
                // Reached as action 13 after logout. It repeats the session reset of action 2,
                // except for the search filter, and also turns the float window off, clears the
                // password field and its show-password checkbox, and returns to the login screen.
                LiveFloatService.setEnabled(mainActivity, false);
                mainActivity.loginInfo = new JSONObject();
                mainActivity.modelConfig = new JSONObject();
                LiveFloatService.setInfo(mainActivity.loginInfo, mainActivity.modelConfig);
                mainActivity.models = new ArrayList();
                mainActivity.netQualityStats = null;
                mainActivity.modelsError = "";
                mainActivity.coverCache.evictAll();
                mainActivity.inputPassword.setText("");
                mainActivity.setPasswordVisible(false);
                mainActivity.setBusy(false);
                mainActivity.showLogin();
                return;
        }
    }
}
