/*
 * Plays 16-bit PCM at 48 kHz through an AudioTrack and steers it to an output device picked by a
 * route mode. openTrack builds the track by trying stereo and then mono, each first in low-latency
 * and then in default performance mode. It records in stereo whether callers must widen mono data
 * before writing. Track swaps, device changes and AudioPipe's writes all synchronise on the public
 * lock. close sets closed before taking that lock, so a later openTrack does nothing.
 */
package app.audio.output;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.lanvinor.android.bridge.AudioRoutingUtils;

import java.io.IOException;

/**
 * 手机媒体播放通道。先试立体声低延迟，拿不到再逐级降级到单声道、PERFORMANCE_MODE_NONE。
 */
public final class AudioOutput implements AutoCloseable {
    private static final int SAMPLE_RATE = 48_000;
    /**
     * Floors for the track buffer size in bytes, used when twice the platform minimum is smaller.
     * They are 24000 bytes for stereo and 48000*1*2/5 = 19200 bytes for mono, which is 125 ms and
     * 200 ms of 16-bit audio at 48 kHz.
     */
    private static final int STEREO_MIN_RATE = 24_000;
    private static final int FALLBACK_MIN_RATE = SAMPLE_RATE * 1 * 2 / 5;

    public final AudioManager audioManager;
    /**
     * Guards track replacement and routing changes here, and AudioPipe.write takes it too, so a
     * write never runs on a track that is being released.
     */
    public final Object lock = new Object();
    public volatile AudioTrack track;
    public volatile int route;
    public volatile String routeName = "";
    public volatile boolean closed;
    /** 通道为立体声时，单声道输入需先复制成双声道再写入。 */
    public volatile boolean stereo;
    /**
     * Scratch space for widening mono to stereo. It starts at 48000*4/25 = 7680 bytes, which is 40
     * ms of stereo 16-bit audio, and AudioPipe grows it when a chunk needs more.
     */
    public byte[] pcmBuffer = new byte[SAMPLE_RATE * 4 / 25];

    public AudioOutput(Context context, int route) throws IOException {
        audioManager = context.getSystemService(AudioManager.class);
        // Clamped once here so every later findDeviceByType and name lookup gets a mode that
        // AudioRoutingUtils accepts.
        this.route = AudioRoutingUtils.normalizeOutputChannel(route);
        openTrack();
    }

    public void setRoute(int route) {
        int next = AudioRoutingUtils.normalizeOutputChannel(route);
        synchronized (lock) {
            // The new mode is stored even when no track is ready, so the next openTrack applies
            // it.
            this.route = next;
            AudioTrack t = track;
            if (t != null && t.getState() == AudioTrack.STATE_INITIALIZED) {
                applyPreferredDevice(t, next);
                updateRouteName(t);
            }
        }
    }

    public String getRouteName() {
        synchronized (lock) {
            AudioTrack t = track;
            // Refreshing here can also move the track off the earpiece inside updateRouteName, so
            // reading the name may change routing. An empty routeName falls back to the mode's own
            // label.
            if (t != null && t.getState() == AudioTrack.STATE_INITIALIZED) updateRouteName(t);
            return routeName.isEmpty() ? AudioRoutingUtils.outputChannelName(route) : routeName;
        }
    }

    public int getVolumePercent() {
        AudioManager manager = audioManager;
        if (manager == null) return 100;
        try {
            int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int value = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) return 100;
            // Turns the music stream level into a percentage; for example, 7 of 15 gives 46.67,
            // which rounds to 47. A missing manager, a non-positive maximum or any exception
            // reports 100.
            return Math.max(0, Math.min(100, Math.round(value * 100f / max)));
        } catch (Throwable ignored) {
            return 100;
        }
    }

    @Override
    public void close() {
        // Set before taking the lock so that an openTrack waiting on it sees the flag and returns
        // without building a new track.
        closed = true;
        synchronized (lock) {
            AudioTrack old = track;
            track = null;
            if (old != null) {
                // Pause and flush sit in their own try so that release still runs if either of
                // them throws.
                try {
                    old.pause();
                    old.flush();
                } catch (Throwable ignored) {
                }
                try {
                    old.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Tears down any current track and then builds a new one. It can be called again to recover,
     * and it does nothing after close.
     */
    public void openTrack() throws IOException {
        AudioTrack t;
        synchronized (lock) {
            if (closed) return;
            AudioTrack old = track;
            track = null;
            if (old != null) {
                try {
                    old.pause();
                    old.flush();
                } catch (Throwable ignored) {
                }
                try {
                    old.release();
                } catch (Throwable ignored) {
                }
            }

            // The fallback order is stereo low-latency, stereo default, mono low-latency, then
            // mono default. stereo ends up true only when one of the first two attempts succeeded.
            boolean useStereo = true;
            t = createTrack(true, true);
            if (t == null) {
                t = createTrack(true, false);
            }
            if (t == null) {
                t = createTrack(false, true);
                useStereo = false;
            }
            if (t == null) {
                t = createTrack(false, false);
                useStereo = false;
            }
            // createTrack already returns null for uninitialised tracks, so reaching the throw
            // means all four attempts failed. track stays null, so writers skip playback.
            if (t == null || t.getState() != AudioTrack.STATE_INITIALIZED) {
                if (t != null) {
                    try {
                        t.release();
                    } catch (Throwable ignored) {
                    }
                }
                throw new IOException("手机媒体播放通道初始化失败");
            }
            track = t;
            stereo = useStereo;
            // The device preference is set before play so output starts on the chosen device. A
            // failing setVolume does not stop playback from starting.
            applyPreferredDevice(t, route);
            try {
                t.setVolume(AudioTrack.getMaxVolume());
            } catch (Throwable ignored) {
            }
            t.play();
            updateRouteName(t);
        }
    }

    public void applyPreferredDevice(AudioTrack t, int route) {
        if (audioManager == null) return;
        try {
            // Mode 0 leaves routing to the system. Any other mode pins the device that
            // findDeviceByType returns, and a null result clears the preference.
            if (route == 0) {
                // 不指定设备，交给系统路由；若被路由到听筒则改用模式 1 的设备
                t.setPreferredDevice(null);
                AudioDeviceInfo routed = t.getRoutedDevice();
                if (routed != null && routed.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    AudioDeviceInfo phone = findDeviceByType(1);
                    if (phone != null) t.setPreferredDevice(phone);
                }
            } else {
                t.setPreferredDevice(findDeviceByType(route));
            }
        } catch (Throwable ignored) {
        }
    }

    public void updateRouteName(AudioTrack t) {
        try {
            AudioDeviceInfo routed = t.getRoutedDevice();
            if (routed != null) {
                // Unless the mode is 2, a track that landed on the earpiece is moved to the mode-1
                // device. That device's label is reported at once rather than waiting for the
                // reroute.
                if (route != 2
                        && routed.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    AudioDeviceInfo phone = findDeviceByType(1);
                    if (phone != null) {
                        t.setPreferredDevice(phone);
                        routed = phone;
                    }
                }
                routeName = describeDevice(routed);
                return;
            }
        } catch (Throwable ignored) {
        }
        // Reached when no routed device is known or the query threw. It names the mode's device,
        // or else an external device found for mode 2, or else the speaker label.
        AudioDeviceInfo fallback = findDeviceByType(route);
        if (fallback != null) {
            routeName = describeDevice(fallback);
        } else {
            AudioDeviceInfo headphone = findDeviceByType(2);
            routeName = headphone != null && AudioRoutingUtils.isHeadsetOutput(headphone.getType())
                    ? describeDevice(headphone) : "扬声器";
        }
    }

    public static AudioTrack createTrack(boolean stereo, boolean low) {
        int channelMask = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        AudioTrack audioTrack = null;
        try {
            int minBytes = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            if (minBytes <= 0) return null;
            // Uses double the platform minimum but never less than the floor for the channel
            // layout. For example, a stereo minimum of 3840 bytes gives max(7680, 24000) = 24000.
            int buffer = Math.max(minBytes * 2, stereo ? STEREO_MIN_RATE : FALLBACK_MIN_RATE);
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(buffer)
                    .setPerformanceMode(low ? AudioTrack.PERFORMANCE_MODE_LOW_LATENCY
                            : AudioTrack.PERFORMANCE_MODE_NONE)
                    .build();
            // The builder can succeed yet leave the track uninitialised. Releasing it here frees
            // the track and makes null the only failure signal openTrack has to check.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                audioTrack.release();
                return null;
            }
            return audioTrack;
        } catch (Throwable ignored) {
            try {
                if (audioTrack != null) audioTrack.release();
            } catch (Throwable ignored2) {
            }
            return null;
        }
    }

    public AudioDeviceInfo findDeviceByType(int route) {
        AudioManager manager = audioManager;
        if (manager == null) return null;
        try {
            AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices == null || devices.length == 0) return null;
            int[] types = new int[devices.length];
            for (int i = 0; i < devices.length; i++) types[i] = devices[i].getType();
            // pickOutputDevice sees only the list of device types. A negative or out-of-range index
            // yields null.
            int index = AudioRoutingUtils.pickOutputDevice(types, route);
            return index < 0 || index >= devices.length ? null : devices[index];
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String describeDevice(AudioDeviceInfo device) {
        String base = AudioRoutingUtils.outputTypeName(device.getType());
        CharSequence raw = device.getProductName();
        String name = raw == null ? "" : raw.toString().trim();
        // For built-in speaker and earpiece types, or an empty product name, only the type label
        // is returned. Otherwise the trimmed name is appended as base + " · " + name.
        if (name.isEmpty()
                || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE
                || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            return base;
        }
        return base + " · " + name;
    }
}
