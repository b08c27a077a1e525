/*
 * Runnable with three behaviours chosen by mode. Mode 0 shows the result of a root check on the
 * main activity and refreshes its status. Mode 1 runs a command string through one of two command
 * runners. Any other mode turns the voice service's monitor pipe on or off and copies its output
 * route, volume and mute state into static fields of VoiceService. The type of target depends on
 * the mode, so the constructor used and the mode must agree for the casts in run to succeed.
 */
package app.callback;

import android.content.ContextWrapper;
import android.media.AudioManager;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import app.audio.output.AudioOutput;
import app.audio.output.AudioPipe;

public final class VoiceTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean enabled;

    /**
     * Meant for mode 0 with a MainActivity or for other modes with a VoiceService; mode 1 needs
     * the String constructor below, because its branch casts target to String.
     */
    public VoiceTask(ContextWrapper target, boolean enabled, int mode) {
        this.mode = mode;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        boolean muted = false;
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                activity.showBanner(this.enabled ? "Root 已授权，可直接开启虚拟麦" : "未获取到 Root 权限，开启变声时会自动以普通模式运行");
                activity.refreshFromService();
                return;
            case 1:
                // The enabled flag picks the runner: true sends the command through the root
                // runner, false through the other runner.
                if (this.enabled) {
                    AudioInjector.runRootCommand((String) this.target, false);
                    return;
                } else {
                    AudioInjector.runShizukuCommand((String) this.target);
                    return;
                }
            default:
                VoiceService voiceService = (VoiceService) this.target;
                try {
                    // Only an AudioPipe monitor is updated; any other monitor type leaves the
                    // static fields unchanged.
                    if (voiceService.monitor instanceof AudioPipe) {
                        AudioPipe audioPipe = (AudioPipe) voiceService.monitor;
                        audioPipe.setEnabled(this.enabled);
                        AudioOutput audioOutput = audioPipe.output;
                        // With no output, the route becomes an empty string and the volume becomes
                        // 100.
                        VoiceService.outputDeviceName = audioOutput != null ? audioOutput.getRouteName() : "";
                        VoiceService.outputVolume = audioOutput != null ? audioOutput.getVolumePercent() : 100;
                        if (audioOutput != null) {
                            AudioManager audioManager = audioOutput.audioManager;
                            if (audioManager != null) {
                                try {
                                    // A media volume of 0 or less counts as muted. If reading the
                                    // volume throws, muted stays false.
                                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                                        muted = true;
                                    }
                                } catch (Throwable unused) {
                                }
                            }
                        }
                        VoiceService.outputMuted = muted;
                    }
                } catch (Throwable th) {
                }
                return;
        }
    }

    /**
     * Always mode 1: a command string plus the flag that picks the root runner (true) or the other
     * runner (false).
     */
    public VoiceTask(String command, boolean enabled) {
        this.mode = 1;
        this.enabled = enabled;
        this.target = command;
    }
}
