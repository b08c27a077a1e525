/*
 * Channel and device rules shared by the routing UI and the audio classes. Input channels: 0 auto
 * (wired/USB headset mic when connected, else the built-in mic), 1 built-in mic, 2 wired/USB
 * headset mic, 3 Bluetooth mic. Output channels: 0 auto (system routing), 1 speaker, 2 headset.
 * Device pickers take the AudioDeviceInfo types in device order and return an index, or -1 when
 * no device fits. Mic gain is a percentage from 50 to 300.
 */
package cn.lanvinor.android.bridge;

import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;

public final class AudioRoutingUtils {
    private AudioRoutingUtils() {
    }

    public static int normalizeInputChannel(int channel) {
        return channel >= 0 && channel <= 3 ? channel : 0;
    }

    public static int normalizeOutputChannel(int channel) {
        return channel >= 0 && channel <= 2 ? channel : 0;
    }

    public static int clampGain(int gain) {
        return Math.max(50, Math.min(300, gain));
    }

    public static String inputChannelName(int channel) {
        switch (normalizeInputChannel(channel)) {
            case 1: return "机身麦";
            case 2: return "有线 / USB 耳机麦";
            case 3: return "蓝牙耳机麦";
            default: return "自动";
        }
    }

    public static String outputChannelName(int channel) {
        switch (normalizeOutputChannel(channel)) {
            case 1: return "扬声器外放";
            case 2: return "耳机";
            default: return "自动";
        }
    }

    public static boolean isBluetoothInput(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    private static boolean isWiredInput(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE;
    }

    /** Wired, USB and Bluetooth headsets and headphones, and hearing aids. */
    public static boolean isHeadsetOutput(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return true;
            default:
                return false;
        }
    }

    /** Devices that carry no sound of a real microphone: remote submix, bus, echo reference. */
    public static boolean isVirtualDevice(int type) {
        return type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX || type == AudioDeviceInfo.TYPE_BUS
                || type == AudioDeviceInfo.TYPE_ECHO_REFERENCE;
    }

    public static String inputTypeName(int type) {
        if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) return "机身麦";
        if (isBluetoothInput(type)) return "蓝牙耳机麦";
        if (isWiredInput(type)) return type == AudioDeviceInfo.TYPE_WIRED_HEADSET ? "有线耳机麦" : "USB 麦克风";
        return "麦克风";
    }

    public static String outputTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "扬声器";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "听筒";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "蓝牙耳机";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB 耳机";
            default:
                return isHeadsetOutput(type) ? "有线耳机" : "输出设备";
        }
    }

    public static String describeAudioSource(int source) {
        switch (source) {
            case MediaRecorder.AudioSource.MIC: return "普通麦克风";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION: return "语音识别";
            case MediaRecorder.AudioSource.UNPROCESSED: return "原始音频";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "通话降噪";
            default: return "音源 " + source;
        }
    }

    /**
     * Auto and the wired channel take a wired/USB mic first and fall back to the built-in mic;
     * the Bluetooth channel takes a Bluetooth mic unless disableBluetooth, then falls back the same
     * way; the built-in channel takes only the built-in mic.
     */
    public static int pickInputDevice(int[] types, int channel, boolean disableBluetooth) {
        int mode = normalizeInputChannel(channel);
        if (mode == 3 && !disableBluetooth) {
            int index = indexOf(types, 1);
            if (index >= 0) return index;
        }
        if (mode != 1) {
            int index = indexOf(types, 2);
            if (index >= 0) return index;
        }
        return indexOf(types, 0);
    }

    /** Auto leaves the choice to the system (-1); the speaker channel takes the built-in speaker. */
    public static int pickOutputDevice(int[] types, int channel) {
        int mode = normalizeOutputChannel(channel);
        if (mode == 0) return -1;
        for (int i = 0; i < types.length; i++) {
            if (mode == 1 ? types[i] == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : isHeadsetOutput(types[i])) return i;
        }
        return -1;
    }

    /** kind 0 built-in mic, 1 Bluetooth mic, 2 wired/USB mic. */
    private static int indexOf(int[] types, int kind) {
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            if (kind == 0 ? type == AudioDeviceInfo.TYPE_BUILTIN_MIC : kind == 1 ? isBluetoothInput(type) : isWiredInput(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Widens 16-bit mono PCM into stereo by writing each sample twice; a trailing odd byte is
     * dropped. Returns the stereo byte count.
     */
    public static int monoToStereo(byte[] mono, int count, byte[] stereo) {
        int samples = count / 2;
        for (int i = 0; i < samples; i++) {
            stereo[i * 4] = stereo[i * 4 + 2] = mono[i * 2];
            stereo[i * 4 + 1] = stereo[i * 4 + 3] = mono[i * 2 + 1];
        }
        return samples * 4;
    }
}
