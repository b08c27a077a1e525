/*
 * The floating live window over other apps: a bubble that opens a small control panel (voices,
 * start/stop, pitch, mic gain, output mode, live monitor, denoise, pass-through, cloud allocation).
 * It keeps the cloud order (allocInfo) and the voice-changer info (voiceInfo) that the screens
 * hand it, runs its network calls on one worker thread, and tells the main screen through
 * stateListener when it changed something. The bubble docks to a screen edge and dims when idle.
 */
package cn.lanvinor.android.ui;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.BackgroundTask;
import app.callback.DeferredTask;
import app.callback.PeriodicUpdater;
import app.eq.ConfigParser;
import app.eq.ConvertOptions;
import app.eq.FloatMoveAnimator;
import app.eq.FloatSettingTask;
import app.eq.FloatTouchListener;
import app.eq.LiveFloatTask;
import app.eq.ModelInfo;
import app.eq.RetryTask;
import app.eq.RunnableClickListener;
import app.eq.VoiceSwitchTask;
import app.voice.SessionApiClient;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.bridge.AudioRoutingUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds the overlay window's whole state in public fields so that helper tasks (LiveFloatTask,
 * FloatSettingTask, RetryTask and others) can read and change it. onCreate restores the dock side,
 * height and output mode from live_float_prefs, adds the window, posts a PeriodicUpdater, queues a
 * first voice sync and arms the dim timer. onDestroy reverses this and runs stateListener once.
 * Cloud calls go to the single worker. refreshUi rebuilds the panel only when a key made from
 * every value it shows has changed.
 */
public final class LiveFloatService extends Service {
    /**
     * Set true in onCreate and false in onDestroy; it is static so other code can test it without
     * binding.
     */
    public static volatile boolean running;
    /**
     * Only setEnabled writes this, so it follows the saved "float_window_on" choice rather than
     * whether the service is alive.
     */
    public static volatile boolean floatWindowOn;
    /**
     * Starts as an empty object, and setInfo never stores null, so readers can parse it without a
     * null check.
     */
    public static volatile JSONObject allocInfo = new JSONObject();
    public static volatile JSONObject voiceInfo = new JSONObject();
    /** Posted to the main thread when the float changed something the main screen shows. */
    public static volatile Runnable stateListener;

    /**
     * Main-thread handler for the dim timer, delayed tasks and listener posts; onDestroy clears
     * everything queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With one thread, queued cloud jobs run one at a time in the order they were submitted;
     * onDestroy's shutdownNow interrupts the running job and drops the queued ones.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Held by one cloud job at a time (allocation, start flow, voice switch). */
    public final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Set by syncVoices through compareAndSet, so a second sync is ignored while one is pending;
     * it also feeds the panel's state key and the sync button label.
     */
    public final AtomicBoolean loadingVoices = new AtomicBoolean();
    /** Any LiveFloatTask code without its own case dims the bubble. */
    public final Runnable autoHide = new LiveFloatTask(this, 99);
    public SessionApiClient accountManager;
    public WindowManager windowManager;
    /**
     * gravity is TOP|START, so x and y are the window's top-left offset in pixels.
     */
    public WindowManager.LayoutParams windowParams;
    public LinearLayout rootLayout;
    public TextView bubble;
    public LinearLayout panel;
    public ValueAnimator animator;
    /**
     * While true, scheduleAutoHide posts nothing, so an open panel never dims.
     */
    public boolean panelOpen;
    public boolean dimmed;
    /**
     * Read from "lf_right", defaulting to the right edge.
     */
    public boolean alignRight;
    public int savedY;
    /** The state the panel was last built for; "" forces the next rebuild. */
    public String lastStateKey = "";
    /** "inject" or "preview", kept as "lf_mode" in live_float_prefs. */
    public String outputMode;
    /**
     * The last text passed to showHint; it is part of the state key and, when not empty, a second
     * line of the panel's label.
     */
    public String hint = "";

    /**
     * A null argument keeps the current object, so a caller can replace just one of the two.
     */
    public static void setInfo(JSONObject alloc, JSONObject voice) {
        if (alloc != null) allocInfo = alloc;
        if (voice != null) voiceInfo = voice;
    }

    /** Saves the choice as "float_window_on" and starts or stops the window. */
    public static void setEnabled(Context context, boolean enabled) {
        // apply writes in the background; the static flag and the service start or stop follow at
        // once.
        AudioInjector.prefs(context).edit().putBoolean("float_window_on", enabled).apply();
        floatWindowOn = enabled;
        Intent intent = new Intent(context, LiveFloatService.class);
        if (enabled) context.startService(intent);
        else context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        accountManager = new SessionApiClient(this);
        windowManager = getSystemService(WindowManager.class);
        SharedPreferences prefs = getSharedPreferences("live_float_prefs", MODE_PRIVATE);
        alignRight = prefs.getBoolean("lf_right", true);
        // The default is 160dp from the top; dp needs resources, so it is computed here rather
        // than in a field initializer.
        savedY = prefs.getInt("lf_y", dp(160f));
        // A saved mode wins; only without one does the result of canInject pick "inject" over
        // "preview".
        outputMode = prefs.getString("lf_mode", AudioInjector.canInject(this) ? "inject" : "preview");
        // The window is built first because the periodic update, the sync and the dim timer all
        // reach bubble, panel or rootLayout.
        buildWindow();
        mainHandler.post(new PeriodicUpdater(this, 1));
        syncVoices(false);
        scheduleAutoHide();
    }

    /**
     * The 46dp bubble sits above a 268dp panel hidden with GONE, so the window wraps only the
     * bubble until the panel opens.
     */
    private void buildWindow() {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // END gravity keeps the bubble against the right edge when the wider panel is shown below
        // it.
        rootLayout.setGravity(alignRight ? Gravity.END : Gravity.START);
        bubble = new TextView(this);
        bubble.setText("变声");
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(getColor(R.color.text_primary));
        bubble.setBackgroundResource(R.drawable.bg_pill);
        bubble.setAlpha(0.94f);
        rootLayout.addView(bubble, new LinearLayout.LayoutParams(dp(46f), dp(46f)));
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(getColor(R.color.surface_float));
        panel.setPadding(dp(10f), dp(8f), dp(10f), dp(8f));
        panel.setVisibility(LinearLayout.GONE);
        rootLayout.addView(panel, new LinearLayout.LayoutParams(dp(268f), ViewGroup.LayoutParams.WRAP_CONTENT));
        // One-element arrays let the touch listener and the DeferredTask share the same mutable
        // flags.
        boolean[] moved = {false};
        boolean[] longPressed = {false};
        bubble.setOnTouchListener(new FloatTouchListener(this, new float[2], new int[2], moved, longPressed,
                new DeferredTask(this, moved, longPressed, bubble, 2)));
        // TYPE_APPLICATION_OVERLAY draws above other apps; FLAG_NOT_FOCUSABLE leaves key input to
        // the app underneath; TRANSLUCENT allows the bubble's alpha.
        windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.START;
        // Docked right, x is the screen width minus the bubble; at density 3 on a 1080px screen
        // that is 1080 - 138 = 942.
        windowParams.x = alignRight ? getScreenSize()[0] - dp(46f) : 0;
        windowParams.y = savedY;
        windowManager.addView(rootLayout, windowParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; the window comes back only
        // through another start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Removing every callback keeps autoHide and delayed tasks from running against the views
        // nulled below.
        mainHandler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        // Cancelling stops the update listener from moving a window that is about to be removed.
        if (animator != null) animator.cancel();
        if (rootLayout != null) {
            try {
                windowManager.removeView(rootLayout);
            } catch (Throwable ignored) {
            }
        }
        // refreshUi, updateWindowLayout and repositionBubble return early on these nulls, which
        // covers callbacks that still arrive.
        rootLayout = null;
        bubble = null;
        windowParams = null;
        // The volatile field is read once so a concurrent clear cannot cause a null call;
        // onDestroy runs on the main thread, so the listener is run directly instead of posted.
        Runnable listener = stateListener;
        if (listener != null) listener.run();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int dp(float value) {
        // Rounds to whole pixels: 46dp at density 2.75 is 126.5, which rounds to 127.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public int[] getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public void updateWindowLayout() {
        if (rootLayout == null || windowParams == null) return;
        try {
            windowManager.updateViewLayout(rootLayout, windowParams);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancelling first stops two animations from fighting over the position; each frame hands the
     * fraction from 0 to 1 and both endpoints to FloatMoveAnimator.
     */
    public void animatePosition(int startX, int endX, int startY, int endY, long duration) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.addUpdateListener(new FloatMoveAnimator(this, startX, endX, startY, endY));
        animator.start();
    }

    /** Docks the window to its side, keeping it on screen below the status bar. */
    public void repositionBubble(boolean animate) {
        if (rootLayout == null || windowParams == null) return;
        int[] screen = getScreenSize();
        // Before the first layout the size is 0, so the bubble's 46dp is used.
        int width = rootLayout.getWidth() > 0 ? rootLayout.getWidth() : dp(46f);
        int height = rootLayout.getHeight() > 0 ? rootLayout.getHeight() : dp(46f);
        // The whole window's width is used, so an open panel stays on screen; the max with 0 pins
        // a window wider than the screen to the left edge.
        int x = alignRight ? Math.max(0, screen[0] - width) : 0;
        // Clamps y to between 24dp and the screen height minus the window height, and the lower
        // bound wins if the window is taller than the screen. At density 3 with a 2400px screen
        // and a 138px window the range is 72 to 2262, so y = 10 becomes 72.
        int y = Math.max(dp(24f), Math.min(Math.max(dp(24f), screen[1] - height), windowParams.y));
        if (animate) {
            animatePosition(windowParams.x, x, windowParams.y, y, 200L);
        } else {
            windowParams.x = x;
            windowParams.y = y;
            updateWindowLayout();
        }
    }

    public void scheduleAutoHide() {
        // Removing first restarts the 3.5 s timer on each call instead of stacking posts.
        mainHandler.removeCallbacks(autoHide);
        if (!panelOpen) mainHandler.postDelayed(autoHide, 3500L);
    }

    public void setPanelOpen(boolean open) {
        if (panel == null) return;
        panelOpen = open;
        panel.setVisibility(open ? LinearLayout.VISIBLE : LinearLayout.GONE);
        if (open) {
            dimmed = false;
            bubble.setAlpha(0.94f);
            // Clearing the key and forcing the rebuild makes the panel reflect current state every
            // time it opens.
            lastStateKey = "";
            refreshUi(true);
        }
        rootLayout.post(new LiveFloatTask(this, 0));
        scheduleAutoHide();
    }

    public void showHint(String text) {
        // hint is set before the refresh so the rebuilt label shows it; a repeat of the same text
        // leaves the key unchanged and skips the rebuild.
        hint = text;
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        refreshUi(false);
    }

    public void notifyRefresh() {
        Runnable listener = stateListener;
        // Posted rather than run, so the listener is on the main thread even when this is called
        // from the worker.
        if (listener != null) mainHandler.post(listener);
    }

    public void openMainActivity() {
        setPanelOpen(false);
        // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; REORDER_TO_FRONT
        // reuses an existing instance instead of stacking a new one.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /** Reloads the order and voices on the worker; one load at a time. */
    public void syncVoices(boolean announce) {
        // Only the caller that flips false to true queues a job; the rest return at once without
        // one.
        if (loadingVoices.compareAndSet(false, true)) worker.execute(new FloatSettingTask(this, announce, 7));
    }

    /** Starts the voice service with the options saved by the main screen and this window. */
    public void startVoice() {
        SharedPreferences prefs = AudioInjector.prefs(this);
        // The mode comes from this window, and the other options from the shared prefs; the
        // channels are normalized before they are sent.
        Intent intent = new Intent(this, VoiceService.class)
                .putExtra("mode", outputMode)
                .putExtra("target", "auto")
                .putExtra("compatRecord", prefs.getBoolean("compat_record", false))
                .putExtra("inputChannel", AudioRoutingUtils.normalizeInputChannel(prefs.getInt("input_channel", 0)))
                .putExtra("outputChannel", AudioRoutingUtils.normalizeOutputChannel(prefs.getInt("output_channel", 0)))
                .putExtra("micGainPercent", AudioInjector.getMicGain(this))
                .putExtra("denoiseMode", prefs.getBoolean("denoise_mode", false))
                .putExtra("liveMonitor", prefs.getBoolean("live_monitor", false));
        try {
            startForegroundService(intent);
            showHint("正在开启变声…");
        } catch (Exception e) {
            // Any start failure, such as a refused foreground start, becomes a hint instead of an
            // exception.
            showHint(MainActivity.friendlyError(e));
        }
        notifyRefresh();
        mainHandler.postDelayed(new LiveFloatTask(this, 13), 200L);
    }

    public void adjustPitch(int delta) {
        ModelInfo model = ConfigParser.findModelSlot(voiceInfo);
        // A pitch change needs both a selected model and a running cloud allocation.
        if (model == null || !ConfigParser.isServiceRunning(allocInfo)) {
            showHint("请先分配云端并选择音色");
            return;
        }
        // The new value is the current semitones plus delta, clamped to -24..24; at 23 with delta
        // +2 it becomes 24. The hint appears before the worker applies it.
        int pitch = Math.max(-24, Math.min(24, ConfigParser.parseConvertOptions(voiceInfo, model).tranSemitones + delta));
        showHint("音调 " + ConfigParser.formatSemitones(pitch));
        worker.execute(new RetryTask(this, pitch, 1));
    }

    public void adjustGain(int delta) {
        // The gain is saved and sent to a running voice service at once on this thread, with no
        // worker job.
        int gain = AudioRoutingUtils.clampGain(AudioInjector.getMicGain(this) + delta);
        AudioInjector.saveMicGain(this, gain);
        if (VoiceService.isActive()) VoiceService.setMicGain(gain);
        showHint("麦克风增益：" + ConfigParser.formatRatio(gain));
        notifyRefresh();
        refreshUi(true);
    }

    /** Repaints the bubble, and rebuilds the open panel when its state changed or when forced. */
    public void refreshUi(boolean force) {
        if (rootLayout == null) return;
        boolean live = VoiceService.isActive();
        bubble.setText(live ? "变声中" : "变声");
        bubble.setBackgroundResource(live ? R.drawable.bg_pill_live : R.drawable.bg_pill);
        if (!panelOpen) return;
        SharedPreferences prefs = AudioInjector.prefs(this);
        boolean monitor = prefs.getBoolean("live_monitor", false);
        boolean denoise = prefs.getBoolean("denoise_mode", false);
        int gain = AudioInjector.getMicGain(this);
        // The key joins every value the panel shows; the JSON objects go in through toString, so
        // any change to their contents forces a rebuild.
        String key = live + "|" + outputMode + "|" + voiceInfo + "|" + allocInfo
                + "|" + monitor + denoise + gain + busy.get() + loadingVoices.get() + "|" + hint;
        // An unchanged key costs only the string building; no model parsing and no view work.
        if (!force && key.equals(lastStateKey)) return;
        ModelInfo model = ConfigParser.findModelSlot(voiceInfo);
        ConvertOptions options = ConfigParser.parseConvertOptions(voiceInfo, model);
        lastStateKey = key;
        // Each rebuild starts from an empty panel, so the buttons capture the current live,
        // monitor, denoise and options values.
        panel.removeAllViews();
        label((live ? "变声中" : "未开始") + " · " + (model == null ? "未选音色" : model.name)
                + (hint.isEmpty() ? "" : "\n" + hint));
        LinearLayout voices = new LinearLayout(this);
        ArrayList<?> models = ConfigParser.parseModelSlots(voiceInfo);
        for (Object item : models) {
            // parseModelSlots returns a raw ArrayList, so each entry is cast.
            ModelInfo each = (ModelInfo) item;
            TextView chip = button(voices, each.name, new VoiceSwitchTask(this, each, 0));
            // The chip is marked by slotIndex, not by name or object identity.
            chip.setSelected(model != null && model.slotIndex == each.slotIndex);
        }
        // The scrolling voice row is added only when there is at least one model.
        if (!models.isEmpty()) {
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.addView(voices);
            panel.addView(scroll);
        }
        LinearLayout controls = row();
        button(controls, live ? "停止变声" : "开始变声", new FloatSettingTask(this, live, 4));
        button(controls, "inject".equals(outputMode) ? "传给任意软件" : "本机试听", new LiveFloatTask(this, 25));
        LinearLayout pitch = row();
        button(pitch, "音调 -", new LiveFloatTask(this, 7));
        button(pitch, ConfigParser.formatSemitones(options.tranSemitones), new LiveFloatTask(this, 13));
        button(pitch, "音调 +", new LiveFloatTask(this, 8));
        LinearLayout gainRow = row();
        button(gainRow, "增益 -", new LiveFloatTask(this, 9));
        button(gainRow, ConfigParser.formatRatio(gain), new LiveFloatTask(this, 13));
        button(gainRow, "增益 +", new LiveFloatTask(this, 10));
        LinearLayout switches = row();
        button(switches, monitor ? "耳返：开" : "耳返：关", new FloatSettingTask(this, monitor, 5));
        button(switches, denoise ? "降噪：开" : "降噪：关", new FloatSettingTask(this, denoise, 6));
        button(switches, options.passThrough ? "原声：开" : "原声：关", new BackgroundTask(this, options, 9));
        LinearLayout cloud = row();
        button(cloud, "分配云端", new LiveFloatTask(this, 2));
        button(cloud, loadingVoices.get() ? "同步中…" : "同步音色", new LiveFloatTask(this, 3));
        LinearLayout window = row();
        button(window, "主界面", new LiveFloatTask(this, 1));
        button(window, "收起", new LiveFloatTask(this, 5));
        button(window, "关闭悬浮窗", new LiveFloatTask(this, 11));
    }

    private void label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(getColor(R.color.text_primary));
        view.setPadding(0, 0, 0, dp(6f));
        panel.addView(view);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(3f), 0, dp(3f));
        panel.addView(row);
        return row;
    }

    /**
     * Each button gets a 6dp end margin and passes its action through a RunnableClickListener.
     */
    private TextView button(LinearLayout row, String text, Runnable action) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(getColor(R.color.text_primary));
        button.setBackgroundResource(R.drawable.bg_chip);
        button.setPadding(dp(10f), dp(6f), dp(10f), dp(6f));
        button.setOnClickListener(new RunnableClickListener(action, 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(6f));
        row.addView(button, params);
        return button;
    }
}
