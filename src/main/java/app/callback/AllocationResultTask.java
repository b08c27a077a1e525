/*
 * Applies results fetched in the background to the main activity when run. Mode 0 takes login info
 * after a cloud allocation: it stores the info, shares it with the float service, reports the
 * outcome in a banner and starts loading models. Any other mode takes model configuration: it
 * rebuilds the model slot list and refreshes the summary, billing and preview views that depend on
 * it.
 */
package app.callback;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.ui.LiveFloatService;

import app.eq.ConfigParser;
import app.voice.VoiceEndpoint;

import org.json.JSONObject;

public final class AllocationResultTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final JSONObject result;

    public AllocationResultTask(MainActivity activity, JSONObject result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        JSONObject info = this.result;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                // A null response becomes an empty JSON object, so later reads of loginInfo see no
                // data instead of null.
                if (info == null) {
                    info = new JSONObject();
                }
                mainActivity.loginInfo = info;
                LiveFloatService.setInfo(info, mainActivity.modelConfig);
                mainActivity.setBusy(false);
                mainActivity.refreshBillingUi();
                // A running service that is not the special endpoint means the platform returned a
                // different cloud type, so the banner names that type instead of reporting
                // success.
                if (ConfigParser.isServiceRunning(mainActivity.loginInfo) && !VoiceEndpoint.isSpecialEndpoint(mainActivity.loginInfo)) {
                    mainActivity.showBanner("平台返回了「" + ConfigParser.cloudLabel(mainActivity.loginInfo) + "」。若已绑定盒子，请在管理平台检查云端类型。");
                } else {
                    mainActivity.showBanner("云端已分配，正在加载模型库");
                }
                mainActivity.fetchModels(true);
                return;
            default:
                // Models are now loaded, so the loading flag and any earlier error text are
                // cleared before the summary is redrawn.
                mainActivity.modelConfig = info;
                LiveFloatService.setInfo(mainActivity.loginInfo, info);
                mainActivity.models = ConfigParser.parseModelSlots(mainActivity.modelConfig);
                mainActivity.modelsLoading = false;
                mainActivity.modelsError = "";
                mainActivity.refreshModelSummary();
                mainActivity.refreshBillingUi();
                mainActivity.previewController.refresh();
                return;
        }
    }
}
