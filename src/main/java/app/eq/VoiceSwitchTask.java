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

    public VoiceSwitchTask(LiveFloatService liveFloatService, ModelInfo modelInfo, int i) {
        this.action = i;
        this.service = liveFloatService;
        this.model = modelInfo;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                LiveFloatService liveFloatService = this.service;
                ModelInfo modelInfo = this.model;
                // If another job holds busy, the press is dropped silently.
                if (liveFloatService.busy.compareAndSet(false, true)) {
                    liveFloatService.showHint("正在切换音色：" + modelInfo.name + "…");
                    liveFloatService.worker.execute(new VoiceSwitchTask(liveFloatService, modelInfo, 1));
                    return;
                }
                return;
            case 1:
                LiveFloatService liveFloatService2 = this.service;
                ModelInfo modelInfo2 = this.model;
                try {
                    liveFloatService2.accountManager.setModelSlot(modelInfo2.slotIndex);
                    JSONObject doGetModelInfo = liveFloatService2.accountManager.getVoiceChangerInfo();
                    // A null model reply keeps the old voiceInfo, and the switch still reports
                    // success.
                    if (doGetModelInfo != null) {
                        LiveFloatService.voiceInfo = doGetModelInfo;
                    }
                    liveFloatService2.mainHandler.post(new VoiceSwitchTask(liveFloatService2, modelInfo2, 2));
                    return;
                } catch (Exception e) {
                    liveFloatService2.mainHandler.post(new LiveFloatTask(liveFloatService2, 24));
                    return;
                }
            // Any action other than 0 and 1 is the success step.
            default:
                LiveFloatService liveFloatService3 = this.service;
                liveFloatService3.busy.set(false);
                liveFloatService3.lastStateKey = "";
                liveFloatService3.showHint("已切换为「" + this.model.name + "」");
                liveFloatService3.notifyRefresh();
                liveFloatService3.refreshUi(true);
                return;
        }
    }
}
