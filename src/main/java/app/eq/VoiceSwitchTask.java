/*
 * Switches the cloud voice model in two steps. Action 0 on the main thread claims the shared busy
 * flag and queues action 1 on the worker. Action 1 calls setModelSlot, refreshes the static
 * voiceInfo snapshot and posts the default step back to the main handler. On failure it posts
 * LiveFloatTask code 24 instead, and both ends clear busy.
 */
package app.eq;

import cn.lanvinor.android.ui.LiveFloatService;

import org.json.JSONObject;

public final class VoiceSwitchTask implements Runnable {

    public final int action;
    public final LiveFloatService service;
    /**
     * The model the user picked; its slot goes to setModelSlot and its name into the hints.
     */
    public final ModelInfo model;

    public VoiceSwitchTask(LiveFloatService service, ModelInfo model, int action) {
        this.action = action;
        this.service = service;
        this.model = model;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // If another job holds busy, the press is dropped silently.
                if (service.busy.compareAndSet(false, true)) {
                    service.showHint("正在切换音色：" + model.name + "…");
                    service.worker.execute(new VoiceSwitchTask(service, model, 1));
                    return;
                }
                return;
            case 1:
                try {
                    service.accountManager.setModelSlot(model.slotIndex);
                    JSONObject info = service.accountManager.getVoiceChangerInfo();
                    // A null model reply keeps the old voiceInfo, and the switch still reports
                    // success.
                    if (info != null) {
                        LiveFloatService.voiceInfo = info;
                    }
                    service.mainHandler.post(new VoiceSwitchTask(service, model, 2));
                    return;
                } catch (Exception e) {
                    service.mainHandler.post(new LiveFloatTask(service, 24));
                    return;
                }
            // Any action other than 0 and 1 is the success step.
            default:
                service.busy.set(false);
                service.lastStateKey = "";
                service.showHint("已切换为「" + this.model.name + "」");
                service.notifyRefresh();
                service.refreshUi(true);
                return;
        }
    }
}
