/*
 * Applies results of account calls to the UI, with five kinds. Kind 0 logs in and chains to
 * ModelSwitchTask. Kinds 1 and 2 replace or merge the model config and show a banner. Kind 3 runs
 * an action at most once. The rest deliver a card activation result to its panel. Fields hold
 * different things per kind, and which constructor filled them matters.
 */
package app.callback;

import app.eq.AccountCardPanel;
import app.eq.ConfigParser;
import app.eq.ModelInfo;
import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.ui.LiveFloatService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UiTask implements Runnable {

    public final Object target;
    public final Object payload;
    public final Object extra;
    public final int kind;

    public UiTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Stores the JSONObject in extra and the String in payload, the reverse of the argument order.
     * Java picks this overload when the second argument is statically a JSONObject or null and the
     * third is a String, as in UiTask(panel, null, text, 4). A ModelInfo third argument selects
     * the other constructor instead.
     */
    public UiTask(Object target, JSONObject result, String text, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = result;
        this.payload = text;
    }

    @Override
    public final void run() {
        Object value = this.payload;
        Object object = this.extra;
        Object instance = this.target;
        switch (this.kind) {
            case 0: {
                String email = (String) value;
                String password = (String) object;
                MainActivity mainActivity = (MainActivity) instance;
                try {
                    // Success posts ModelSwitchTask kind 1 with the login and order results to the
                    // main thread; failure posts ErrorReporter kind 5.
                    JSONObject loginResult = mainActivity.accountSession.login(email, password);
                    JSONObject orderInfo = mainActivity.accountSession.getCurrentOrder();
                    ModelSwitchTask switchTask = new ModelSwitchTask(mainActivity, loginResult, orderInfo, 1);
                    mainActivity.runOnMain(switchTask);
                } catch (Exception e1) {
                    ErrorReporter reporter = new ErrorReporter(mainActivity, e1, 5);
                    mainActivity.runOnMain(reporter);
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) instance;
                JSONObject requestBody = (JSONObject) value;
                // A null reply keeps the previous config, so the refresh steps below still run.
                if (requestBody == null) {
                    requestBody = mainActivity.modelConfig;
                }
                mainActivity.modelConfig = requestBody;
                LiveFloatService.setInfo(mainActivity.loginInfo, requestBody);
                mainActivity.models = ConfigParser.parseModelSlots(mainActivity.modelConfig);
                mainActivity.setBusy(false);
                mainActivity.refreshModelSummary();
                mainActivity.refreshBillingUi();
                // The banner naming the model appears only if the config's current slot id equals
                // the requested model's id. Otherwise, including when no slot is found, a banner
                // asks the user to refresh. Example: requested id 3 with current slot 5 shows the
                // request-submitted banner.
                ModelInfo target = ConfigParser.findModelSlot(mainActivity.modelConfig);
                if (target != null) {
                    ModelInfo model = (ModelInfo) object;
                    if (target.slotIndex == model.slotIndex) {
                        mainActivity.showBanner("已切换为「" + model.name + "」");
                        break;
                    }
                }
                mainActivity.showBanner("模型切换请求已提交，如未生效请点击刷新");
                break;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) instance;
                JSONObject patch = (JSONObject) object;
                // A null patch skips merging, but the float service info, pitch state and banner
                // are still updated.
                if (patch != null) {
                    mainActivity.modelConfig = ConfigParser.mergeConfig(mainActivity.modelConfig, patch);
                }
                LiveFloatService.setInfo(mainActivity.loginInfo, mainActivity.modelConfig);
                mainActivity.syncPitchState();
                mainActivity.showBanner((String) value);
                break;
            }
            case 3: {
                AtomicBoolean released = (AtomicBoolean) instance;
                // Nothing happens if the first flag is already true. The second flag's
                // compareAndSet lets only one task sharing it proceed, and a null action just
                // claims the flag.
                if (!released.get()) {
                    AtomicBoolean claimed = (AtomicBoolean) value;
                    if (claimed.compareAndSet(false, true)) {
                        Runnable action = (Runnable) object;
                        if (action != null) {
                            action.run();
                        }
                    }
                }
                return;
            }
            default: {
                AccountCardPanel panel = (AccountCardPanel) instance;
                // A result is dropped unless the panel is still activating and its activity is
                // neither finishing nor destroyed. Clearing activating first means a second reply
                // is ignored.
                if (panel.activating) {
                    if (!panel.activity.isFinishing()) {
                        if (!panel.activity.isDestroyed()) {
                            panel.setActivating(false);
                            JSONObject result = (JSONObject) object;
                            // With a result, onSuccess gets the balance JSON first; onError then
                            // receives the text whether or not a result was present.
                            if (result != null) {
                                panel.onSuccess.accept(result);
                            }
                            panel.onError.accept((String) value);
                        }
                    }
                }
            }
        }
    }
}
