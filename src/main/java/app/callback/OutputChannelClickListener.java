/*
 * Handles a click on a channel option. Mode 0 sets the capture (input) channel, and any other mode
 * sets the output channel. The channel comes from the constructor and is clamped by
 * AudioRoutingUtils. For output, it stores and saves the value, refreshes the route display, and
 * while streaming applies the change to VoiceService on a background daemon thread.
 */
package app.callback;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.bridge.AudioRoutingUtils;
import app.audio.output.DeviceSettingTask;

/**
 * Click listener for selecting the input or output channel.
 */
public final class OutputChannelClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int channel;

    public OutputChannelClickListener(MainActivity activity, int channel, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void onClick(View v) { switch (mode) {
        case 0:
            int inputMode = AudioRoutingUtils.normalizeInputChannel(channel);
            // Capture mode 3 needs BLUETOOTH_CONNECT on Android 12 and later
            boolean needBtPerm = inputMode == 3
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED;
            if (needBtPerm) {
                // The input channel is left unchanged on this click.
                activity.requestPermissions(
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                        MainActivity.REQ_MIC_BT);
                break;
            }
            activity.setInputChannel(inputMode);
            break;
        default:
            activity.outputChannel = AudioRoutingUtils.normalizeOutputChannel(channel);
            AudioInjector.prefs(activity).edit()
                    .putInt("output_channel", AudioRoutingUtils.normalizeOutputChannel(activity.outputChannel)).apply();
            activity.refreshOutputRoute(VoiceService.currentStatus());
            if (!activity.streaming) break;
            // The static field is set even when no service instance is active.
            VoiceService.outputChannel = AudioRoutingUtils.normalizeOutputChannel(activity.outputChannel);
            VoiceService svc = VoiceService.instance;
            // The switch runs only when an instance exists and reports active; otherwise only
            // the static value changes.
            if (svc != null && VoiceService.isActive()) {
                Thread sw = new Thread(new DeviceSettingTask(svc, VoiceService.outputChannel, 1),
                        "voice-output-switch");
                // Daemon, so this short task does not keep the process alive.
                sw.setDaemon(true);
                sw.start();
            }
            // A zero media volume gets a banner asking the user to raise it.
            if (activity.mediaVolumePercent() == 0) {
                activity.showBanner("输出已切为「" + AudioRoutingUtils.outputChannelName(activity.outputChannel)
                        + "」，当前媒体音量为 0，请按音量+调大");
            } else {
                activity.showBanner("输出通道已切换为「" + AudioRoutingUtils.outputChannelName(activity.outputChannel) + "」");
            }
            break;
    }}
}
