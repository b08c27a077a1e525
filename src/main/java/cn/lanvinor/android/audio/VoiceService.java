/*
 * The foreground service that runs the voice change. onStartCommand takes the options the screen
 * put in the intent and starts one run on a worker thread: it reads the cloud order, opens the
 * audio (the phone's microphone and media output in preview mode; the Shizuku bridge in inject
 * mode) and streams it through CloudTransport to the node the order names. Stopping the service
 * ends the run. currentStatus() is the snapshot the screens poll once a second.
 */
package cn.lanvinor.android.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.audio.output.AudioOutput;
import app.audio.output.AudioPipe;
import app.audio.output.AudioStream;
import app.audio.output.CloudTransport;
import app.audio.output.VoiceRecorder;
import app.callback.DeferredTask;
import app.callback.ResultConsumer;
import app.callback.VoiceTask;
import app.voice.SessionApiClient;
import app.voice.VoiceEndpoint;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.bridge.AudioRoutingUtils;
import cn.lanvinor.android.bridge.BridgeDeathRecipient;
import cn.lanvinor.android.bridge.BridgeSession;
import cn.lanvinor.android.bridge.IAudioBridge;
import cn.lanvinor.android.bridge.ShellAudioService;
import cn.lanvinor.android.bridge.UserServiceConnection;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

/**
 * Keeps the run's state in static volatile fields so that currentStatus, setMicGain and
 * setLiveMonitor work without binding to the service. phase moves from idle to starting in
 * onStartCommand, then to streaming once the worker's CloudTransport has started, and to error
 * through fail. Teardown from the worker, the bridge death callback and onDestroy all goes through
 * release. release sets the stopped flag first, so a worker that reaches its start check after a
 * stop throws and reports nothing. transport, audioStream, monitor and bridgeSession are each read
 * into a local and cleared before closing, so a second release finds nothing left to close.
 */
public final class VoiceService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; static callers read it into a local once, and a
     * null there means no service exists.
     */
    public static volatile VoiceService instance;
    public static volatile int inputChannel;
    public static volatile int outputChannel;
    public static volatile String inputDeviceName = "";
    public static volatile String outputDeviceName = "";
    /**
     * A percentage that openRecorder reads from the preview output; outputMuted is derived from it
     * being zero.
     */
    public static volatile int outputVolume = 100;
    public static volatile boolean outputMuted;
    /** idle, starting, streaming or error. */
    private static volatile String phase = "idle";
    /**
     * Only "inject" selects the Shizuku bridge; any other requested value, including none, is
     * stored as "preview".
     */
    private static volatile String mode = "preview";
    private static volatile String message = "";
    /**
     * Read from the intent and, in this class, only reported back in the status.
     */
    private static volatile boolean compatRecord;
    /**
     * Static so setMicGain and currentStatus can reach the running transport; run sets it only
     * after the stream opened, and release clears it before closing it.
     */
    private static volatile CloudTransport transport;

    public volatile BridgeSession bridgeSession;
    public volatile AudioStream audioStream;
    /** The AudioPipe of inject mode, which can also play the voice locally (live monitor). */
    public volatile AudioStream monitor;
    /**
     * Set by release and never cleared; run checks it before starting the transport and before
     * reporting a failure.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    /**
     * "starting" counts as active, so a second start intent that arrives while the node is still
     * being reached is ignored.
     */
    public static boolean isActive() {
        return "starting".equals(phase) || "streaming".equals(phase);
    }

    /**
     * Any failure is swallowed, so the status keeps whatever was added before it; for example, a
     * bridge whose getStatus throws leaves out "bridge" but keeps phase, mode and metrics.
     */
    public static JSONObject currentStatus() {
        JSONObject status = new JSONObject();
        try {
            status.put("phase", phase).put("mode", mode).put("compatRecord", compatRecord)
                    .put("micDevice", inputDeviceName).put("outputDevice", outputDeviceName)
                    .put("outputVolume", outputVolume).put("outputMuted", outputMuted);
            if (!message.isEmpty()) status.put("message", message);
            CloudTransport running = transport;
            if (running != null) status.put("metrics", running.stats());
            VoiceService service = instance;
            BridgeSession session = service == null ? null : service.bridgeSession;
            if (session != null) {
                // The bridge reports JSON text; its targetOnVirtualMic is copied to the top level
                // as targetRecording, false when absent.
                JSONObject bridge = new JSONObject(session.audioBridge.getStatus());
                status.put("bridge", bridge).put("targetRecording", bridge.optBoolean("targetOnVirtualMic"));
            }
        } catch (Exception ignored) {
        }
        return status;
    }

    public static void setMicGain(int percent) {
        CloudTransport running = transport;
        // Gain 250 becomes 2.5f, and 20 is clamped to 50 and becomes 0.5f; without a running
        // transport nothing changes.
        if (running != null) running.micGain = AudioRoutingUtils.clampGain(percent) / 100f;
    }

    public static void setLiveMonitor(boolean enabled) {
        VoiceService service = instance;
        // Does nothing when no service exists; otherwise the change runs on its own thread, off
        // the caller's.
        if (service != null) new Thread(new VoiceTask(service, enabled, 2), "voice-monitor").start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification and startForeground run on every start command, before the active
        // check, so even an ignored or null intent leaves the service in the foreground.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("voice", "实时变声", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "voice")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("实时变声运行中").setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the foreground service is declared with the microphone type.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(1, notification);
        }
        // A null intent or a run already in progress returns here without touching the stored
        // options.
        if (isActive() || intent == null) return START_NOT_STICKY;
        String requested = intent.getStringExtra("mode");
        mode = "inject".equals(requested) ? "inject" : "preview";
        compatRecord = intent.getBooleanExtra("compatRecord", false);
        inputChannel = AudioRoutingUtils.normalizeInputChannel(intent.getIntExtra("inputChannel", 0));
        outputChannel = AudioRoutingUtils.normalizeOutputChannel(intent.getIntExtra("outputChannel", 0));
        int micGain = intent.getIntExtra("micGainPercent", 100);
        boolean denoise = intent.getBooleanExtra("denoiseMode", false);
        boolean liveMonitor = intent.getBooleanExtra("liveMonitor", false);
        // phase and message are set before the worker starts, so a poll right after the intent
        // already sees starting.
        phase = "starting";
        message = "正在连接云端节点…";
        Thread worker = new Thread(() -> run(micGain, denoise, liveMonitor), "voice-service");
        // A daemon thread, so it does not keep the process alive on its own.
        worker.setDaemon(true);
        worker.start();
        return START_NOT_STICKY;
    }

    private void run(int micGain, boolean denoise, boolean liveMonitor) {
        try {
            SessionApiClient client = new SessionApiClient(this);
            // The account's identity names this device in the audio packets.
            client.loadCurrentUser();
            JSONObject order = client.getCurrentOrder();
            // The order must be a special_mobile cloud that names the node; otherwise the run
            // fails with this message before any audio is opened.
            if (!VoiceEndpoint.isVoiceCloud(order)) {
                throw new IOException("当前云端不支持手机实时变声，请先分配云端");
            }
            // A malformed uuid in the order or user id throws here and ends in the catch below
            // like any other failure.
            VoiceEndpoint endpoint = new VoiceEndpoint(order.getString("ip"), order.getInt("port"),
                    UUID.fromString(order.getString("uuid")), UUID.fromString(client.identity.userId));
            AudioStream stream = "inject".equals(mode) ? openBridge(liveMonitor) : openRecorder(denoise);
            // Stored before the transport exists, so release can close the stream by itself if the
            // run stops at this point.
            audioStream = stream;
            CloudTransport cloud = new CloudTransport(endpoint, stream, micGain, new ResultConsumer(this, 2));
            transport = cloud;
            // A stop during connection has set stopped; throwing lets the catch drop the error
            // instead of reporting it.
            if (stopped.get()) throw new IOException("已停止");
            cloud.start();
            phase = "streaming";
            message = "变声已开启";
        } catch (Exception e) {
            // After a stop the failure is expected and dropped; otherwise fail records a readable
            // message and ends the service.
            if (!stopped.get()) fail(MainActivity.friendlyError(e));
        }
    }

    private AudioStream openRecorder(boolean denoise) throws IOException {
        VoiceRecorder recorder = new VoiceRecorder(this, inputChannel, outputChannel, denoise);
        inputDeviceName = recorder.deviceName;
        AudioOutput out = recorder.audioOutput;
        outputDeviceName = out.getRouteName();
        outputVolume = out.getVolumePercent();
        // Muted is inferred only from a zero volume.
        outputMuted = outputVolume == 0;
        return recorder;
    }

    /**
     * Binds ShellAudioService through Shizuku (on the main thread, as the library asks) and hands it
     * two pipes: the microphone it captures comes back through the first, and the changed voice
     * goes to it through the second.
     */
    private AudioStream openBridge(boolean liveMonitor) throws Exception {
        CompletableFuture<IBinder> connected = new CompletableFuture<>();
        UserServiceConnection connection = new UserServiceConnection(connected);
        Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(new ComponentName(this, ShellAudioService.class))
                .daemon(false).processNameSuffix("audio").tag("audio-bridge").version(1);
        AtomicBoolean cancelled = new AtomicBoolean();
        // cancelled goes to the posted task and is set below if the wait gives up.
        new Handler(Looper.getMainLooper()).post(new DeferredTask(cancelled, args, connection, connected, 1));
        IBinder binder;
        try {
            // Waits at most 8 seconds; a timeout, a failed connection or an interrupt all become
            // the same IOException.
            binder = connected.get(8, TimeUnit.SECONDS);
        } catch (Exception e) {
            cancelled.set(true);
            throw new IOException("Shizuku 音频桥未连接，请确认 Shizuku 正在运行并已授权", e);
        }
        IAudioBridge bridge = IAudioBridge.Stub.asInterface(binder);
        BridgeDeathRecipient death = new BridgeDeathRecipient(this);
        // If the bridge process dies, the recipient ends this run through fail.
        binder.linkToDeath(death, 0);
        // Stored before the pipes are made, so release can unbind the session even if pipe
        // creation or start throws.
        bridgeSession = new BridgeSession(bridge, binder, "audio-bridge", args, connection, death);
        ParcelFileDescriptor[] capture = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] inject = ParcelFileDescriptor.createPipe();
        // The bridge gets the capture write end and the inject read end; this side keeps
        // capture[0] to read the microphone and inject[1] to write the changed voice.
        bridge.start(capture[1], inject[0], inputChannel);
        // A remote bridge holds its own copies of the ends it was given.
        if (binder.queryLocalInterface(IAudioBridge.DESCRIPTOR) == null) {
            capture[1].close();
            inject[0].close();
        }
        AudioPipe pipe = new AudioPipe(this, capture[0], inject[1], liveMonitor, outputChannel);
        monitor = pipe;
        inputDeviceName = AudioRoutingUtils.inputChannelName(inputChannel);
        return pipe;
    }

    /** Ends the run with an error message that the status keeps until the next start. */
    public void fail(String error) {
        // A null error becomes the generic interruption message.
        message = error == null ? "变声已中断" : error;
        phase = "error";
        // Closing here means onDestroy's later release finds every field cleared and closes
        // nothing twice.
        release();
        stopSelf();
    }

    private void release() {
        stopped.set(true);
        CloudTransport cloud = transport;
        transport = null;
        // With a transport only it is closed; the stream is closed directly only when no transport
        // was created.
        if (cloud != null) {
            cloud.close();
        } else {
            AudioStream stream = audioStream;
            try {
                if (stream != null) stream.close();
            } catch (Exception ignored) {
            }
        }
        audioStream = null;
        monitor = null;
        BridgeSession session = bridgeSession;
        bridgeSession = null;
        // The session is released last, after the stream that uses its pipes.
        if (session != null) session.release();
    }

    @Override
    public void onDestroy() {
        release();
        // A stop while starting or streaming returns to idle; an error phase and its message stay
        // for the screens to show.
        if (isActive()) {
            phase = "idle";
            message = "";
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; control goes through start intents and the static methods.
        return null;
    }
}
