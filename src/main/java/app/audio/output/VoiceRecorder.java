/*
 * Captures 48 kHz mono 16-bit PCM from a microphone and plays received PCM through a paired
 * AudioOutput, both behind the AudioStream contract. The constructor checks record permission and
 * calls openWithFallback, which tries capture sources in order through openRecord. openRecord
 * picks an input with findDevice, starts or stops Bluetooth communication routing, attaches echo
 * and noise effects and starts recording. read inspects each chunk for all-zero data: on a
 * Bluetooth route it first rebuilds the link and then falls back to the phone mic, otherwise long
 * silence steps through alternate sources. The lock serialises recorder replacement in openRecord,
 * close and setInputSource, while volatile fields let the reading thread see the latest state.
 */
package app.audio.output;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import cn.lanvinor.android.bridge.AudioRoutingUtils;

import java.io.IOException;
import java.util.List;

public final class VoiceRecorder implements AudioStream {

    public final AudioManager audioManager;
    public final AudioOutput audioOutput;

    /**
     * Guards opening, releasing and rerouting of the recorder and its effects; AudioOutput has its
     * own separate lock.
     */
    public final Object lock = new Object();
    /**
     * Volatile so read picks up the instance openRecord publishes from another thread; null after
     * close and while a reopen is between release and start.
     */
    public volatile AudioRecord recorder;
    public AcousticEchoCanceler echoCanceler;
    public NoiseSuppressor noiseSuppressor;
    /**
     * Capture source of the running recorder, stored only after recording has started; read
     * reopens with it after a failed read.
     */
    public volatile int source;
    /**
     * True when findDevice chose a Bluetooth input; read only runs its silent-Bluetooth check
     * while this holds.
     */
    public volatile boolean bluetoothRouted;
    /**
     * Set only when setCommunicationDevice succeeds, so stopCommunicationRouting clears a device
     * only if this object set it.
     */
    public volatile boolean commDeviceSet;
    /**
     * Marks that the pre-API-31 SCO path was started and must be stopped.
     */
    public volatile boolean bluetoothScoOn;
    public volatile boolean closed;
    /**
     * While true, findDevice is asked to skip Bluetooth inputs; only setInputSource resets it.
     */
    public volatile boolean phoneFallback;
    /**
     * 0 means no Bluetooth check yet, 1 means the link was rebuilt once, 2 means the check is over
     * (voice was heard or the phone mic took over).
     */
    public volatile int fallbackState;
    /**
     * Reads counted in the current Bluetooth check window; voicedCount counts those that were not
     * all zero.
     */
    public volatile int sampleCount;
    public volatile int voicedCount;
    /**
     * Consecutive all-zero reads outside the Bluetooth check; any voiced read resets it.
     */
    public volatile int silentStreak;
    /**
     * Position in the alternate-source list; it is only ever incremented, so one instance makes at
     * most three automatic switches.
     */
    public volatile int switchCount;
    /**
     * Clamped input mode; read compares it with 3 to decide whether the Bluetooth check applies.
     */
    public volatile int sourceType;
    public volatile String deviceName = "";
    /**
     * Text shown to the user; empty when there is nothing to report.
     */
    public volatile String statusMessage = "";
    public final boolean voiceCallMode;


    /**
     * Fails with IOException and releases anything partly opened; a missing record permission
     * becomes an IOException wrapping the SecurityException.
     */
    public VoiceRecorder(Context context, int portInputType, int portOutputType, boolean voiceCallMode) throws IOException {
        Context app = context.getApplicationContext();
        audioManager = app.getSystemService(AudioManager.class);
        sourceType = AudioRoutingUtils.normalizeInputChannel(portInputType);
        this.voiceCallMode = voiceCallMode;
        try {
            // Checked before any AudioRecord is built, so a revoked permission surfaces as the
            // friendly error rather than a failed build.
            if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("麦克风权限未授权或已被撤销");
            }
            openWithFallback(voiceCallMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC);
            // Output is built only after capture is running; if it throws, the catch closes the
            // recorder, and close tolerates audioOutput still being null.
            audioOutput = new AudioOutput(app, portOutputType);
        } catch (SecurityException se) {
            close();
            throw new IOException("无法使用麦克风，请检查录音权限", se);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Null gives the system-default label; built-in mics and unnamed devices get only the type
     * label, others get type and product name joined by " · ".
     */
    public static String describeDevice(AudioDeviceInfo device) {
        if (device == null) {
            return "系统默认麦";
        }
        String type = AudioRoutingUtils.inputTypeName(device.getType());
        CharSequence product = device.getProductName();
        String name = product == null ? "" : product.toString().trim();
        if (name.isEmpty() || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
            return type;
        }
        return type + " · " + name;
    }

    /**
     * Plays count bytes of mono PCM, blocking until all are written. Returns quietly when closed
     * or count is not positive; a failed write rebuilds the track once and retries the same bytes,
     * throwing IOException if that retry also fails.
     */
    @Override
    public void write(int count, byte[] data) throws IOException {
        AudioOutput out = audioOutput;
        if (out == null || closed) return;
        if (count <= 0 || out.closed) return;
        AudioTrack track;
        // Track and stereo buffer are taken under out.lock so a concurrent reopen cannot swap them
        // mid-setup; the blocking writes below run outside the lock.
        synchronized (out.lock) {
            track = out.track;
            if (track == null || out.closed) return;
            if (out.stereo) {
                // Stereo output needs the samples widened into a buffer twice the size.
                int needed = (count & ~1) * 2;
                if (out.pcmBuffer.length < needed) {
                    out.pcmBuffer = new byte[needed];
                }
                // From here count is the stereo byte count returned by monoToStereo, and data
                // points at the shared stereo buffer.
                count = AudioRoutingUtils.monoToStereo(data, count, out.pcmBuffer);
                data = out.pcmBuffer;
            }
        }
        int offset = 0;
        // Partial writes advance offset; the loop stops early once the output is closed.
        while (offset < count && !out.closed) {
            int remaining = count - offset;
            int written;
            try {
                written = track.write(data, offset, remaining, AudioTrack.WRITE_BLOCKING);
            } catch (IllegalStateException e) {
                if (out.closed) return;
                written = AudioTrack.ERROR_INVALID_OPERATION;
            }
            if (written <= 0) {
                if (out.closed) return;
                // Rebuild the track once and retry the same chunk.
                out.openTrack();
                // Picks up the track that openTrack built, bailing out if it left none.
                synchronized (out.lock) {
                    track = out.track;
                    if (track == null || out.closed) return;
                }
                int retried = AudioTrack.ERROR_INVALID_OPERATION;
                try {
                    retried = track.write(data, offset, remaining, AudioTrack.WRITE_BLOCKING);
                } catch (IllegalStateException e) {
                    if (out.closed) return;
                }
                // A second failure is reported with its error code, unless the failure came from
                // closing.
                if (retried <= 0) {
                    if (!out.closed) {
                        throw new IOException("音频播放失败：" + retried);
                    }
                    return;
                }
                offset += retried;
            } else {
                offset += written;
            }
        }
    }

    /**
     * Returns bytes read, or -1 when closed or no recorder exists. Each read also feeds the
     * silence checks that may swap the recorder for the next read.
     */
    @Override
    public int read(byte[] data) throws IOException {
        AudioRecord ar = recorder;
        if (ar == null || closed) return -1;
        int bytesRead;
        try {
            bytesRead = ar.read(data, 0, data.length, AudioRecord.READ_BLOCKING);
        } catch (Throwable th) {
            if (closed) return -1;
            bytesRead = AudioRecord.ERROR_INVALID_OPERATION;
        }
        // On a read error the recorder is reopened with the same source (openWithFallback may
        // settle on another) and the read retried once; if that fails, the original error code is
        // thrown.
        if (bytesRead < 0) {
            if (closed) return -1;
            try {
                openWithFallback(source);
                ar = recorder;
                if (ar != null && !closed) {
                    int retried = ar.read(data, 0, data.length, AudioRecord.READ_BLOCKING);
                    if (retried >= 0) return retried;
                }
            } catch (Throwable ignored) {
            }
            if (closed) return -1;
            throw new IOException("麦克风读取失败：" + bytesRead);
        }
        if (bytesRead > 0) {
            // A chunk counts as silent when every byte read is zero.
            int limit = Math.min(data.length, bytesRead);
            int pos = 0;
            while (pos < limit && data[pos] == 0) {
                pos++;
            }
            boolean silent = pos >= limit && limit > 0;
            // Watch a Bluetooth mic that may deliver nothing but silence.
            if (sourceType == 3
                    && bluetoothRouted && !phoneFallback && fallbackState < 2) {
                    sampleCount++;
                    if (!silent) voicedCount++;
                    // Window length in reads: 250 for VOICE_COMMUNICATION, 75 for other sources.
                    int sampleWindow = source == MediaRecorder.AudioSource.VOICE_COMMUNICATION ? 250 : 75;
                    if (sampleCount >= sampleWindow) {
                        // Silent when voiced reads are at most 1% of the window: with 250 reads, 2
                        // voiced still count as silent (200 ≤ 250) but 3 do not; with 75, only
                        // zero voiced reads qualify.
                        boolean mostlySilent = voicedCount * 100 <= sampleCount;
                        sampleCount = 0;
                        voicedCount = 0;
                        if (mostlySilent) {
                            // First silent window: tear down routing and reopen with
                            // VOICE_COMMUNICATION; phoneFallback is still false, so openRecord
                            // picks the Bluetooth input again and restarts routing.
                            if (fallbackState == 0) {
                                fallbackState = 1;
                                statusMessage = "蓝牙耳机麦暂无声音，正在重建通话链路…";
                                stopCommunicationRouting();
                                if (closed) return bytesRead;
                                try {
                                    openWithFallback(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                                } catch (Throwable ignored) {
                                }
                            } else {
                                // Second silent window: phoneFallback makes findDevice skip
                                // Bluetooth, and the source reverts to the mode's default.
                                fallbackState = 2;
                                phoneFallback = true;
                                statusMessage = "蓝牙耳机麦无声，已自动切回手机麦";
                                stopCommunicationRouting();
                                if (closed) return bytesRead;
                                try {
                                    openWithFallback(voiceCallMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC);
                                } catch (Throwable ignored) {
                                }
                            }
                        } else {
                            // Voice was heard, so the check ends and the status text is cleared.
                            fallbackState = 2;
                            statusMessage = "";
                        }
                    }
                    // These bytes come from the previous recorder even when a new one was just
                    // opened.
                    return bytesRead;
                }
            if (silent) {
                silentStreak++;
                // After 60 consecutive silent reads, the next alternate is opened; the current
                // source is skipped but still uses up a slot, e.g. on MIC, slot 0 is skipped and
                // VOICE_RECOGNITION opens with switchCount ending at 2.
                if (silentStreak >= 60 && switchCount < 3) {
                    silentStreak = 0;
                    int[] alternates = {
                        MediaRecorder.AudioSource.MIC,
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MediaRecorder.AudioSource.UNPROCESSED
                    };
                    while (switchCount < 3) {
                        int alt = alternates[switchCount++];
                        if (alt == source) continue;
                        statusMessage = "麦克风无声，已自动切换录音源：" + AudioRoutingUtils.describeAudioSource(alt);
                        if (!closed) {
                            try {
                                // openRecord releases the old recorder first, so if alt fails the
                                // other sources are tried in turn.
                                openWithFallback(alt);
                            } catch (Throwable ignored) {
                            }
                        }
                        break;
                    }
                }
            } else {
                silentStreak = 0;
                // Only source-switch messages are cleared here; Bluetooth messages stay.
                if (statusMessage.startsWith("麦克风无声")) statusMessage = "";
            }
        }
        return bytesRead;
    }

    /**
     * On API 31+ sets the first Bluetooth communication device, returning early if it is already
     * current (commDeviceSet then stays false); older versions start SCO. Errors are swallowed.
     */
    public void startCommunicationRouting() {
        AudioManager am = audioManager;
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
                AudioDeviceInfo bt = null;
                if (devices != null) {
                    for (AudioDeviceInfo device : devices) {
                        if (AudioRoutingUtils.isBluetoothInput(device.getType())) {
                            bt = device;
                            break;
                        }
                    }
                }
                if (bt != null) {
                    AudioDeviceInfo current = am.getCommunicationDevice();
                    if (current != null && current.getId() == bt.getId()) return;
                    if (am.setCommunicationDevice(bt)) commDeviceSet = true;
                }
            } else {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                bluetoothScoOn = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * closed is set first so blocked reads and writes bail out instead of reopening; release runs
     * under lock so it cannot interleave with openRecord.
     */
    @Override
    public void close() {
        closed = true;
        synchronized (lock) {
            releaseRecord();
            stopCommunicationRouting();
        }
        AudioOutput out = audioOutput;
        if (out != null) out.close();
    }

    /**
     * Undoes only what the flags show was started; each flag is cleared even when the platform
     * call throws.
     */
    public void stopCommunicationRouting() {
        AudioManager am = audioManager;
        if (am == null) return;
        if (commDeviceSet) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    am.clearCommunicationDevice();
                } catch (Throwable ignored) {
                }
            }
            commDeviceSet = false;
        }
        if (bluetoothScoOn) {
            try {
                am.setBluetoothScoOn(false);
            } catch (Throwable ignored) {
            }
            try {
                am.stopBluetoothSco();
            } catch (Throwable ignored) {
            }
            bluetoothScoOn = false;
        }
    }

    /**
     * Replaces any current recorder: releases it, chooses and routes a device, builds and starts a
     * new AudioRecord, then publishes it. Throws IOException when closed or when initialisation or
     * start fails.
     */
    public void openRecord(int audioSource) throws IOException {
        synchronized (lock) {
            if (closed) throw new IOException("麦克风通道已关闭");
            // Releasing first keeps at most one AudioRecord and one set of effects alive.
            releaseRecord();
            AudioDeviceInfo device = findDevice(audioManager, sourceType, phoneFallback);
            bluetoothRouted = device != null && AudioRoutingUtils.isBluetoothInput(device.getType());
            deviceName = describeDevice(device);
            // Counters restart because the check windows belong to the recorder being replaced.
            sampleCount = 0;
            voicedCount = 0;
            silentStreak = 0;
            if (bluetoothRouted) {
                startCommunicationRouting();
            } else if (commDeviceSet || bluetoothScoOn) {
                stopCommunicationRouting();
            }
            int rate = 48000;
            int minBuf = AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least 160 ms of audio (48000 × 2 bytes × 160 / 1000 = 15360 bytes), or twice the
            // platform minimum if that is larger.
            int bufferSize = Math.max(rate * 2 * 160 / 1000, minBuf > 0 ? minBuf * 2 : 0);
            AudioRecord ar = new AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .build();
            if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
                try {
                    ar.release();
                } catch (Throwable ignored) {
                }
                throw new IOException("麦克风初始化失败（源 " + audioSource + "）");
            }
            // The preferred device is a request; failures are ignored and the routed device is
            // read back below.
            if (device != null) {
                try {
                    ar.setPreferredDevice(device);
                } catch (Throwable ignored) {
                }
            }
            // Effects are bound to this recorder's session and released with it in releaseRecord.
            if (voiceCallMode || audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
                int sess = ar.getAudioSessionId();
                try {
                    if (AcousticEchoCanceler.isAvailable()) {
                        echoCanceler = AcousticEchoCanceler.create(sess);
                        if (echoCanceler != null) echoCanceler.setEnabled(true);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (NoiseSuppressor.isAvailable()) {
                        noiseSuppressor = NoiseSuppressor.create(sess);
                        if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
                    }
                } catch (Throwable ignored) {
                }
            }
            ar.startRecording();
            if (ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    ar.stop();
                } catch (Throwable ignored) {
                }
                try {
                    ar.release();
                } catch (Throwable ignored) {
                }
                throw new IOException("麦克风未启动采集（源 " + audioSource + "）");
            }
            // Published only after recording is confirmed, so read never sees a half-started
            // recorder.
            recorder = ar;
            source = audioSource;
            try {
                // The routed device replaces the label unless it is a virtual device.
                AudioDeviceInfo routed = ar.getRoutedDevice();
                if (routed != null && !AudioRoutingUtils.isVirtualDevice(routed.getType())) {
                    deviceName = describeDevice(routed);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Tries each source in order and keeps the first that starts. VOICE_COMMUNICATION is tried
     * first with four candidates; any other preferred source is followed by MIC,
     * VOICE_RECOGNITION, UNPROCESSED and VOICE_COMMUNICATION, so it may be tried twice. The last
     * failure is rethrown.
     */
    public void openWithFallback(int preferredSource) throws IOException {
        int[] sources = preferredSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                ? new int[]{
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        MediaRecorder.AudioSource.MIC,
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MediaRecorder.AudioSource.UNPROCESSED
                }
                : new int[]{
                        preferredSource,
                        MediaRecorder.AudioSource.MIC,
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MediaRecorder.AudioSource.UNPROCESSED,
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION
                };
        IOException last = null;
        for (int audioSource : sources) {
            try {
                openRecord(audioSource);
                return;
            } catch (IOException e) {
                last = e;
            } catch (RuntimeException e) {
                // The platform builder refuses a source it can't open by throwing.
                last = new IOException("麦克风初始化失败（源 " + audioSource + "）", e);
            }
        }
        throw last != null ? last : new IOException("手机麦克风初始化失败");
    }

    /**
     * Collects input device types and lets pickInputDevice choose; no inputs, an out-of-range
     * index or any exception yields null, which means the system default.
     */
    public static AudioDeviceInfo findDevice(AudioManager am, int portInputType, boolean disableBluetooth) {
        if (am == null) return null;
        try {
            AudioDeviceInfo[] inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            if (inputs == null || inputs.length == 0) return null;
            int[] candidates = new int[inputs.length];
            for (int i = 0; i < inputs.length; i++) candidates[i] = inputs[i].getType();
            int preferred = AudioRoutingUtils.pickInputDevice(candidates, portInputType, disableBluetooth);
            if (preferred >= 0 && preferred < inputs.length) return inputs[preferred];
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Fields are nulled before release so other threads do not pick up released objects; effects
     * go before the recorder they are attached to.
     */
    public void releaseRecord() {
        AudioEffect echo = echoCanceler;
        echoCanceler = null;
        if (echo != null) {
            try {
                echo.release();
            } catch (Throwable ignored) {
            }
        }
        AudioEffect noise = noiseSuppressor;
        noiseSuppressor = null;
        if (noise != null) {
            try {
                noise.release();
            } catch (Throwable ignored) {
            }
        }
        AudioRecord ar = recorder;
        recorder = null;
        if (ar != null) {
            try {
                ar.stop();
            } catch (Exception ignored) {
            }
            try {
                ar.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** 运行中切换输入源。 */
    public void setInputSource(int portInputType) {
        // Resets the whole Bluetooth check and silence state so the new input gets a fresh check;
        // switchCount is left as is.
        int mode = AudioRoutingUtils.normalizeInputChannel(portInputType);
        synchronized (lock) {
            sourceType = mode;
            phoneFallback = false;
            fallbackState = 0;
            sampleCount = 0;
            voicedCount = 0;
            silentStreak = 0;
            statusMessage = "";
            AudioRecord ar = recorder;
            // Without a live recorder only the stored mode changes, and it applies at the next
            // openRecord.
            if (ar == null || closed) return;
            // The running recorder is redirected with setPreferredDevice rather than rebuilt, so
            // source and effects stay unchanged.
            AudioDeviceInfo newDevice = findDevice(audioManager, mode, false);
            boolean nowBluetooth = newDevice != null && AudioRoutingUtils.isBluetoothInput(newDevice.getType());
            bluetoothRouted = nowBluetooth;
            if (!nowBluetooth && (commDeviceSet || bluetoothScoOn)) {
                stopCommunicationRouting();
            } else if (nowBluetooth) {
                startCommunicationRouting();
            }
            deviceName = describeDevice(newDevice);
            if (newDevice != null) {
                try {
                    ar.setPreferredDevice(newDevice);
                } catch (Throwable ignored) {
                }
            }
        }
    }

}
