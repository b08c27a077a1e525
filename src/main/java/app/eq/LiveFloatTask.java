/*
 * Runs one numbered action against a LiveFloatService, so a single Runnable class can be posted to
 * the main handler, to a view, or to the worker executor. Several codes form two-step jobs. A
 * main-thread step claims the service's busy flag and queues a network step on the worker. That
 * step stores allocation and voice snapshots in the static allocInfo and voiceInfo fields and
 * posts a follow-up code back to the main handler. Each follow-up that ends such a job clears
 * busy, so a finished or failed request doesn't leave later presses ignored.
 */
package app.eq;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.ui.LiveFloatService;

import app.voice.VoiceEndpoint;

import org.json.JSONObject;

public final class LiveFloatTask implements Runnable {
    /**
     * Selects the branch in run(); any code without its own case, that is anything outside 0 to
     * 25, falls to the default branch that dims the bubble.
     */
    public final int action;
    public final LiveFloatService service;

    public LiveFloatTask(LiveFloatService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        LiveFloatService liveFloatService = this.service;
        switch (this.action) {
            case 0:
                liveFloatService.repositionBubble(false);
                return;
            case 1:
                liveFloatService.openMainActivity();
                return;
            case 2:
                // Only the caller that flips busy from false to true starts an allocation; a
                // second press while any busy job runs is dropped without a hint.
                if (liveFloatService.busy.compareAndSet(false, true)) {
                    liveFloatService.showHint("正在分配云端…");
                    // Code 14 makes blocking network calls, so it goes to the worker; it always
                    // posts 21 or 22, and both release busy.
                    liveFloatService.worker.execute(new LiveFloatTask(liveFloatService, 14));
                    return;
                }
                return;
            case 3:
                liveFloatService.syncVoices(true);
                return;
            case 4:
                try {
                    // This is the worker half of the start flow queued by FloatSettingTask action
                    // 4, which already set busy. A port is requested only when the current
                    // allocation isn't reported running, and the allocation is then read again so
                    // the snapshot reflects the new port.
                    JSONObject config = liveFloatService.accountManager.getCurrentOrder();
                    if (!ConfigParser.isServiceRunning(config)) {
                        liveFloatService.accountManager.callApi("/audio/pcb/allocate-port/", "POST",
                                "{\"cloud_mode\":\"special_mobile\"}", "application/json");
                        config = liveFloatService.accountManager.getCurrentOrder();
                    }
                    // A null reply keeps the previous snapshot instead of wiping it.
                    if (config != null) {
                        LiveFloatService.allocInfo = config;
                    }
                    JSONObject models = liveFloatService.accountManager.getVoiceChangerInfo();
                    if (models != null) {
                        LiveFloatService.voiceInfo = models;
                    }
                    // Success goes to 19, which decides whether to start voice; any exception goes
                    // to 20; both clear busy.
                    liveFloatService.mainHandler.post(new LiveFloatTask(liveFloatService, 19));
                    return;
                } catch (Exception e) {
                    liveFloatService.mainHandler.post(new LiveFloatTask(liveFloatService, 20));
                    return;
                }
            case 5:
                liveFloatService.setPanelOpen(false);
                return;
            case 6:
                liveFloatService.syncVoices(true);
                return;
            case 7:
                liveFloatService.adjustPitch(-1);
                return;
            case 8:
                liveFloatService.adjustPitch(1);
                return;
            case 9:
                liveFloatService.adjustGain(-25);
                return;
            case 10:
                liveFloatService.adjustGain(25);
                return;
            case 11:
                LiveFloatService.setEnabled(liveFloatService, false);
                return;
            case 12:
                liveFloatService.repositionBubble(false);
                return;
            case 13:
                liveFloatService.refreshUi(true);
                return;
            case 14:
                try {
                    // Unlike case 4, this always requests a port without checking the current
                    // allocation first, then refreshes both snapshots.
                    liveFloatService.accountManager.callApi("/audio/pcb/allocate-port/", "POST",
                            "{\"cloud_mode\":\"special_mobile\"}", "application/json");
                    JSONObject config = liveFloatService.accountManager.getCurrentOrder();
                    if (config != null) {
                        LiveFloatService.allocInfo = config;
                    }
                    JSONObject models = liveFloatService.accountManager.getVoiceChangerInfo();
                    if (models != null) {
                        LiveFloatService.voiceInfo = models;
                    }
                    liveFloatService.mainHandler.post(new LiveFloatTask(liveFloatService, 21));
                    return;
                } catch (Exception e) {
                    liveFloatService.mainHandler.post(new LiveFloatTask(liveFloatService, 22));
                    return;
                }
            case 15:
                liveFloatService.repositionBubble(false);
                return;
            case 16:
                liveFloatService.showHint("原声开关同步失败");
                return;
            case 17:
                liveFloatService.refreshUi(true);
                return;
            case 18:
                liveFloatService.repositionBubble(true);
                return;
            case 19:
                // Re-checks readiness against the refreshed snapshots: the allocation must be
                // running on a special endpoint and voiceInfo must yield a model slot before voice
                // starts. A ready allocation without a slot prompts the user to pick a voice; any
                // other state opens the main activity.
                liveFloatService.busy.set(false);
                liveFloatService.lastStateKey = "";
                liveFloatService.notifyRefresh();
                if (ConfigParser.isServiceRunning(LiveFloatService.allocInfo) && VoiceEndpoint.isSpecialEndpoint(LiveFloatService.allocInfo)) {
                    if (ConfigParser.findModelSlot(LiveFloatService.voiceInfo) != null) {
                        liveFloatService.startVoice();
                        return;
                    } else {
                        liveFloatService.showHint("请先点击上方音色选择一个声音");
                        liveFloatService.refreshUi(true);
                        return;
                    }
                }
                liveFloatService.showHint("请先在工作台点击「分配云端」");
                liveFloatService.openMainActivity();
                return;
            case 20:
                // The failure ends of the allocation flows (20, 22) and of a voice switch (24)
                // only release busy and report; allocInfo and voiceInfo keep whatever was stored
                // before.
                liveFloatService.busy.set(false);
                liveFloatService.showHint("云端未就绪，请回主界面检查");
                liveFloatService.refreshUi(true);
                return;
            case 21:
                liveFloatService.busy.set(false);
                liveFloatService.lastStateKey = "";
                liveFloatService.showHint("云端已就绪，可直接开始变声");
                liveFloatService.notifyRefresh();
                liveFloatService.refreshUi(true);
                return;
            case 22:
                liveFloatService.busy.set(false);
                liveFloatService.showHint("分配失败，请回主界面查看账号状态");
                liveFloatService.refreshUi(true);
                return;
            case 23:
                // Main-thread follow-up posted by RetryTask after a successful config update.
                liveFloatService.notifyRefresh();
                liveFloatService.refreshUi(true);
                return;
            case 24:
                liveFloatService.busy.set(false);
                liveFloatService.showHint("切换音色失败，请重试");
                liveFloatService.refreshUi(true);
                return;
            case 25:
                // Toggle between sending to any app ("inject") and local preview
                String mode;
                if ("inject".equals(liveFloatService.outputMode)) {
                    mode = "preview";
                } else {
                    mode = "inject";
                }
                // Switching to inject is refused while injection is unavailable, and outputMode
                // and the saved preference then stay unchanged.
                if ("inject".equals(mode) && !AudioInjector.canInject(liveFloatService)) {
                    liveFloatService.showHint("传给任意软件需先开启 Shizuku（点右上角主界面配置）");
                    liveFloatService.refreshUi(true);
                    return;
                }
                liveFloatService.outputMode = mode;
                liveFloatService.getApplicationContext().getSharedPreferences("live_float_prefs", Context.MODE_PRIVATE).edit()
                        .putString("lf_mode", mode).apply();
                // A running voice service keeps its old output, so it is stopped and RetryTask
                // action 0 restarts voice once the old instance is gone, polling every 120 ms.
                if (VoiceService.isActive()) {
                    liveFloatService.showHint("inject".equals(mode) ? "正在切换为任意软件虚拟麦…" : "正在切换为本机试听…");
                    liveFloatService.stopService(new Intent(liveFloatService, VoiceService.class));
                    liveFloatService.mainHandler.postDelayed(new RetryTask(liveFloatService, 0, 0), 120L);
                } else {
                    liveFloatService.showHint("inject".equals(mode) ? "已选：传给任意软件（无需指定 App）" : "已选：本机耳机/外放试听");
                    liveFloatService.refreshUi(true);
                }
                return;
            default:
                // Dims only when the window views exist, the panel is closed and the bubble isn't
                // dimmed already; the dimmed flag makes repeated posts of this code harmless.
                if (liveFloatService.rootLayout == null || liveFloatService.bubble == null || liveFloatService.windowParams == null || liveFloatService.panelOpen || liveFloatService.dimmed) {
                    return;
                }
                liveFloatService.dimmed = true;
                int[] screenSize = liveFloatService.getScreenSize();
                // Half the bubble is pushed off-screen on its docked side. For example, a screen
                // width of 1080 and a bubble width of 120 give x = 1080 - 60 = 1020 on the right,
                // or -60 on the left. Before the bubble is measured, dp(46.0f) is used as its
                // width.
                int width = liveFloatService.bubble.getWidth() > 0 ? liveFloatService.bubble.getWidth() : liveFloatService.dp(46.0f);
                int x = liveFloatService.alignRight ? screenSize[0] - (width / 2) : -(width / 2);
                WindowManager.LayoutParams layoutParams = liveFloatService.windowParams;
                // Only x moves, since y is passed as both start and end; the slide and the fade to
                // alpha 0.52 share the same 220 ms duration.
                liveFloatService.animatePosition(layoutParams.x, x, layoutParams.y, layoutParams.y, 220L);
                liveFloatService.bubble.animate().alpha(0.52f).setDuration(220L).start();
                return;
        }
    }
}
