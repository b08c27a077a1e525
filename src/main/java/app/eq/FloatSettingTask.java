/*
 * Handles floating-panel settings and the start/stop button as numbered actions; the boolean
 * carries a toggle's current state or whether to announce a result. The network actions (2 and the
 * default sync) run their calls and post a main-thread follow-up (0, 1, 3, or LiveFloatTask 16).
 * The setting toggles (5, 6) write preferences and apply the change to a running VoiceService. The
 * start path (4) checks login, microphone permission and cloud readiness, in that order, before
 * starting voice or handing off to LiveFloatTask 4 under the busy flag.
 */
package app.eq;

import android.content.Intent;

import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.ui.LiveFloatService;

import app.voice.VoiceEndpoint;

import org.json.JSONObject;

public final class FloatSettingTask implements Runnable {

    public final int action;
    public final LiveFloatService service;
    /**
     * Meaning depends on the action. It says whether to announce for 0, 1 and default, gives the
     * new pass-through state for 2 and 3, and means stop for 4 when true. For 5 and 6 it is the
     * current value, which gets inverted.
     */
    public final boolean flag;

    public FloatSettingTask(LiveFloatService liveFloatService, boolean z, int i) {
        this.action = i;
        this.service = liveFloatService;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                LiveFloatService liveFloatService = this.service;
                boolean announce = this.flag;
                // Actions 0 and 1 end the default sync, and each clears loadingVoices whether or
                // not the sync succeeded.
                liveFloatService.loadingVoices.set(false);
                liveFloatService.lastStateKey = "";
                if (announce) {
                    // The announced message depends on the refreshed allocInfo: a running
                    // allocation gives the synced hint, anything else a prompt to allocate.
                    liveFloatService.showHint(ConfigParser.isServiceRunning(LiveFloatService.allocInfo) ? "云端音色已同步" : "云端未分配，可点下方「分配云端」");
                }
                liveFloatService.notifyRefresh();
                liveFloatService.refreshUi(true);
                return;
            case 1:
                LiveFloatService liveFloatService2 = this.service;
                liveFloatService2.loadingVoices.set(false);
                if (this.flag) {
                    liveFloatService2.showHint("同步失败，请打开主界面检查网络");
                }
                liveFloatService2.refreshUi(true);
                return;
            case 2:
                LiveFloatService liveFloatService3 = this.service;
                boolean passThrough = this.flag;
                try {
                    // The reply is merged into the existing voiceInfo rather than replacing it; on
                    // failure the snapshot is untouched and LiveFloatTask 16 reports it.
                    JSONObject doSetConfig = liveFloatService3.accountManager.updateSetting("passThrough", passThrough ? "true" : "false");
                    LiveFloatService.voiceInfo = ConfigParser.mergeConfig(LiveFloatService.voiceInfo, doSetConfig);
                    liveFloatService3.mainHandler.post(new FloatSettingTask(liveFloatService3, passThrough, 3));
                    return;
                } catch (Exception e) {
                    liveFloatService3.mainHandler.post(new LiveFloatTask(liveFloatService3, 16));
                    return;
                }
            case 3:
                LiveFloatService liveFloatService4 = this.service;
                boolean passThroughOn = this.flag;
                liveFloatService4.showHint(passThroughOn ? "已切换为原声直通对比" : "已恢复 AI 变声输出");
                liveFloatService4.notifyRefresh();
                liveFloatService4.refreshUi(true);
                return;
            case 4:
                LiveFloatService liveFloatService5 = this.service;
                // Stops voice, then refreshes the UI again 200 ms later through LiveFloatTask 13.
                if (this.flag) {
                    liveFloatService5.stopService(new Intent(liveFloatService5, VoiceService.class));
                    liveFloatService5.notifyRefresh();
                    liveFloatService5.mainHandler.postDelayed(new LiveFloatTask(liveFloatService5, 13), 200L);
                    return;
                }
                if (!liveFloatService5.accountManager.hasRefreshToken()) {
                    liveFloatService5.showHint("请先登录账号");
                    liveFloatService5.openMainActivity();
                    return;
                } else if (liveFloatService5.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    liveFloatService5.showHint("首次使用请在主界面允许麦克风权限");
                    liveFloatService5.openMainActivity();
                    return;
                } else if (ConfigParser.isServiceRunning(LiveFloatService.allocInfo) && VoiceEndpoint.isSpecialEndpoint(LiveFloatService.allocInfo) && ConfigParser.findModelSlot(LiveFloatService.voiceInfo) != null) {
                    liveFloatService5.startVoice();
                    return;
                } else if (liveFloatService5.busy.compareAndSet(false, true)) {
                    liveFloatService5.showHint("正在准备云端通道…");
                    liveFloatService5.worker.execute(new LiveFloatTask(liveFloatService5, 4));
                    return;
                } else {
                    return;
                }
            case 5:
                LiveFloatService liveFloatService6 = this.service;
                // The flag holds the current state, so the stored and applied value is its
                // negation; for example, flag false turns the monitor on. A running service gets
                // the new value directly, without a restart.
                boolean monitor = !this.flag;
                AudioInjector.prefs(liveFloatService6).edit().putBoolean("live_monitor", monitor).apply();
                if (VoiceService.isActive()) {
                    VoiceService.setLiveMonitor(monitor);
                }
                liveFloatService6.showHint(monitor ? "实时耳返：已开启" : "实时耳返：已关闭");
                liveFloatService6.notifyRefresh();
                liveFloatService6.refreshUi(true);
                return;
            case 6:
                LiveFloatService liveFloatService7 = this.service;
                boolean denoise = !this.flag;
                // Unlike the monitor, denoise isn't pushed into the running service; instead the
                // service is stopped and restarted through RetryTask action 0.
                AudioInjector.prefs(liveFloatService7).edit().putBoolean("denoise_mode", denoise).apply();
                liveFloatService7.showHint(denoise ? "通话降噪：已开启" : "通话降噪：已关闭");
                liveFloatService7.notifyRefresh();
                if (VoiceService.isActive()) {
                    // Restart the running voice service so the new setting takes effect
                    liveFloatService7.stopService(new Intent(liveFloatService7, VoiceService.class));
                    liveFloatService7.mainHandler.postDelayed(new RetryTask(liveFloatService7, 0, 0), 120L);
                } else {
                    liveFloatService7.refreshUi(true);
                }
                return;
            default:
                LiveFloatService liveFloatService8 = this.service;
                boolean announceResult = this.flag;
                try {
                    JSONObject config = liveFloatService8.accountManager.getCurrentOrder();
                    if (config != null) {
                        LiveFloatService.allocInfo = config;
                    }
                    // Models are fetched only while the allocation is running; otherwise voiceInfo
                    // keeps its old value.
                    if (ConfigParser.isServiceRunning(LiveFloatService.allocInfo)) {
                        JSONObject models = liveFloatService8.accountManager.getVoiceChangerInfo();
                        if (models != null) {
                            LiveFloatService.voiceInfo = models;
                        }
                    }
                    // Result codes 0 and 1 carry the same announce flag forward.
                    liveFloatService8.mainHandler.post(new FloatSettingTask(liveFloatService8, announceResult, 0));
                    return;
                } catch (Exception e2) {
                    liveFloatService8.mainHandler.post(new FloatSettingTask(liveFloatService8, announceResult, 1));
                    return;
                }
        }
    }
}
