/*
 * Runs either a delayed restart poll (action 0) or a "tran" config update (any other action). The
 * constructor takes the counter or config value first and the action second, the reverse of the
 * other tasks' parameter order.
 */
package app.eq;

import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.ui.LiveFloatService;

import org.json.JSONObject;

public final class RetryTask implements Runnable {
    public final int action;
    public final LiveFloatService service;
    public final int value;

    public RetryTask(LiveFloatService service, int value, int action) {
        this.action = action;
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Polling stops once the floating window is gone.
                if (service.rootLayout == null) {
                    return;
                }
                // Wait (up to 20 tries) for the previous voice service to shut down before starting again
                if ((VoiceService.isActive() || VoiceService.instance != null) && this.value < 20) {
                    service.mainHandler.postDelayed(new RetryTask(service, this.value + 1, 0), 120L);
                    return;
                } else if (VoiceService.isActive()) {
                    return;
                } else {
                    service.startVoice();
                    return;
                }
            default:
                try {
                    // Sends the value as the "tran" setting, merges the reply into voiceInfo and
                    // posts LiveFloatTask 23 to refresh; on failure the snapshot is untouched and
                    // the float shows a sync-failed hint.
                    JSONObject reply = service.accountManager.updateSetting("tran", Integer.toString(value));
                    LiveFloatService.voiceInfo = ConfigParser.mergeConfig(LiveFloatService.voiceInfo, reply);
                    service.mainHandler.post(new LiveFloatTask(service, 23));
                    return;
                } catch (Exception e) {
                    service.mainHandler.post(() -> service.showHint("音调同步失败，请打开主界面检查网络"));
                    return;
                }
        }
    }
}
