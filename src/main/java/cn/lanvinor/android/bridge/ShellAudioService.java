/*
 * The audio bridge, run by Shizuku as a user service in the shell's process. A session captures
 * the microphone into ringBuffer, pumps it to the app through the captureOut pipe (ViewUpdateTask
 * mode 2), and reads the changed voice from the injectIn pipe into inputSink (mode 3), which holds
 * the newest second of the voice handed to the virtual microphone. Starting a session or stopping
 * ends the previous one: its threads see isSessionCurrent turn false.
 */
package cn.lanvinor.android.bridge;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.Closeable;

import app.audio.output.VoiceRecorder;
import app.callback.ViewUpdateTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShellAudioService extends IAudioBridge.Stub {
    /** 1 while a session runs, else 0. */
    public static volatile int STATE;
    public final Object lock = new Object();
    /** One second of captured microphone audio on its way to the app. */
    public final RingBuffer ringBuffer = new RingBuffer(96000);
    /** One second of the changed voice received from the app. */
    public final RingBuffer inputSink = new RingBuffer(96000);
    /** When the injected voice last went above the silence threshold. */
    public volatile long lastVoiceTime;
    private final AudioManager audioManager;
    private int session;
    private int inputChannel;
    private AudioRecord recorder;
    private Closeable captureStream;
    private Closeable injectStream;
    private String lastError = "";

    public ShellAudioService(Context context) {
        audioManager = context.getSystemService(AudioManager.class);
    }

    @Override
    public void start(ParcelFileDescriptor captureOut, ParcelFileDescriptor injectIn, int channel) {
        synchronized (lock) {
            stop();
            int id = ++session;
            inputChannel = AudioRoutingUtils.normalizeInputChannel(channel);
            lastError = "";
            ringBuffer.clear();
            inputSink.clear();
            int minBytes = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes * 2, 7680));
            routeInput(record);
            record.startRecording();
            recorder = record;
            STATE = 1;
            ParcelFileDescriptor.AutoCloseOutputStream capture = new ParcelFileDescriptor.AutoCloseOutputStream(captureOut);
            ParcelFileDescriptor.AutoCloseInputStream inject = new ParcelFileDescriptor.AutoCloseInputStream(injectIn);
            captureStream = capture;
            injectStream = inject;
            startThread("bridge-capture", () -> capture(id, record));
            startThread("bridge-pump", new ViewUpdateTask(this, id, capture, 2));
            startThread("bridge-inject", new ViewUpdateTask(this, id, inject, 3));
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            session++;
            STATE = 0;
            AudioRecord record = recorder;
            recorder = null;
            if (record != null) {
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
                record.release();
            }
            // Closing the pipes ends the app's reads and this side's blocked reads.
            for (Closeable stream : new Closeable[]{captureStream, injectStream}) {
                try {
                    if (stream != null) stream.close();
                } catch (Throwable ignored) {
                }
            }
            captureStream = null;
            injectStream = null;
            lock.notifyAll();
        }
    }

    @Override
    public void setInputChannel(int channel) {
        synchronized (lock) {
            inputChannel = AudioRoutingUtils.normalizeInputChannel(channel);
            if (recorder != null) routeInput(recorder);
        }
    }

    @Override
    public String getStatus() {
        boolean running = STATE == 1;
        try {
            return new JSONObject().put("running", running)
                    .put("targetOnVirtualMic", running && SystemClock.elapsedRealtime() - lastVoiceTime < 1500L)
                    .put("error", lastError).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Runs a shell command in this (shell) process and reports whether it exited with 0. */
    @Override
    public boolean runCommand(String command) {
        try {
            return new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSessionCurrent(int id) {
        synchronized (lock) {
            return id == session && STATE == 1;
        }
    }

    /** A failing pump or reader ends its session; errors of an older session are dropped. */
    public void onStreamError(int id, Exception error) {
        synchronized (lock) {
            if (!isSessionCurrent(id)) return;
            lastError = String.valueOf(error.getMessage());
            stop();
        }
    }

    private void routeInput(AudioRecord record) {
        try {
            record.setPreferredDevice(VoiceRecorder.findDevice(audioManager, inputChannel, false));
        } catch (Throwable ignored) {
        }
    }

    private void capture(int id, AudioRecord record) {
        byte[] buffer = new byte[3840];
        while (isSessionCurrent(id)) {
            int count = record.read(buffer, 0, buffer.length);
            if (count > 0) {
                ringBuffer.push(count, buffer);
                synchronized (lock) {
                    lock.notifyAll();
                }
            } else {
                SystemClock.sleep(10L);
            }
        }
    }

    private static void startThread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
