/*
 * Handles floating-panel settings and the start/stop button as numbered actions; the boolean
 * carries a toggle's current state or whether to announce a result. The network actions (2 and the
 * default sync) run their calls and post a main-thread follow-up (0, 1, 3, or LiveFloatTask 16).
 * The setting toggles (5, 6) write preferences and apply the change to a running VoiceService. The
 * start path (4) checks login, microphone permission and cloud readiness, in that order, before
 * starting voice or handing off to LiveFloatTask 4 under the busy flag.
 */
package app.eq;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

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

    public FloatSettingTask(LiveFloatService service, boolean flag, int action) {
        this.action = action;
        this.service = service;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                boolean announce = this.flag;
                // Actions 0 and 1 end the default sync, and each clears loadingVoices whether or
                // not the sync succeeded.
                service.loadingVoices.set(false);
                service.lastStateKey = "";
                if (announce) {
                    // The announced message depends on the refreshed allocInfo: a running
                    // allocation gives the synced hint, anything else a prompt to allocate.
                    service.showHint(ConfigParser.isServiceRunning(LiveFloatService.allocInfo) ? "云端音色已同步" : "云端未分配，可点下方「分配云端」");
                }
                service.notifyRefresh();
                service.refreshUi(true);
                return;
            case 1:
                service.loadingVoices.set(false);
                if (this.flag) {
                    service.showHint("同步失败，请打开主界面检查网络");
                }
                service.refreshUi(true);
                return;
            case 2:
                boolean passThrough = this.flag;
                try {
                    // The reply is merged into the existing voiceInfo rather than replacing it; on
                    // failure the snapshot is untouched and LiveFloatTask 16 reports it.
                    JSONObject reply = service.accountManager.updateSetting("passThrough", passThrough ? "true" : "false");
                    LiveFloatService.voiceInfo = ConfigParser.mergeConfig(LiveFloatService.voiceInfo, reply);
                    service.mainHandler.post(new FloatSettingTask(service, passThrough, 3));
                    return;
                } catch (Exception e) {
                    service.mainHandler.post(new LiveFloatTask(service, 16));
                    return;
                }
            case 3:
                boolean passThroughOn = this.flag;
                service.showHint(passThroughOn ? "已切换为原声直通对比" : "已恢复 AI 变声输出");
                service.notifyRefresh();
                service.refreshUi(true);
                return;
            case 4:
                // Stops voice, then refreshes the UI again 200 ms later through LiveFloatTask 13.
                if (this.flag) {
                    service.stopService(new Intent(service, VoiceService.class));
                    service.notifyRefresh();
                    service.mainHandler.postDelayed(new LiveFloatTask(service, 13), 200L);
                    return;
                }
                if (!service.accountManager.hasRefreshToken()) {
                    service.showHint("请先登录账号");
                    service.openMainActivity();
                    return;
                } else if (service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    service.showHint("首次使用请在主界面允许麦克风权限");
                    service.openMainActivity();
                    return;
                } else if (ConfigParser.isServiceRunning(LiveFloatService.allocInfo) && VoiceEndpoint.isSpecialEndpoint(LiveFloatService.allocInfo) && ConfigParser.findModelSlot(LiveFloatService.voiceInfo) != null) {
                    service.startVoice();
                    return;
                } else if (service.busy.compareAndSet(false, true)) {
                    service.showHint("正在准备云端通道…");
                    service.worker.execute(new LiveFloatTask(service, 4));
                    return;
                } else {
                    return;
                }
            case 5:
                // The flag holds the current state, so the stored and applied value is its
                // negation; for example, flag false turns the monitor on. A running service gets
                // the new value directly, without a restart.
                boolean monitor = !this.flag;
                AudioInjector.prefs(service).edit().putBoolean("live_monitor", monitor).apply();
                if (VoiceService.isActive()) {
                    VoiceService.setLiveMonitor(monitor);
                }
                service.showHint(monitor ? "实时耳返：已开启" : "实时耳返：已关闭");
                service.notifyRefresh();
                service.refreshUi(true);
                return;
            case 6:
                boolean denoise = !this.flag;
                // Unlike the monitor, denoise isn't pushed into the running service; instead the
                // service is stopped and restarted through RetryTask action 0.
                AudioInjector.prefs(service).edit().putBoolean("denoise_mode", denoise).apply();
                service.showHint(denoise ? "通话降噪：已开启" : "通话降噪：已关闭");
                service.notifyRefresh();
                if (VoiceService.isActive()) {
                    // Restart the running voice service so the new setting takes effect
                    service.stopService(new Intent(service, VoiceService.class));
                    service.mainHandler.postDelayed(new RetryTask(service, 0, 0), 120L);
                } else {
                    service.refreshUi(true);
                }
                return;
            default:
                boolean announceResult = this.flag;
                try {
                    JSONObject config = service.accountManager.getCurrentOrder();
                    if (config != null) {
                        LiveFloatService.allocInfo = config;
                    }
                    // Models are fetched only while the allocation is running; otherwise voiceInfo
                    // keeps its old value.
                    if (ConfigParser.isServiceRunning(LiveFloatService.allocInfo)) {
                        JSONObject models = service.accountManager.getVoiceChangerInfo();
                        if (models != null) {
                            LiveFloatService.voiceInfo = models;
                        }
                    }
                    // Result codes 0 and 1 carry the same announce flag forward.
                    service.mainHandler.post(new FloatSettingTask(service, announceResult, 0));
                    return;
                } catch (Exception e) {
                    service.mainHandler.post(new FloatSettingTask(service, announceResult, 1));
                    return;
                }
        }
    }
}
