/*
 * Applies one queued channel change to a VoiceService. Kind 0 sends an input channel to the bridge
 * session's client when one exists, otherwise to a local VoiceRecorder. Any other kind sets the
 * output channel on the stream's AudioOutput and republishes the output name, volume and muted
 * flag in VoiceService's static fields. All errors are swallowed, so a failed change leaves the
 * earlier values in place.
 */
package app.audio.output;

import android.media.AudioManager;

import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioRoutingUtils;
import cn.lanvinor.android.bridge.BridgeSession;

public final class DeviceSettingTask implements Runnable {

    /**
     * 0 selects an input change; every other value selects an output change.
     */
    public final int kind;
    public final VoiceService service;
    public final int channel;

    public DeviceSettingTask(VoiceService service, int channel, int kind) {
        this.kind = kind;
        this.service = service;
        this.channel = channel;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Switch the input channel.
                VoiceService svc = this.service;
                int ch = this.channel;
                try {
                    // A bridge session takes precedence; the local recorder is touched only when
                    // there is none.
                    BridgeSession session = svc.bridgeSession;
                    if (session != null) {
                        session.audioBridge.setInputChannel(ch);
                    } else if (svc.audioStream instanceof VoiceRecorder) {
                        VoiceRecorder recorder = (VoiceRecorder) svc.audioStream;
                        recorder.setInputSource(ch);
                        // Copied after setInputSource, which has already refreshed the recorder's
                        // label.
                        VoiceService.inputDeviceName = recorder.deviceName;
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
            default: {
                // Switch the output channel and refresh the output status.
                VoiceService svc = this.service;
                int ch = this.channel;
                try {
                    boolean muted = false;
                    if (svc.audioStream instanceof VoiceRecorder) {
                        VoiceRecorder recorder = (VoiceRecorder) svc.audioStream;
                        AudioOutput out = recorder.audioOutput;
                        if (out != null) {
                            out.setRoute(ch);
                        }
                        // Without an output the name is empty and the volume defaults to 100.
                        VoiceService.outputDeviceName = out != null ? out.getRouteName() : "";
                        VoiceService.outputVolume = out != null ? out.getVolumePercent() : 100;
                        if (out != null) {
                            AudioManager am = out.audioManager;
                            if (am != null) {
                                try {
                                    // Muted means the music stream volume is zero; if the query
                                    // throws, muted stays false.
                                    if (am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                                        muted = true;
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        VoiceService.outputMuted = muted;
                    } else if (svc.audioStream instanceof AudioPipe) {
                        AudioPipe stream = (AudioPipe) svc.audioStream;
                        int mode = AudioRoutingUtils.normalizeOutputChannel(ch);
                        synchronized (stream.lock) {
                            stream.route = mode;
                            AudioOutput out = stream.output;
                            if (out != null) {
                                out.setRoute(mode);
                            }
                        }
                        // Read again outside the lock to build the published status; stream types
                        // other than these two publish nothing.
                        AudioOutput out = stream.output;
                        VoiceService.outputDeviceName = out != null ? out.getRouteName() : "";
                        VoiceService.outputVolume = out != null ? out.getVolumePercent() : 100;
                        if (out != null) {
                            AudioManager am = out.audioManager;
                            if (am != null) {
                                try {
                                    if (am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                                        muted = true;
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        VoiceService.outputMuted = muted;
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }
}
