/*
 * Runs the app's single screen, which shows a login form first and then a console with four pages
 * (studio, models, connection, account) that showPage switches between. Network, account and
 * privileged work is queued on singleExecutor, while cover thumbnails and network stats are
 * fetched on the four-thread coverExecutor. Results come back through the callback objects built
 * in onCreate. refreshFromService is the central repaint: it reads VoiceService.currentStatus()
 * and redraws phase, audio routes, permission mode, billing and network quality, and refreshTask
 * keeps it running while the activity is resumed. The shared state is loginInfo (the cloud service
 * JSON), modelConfig with its parsed models, and the streaming and busy flags that almost every
 * enable/disable decision reads.
 */
package cn.lanvinor.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import app.callback.ActionClickListener;
import app.callback.BinderDeadListener;
import app.callback.BackgroundAction;
import app.callback.BackgroundTask;
import app.callback.BitmapCache;
import app.callback.ViewUpdateTask;
import app.callback.EditorActionListener;
import app.callback.FilterToggleListener;
import app.callback.FormantConsumer;
import app.callback.InsetsPaddingListener;
import app.callback.UiTask;
import app.callback.MainActions;
import app.callback.MainClickListener;
import app.callback.ModelClickListener;
import app.callback.OutputChannelClickListener;
import app.callback.DeferredTask;
import app.callback.PeriodicUpdater;
import app.callback.ResultConsumer;
import app.callback.RoundedCardLayout;
import app.callback.ClickAction;
import app.callback.SeekBarListener;
import app.callback.ServiceEventDispatcher;
import app.callback.PermissionAndFetchTask;
import app.callback.StatusRefresher;
import app.callback.TextChangeWatcher;
import app.callback.ThumbnailLoader;
import app.callback.ToggleListener;

import app.voice.SessionApiClient;
import app.voice.VoiceEndpoint;

import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.bridge.AudioRoutingUtils;
import cn.lanvinor.android.ui.LiveFloatService;
import cn.lanvinor.android.ui.VoiceWaveView;

import app.audio.output.DeviceSettingTask;

import app.eq.AccountCardPanel;
import app.eq.ConfigParser;
import app.eq.EqController;
import app.eq.ConvertOptions;
import app.eq.FormantState;
import app.eq.ModelInfo;
import app.eq.OverlayUtil;
import app.eq.SearchCriteria;
import app.eq.SlotComparator;
import app.eq.SlotIndexFunction;
import app.eq.SlotMatcher;
import app.eq.ToNameFunction;



import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

public final class MainActivity extends Activity {

    /**
     * Request code for the microphone permission dialog that startVoice opens (on API 33 and above
     * it also asks for notifications). onRequestPermissionsResult runs the stored
     * pendingPermissionAction only under this code.
     */
    private static final int REQ_MIC = 10;

    /**
     * Request code of OutputChannelClickListener's BLUETOOTH_CONNECT request, handled in
     * onRequestPermissionsResult. There it selects input channel 3, unless API 31+ still lacks
     * BLUETOOTH_CONNECT.
     */
    public static final int REQ_MIC_BT = 11;

    /**
     * Used by both settings intents in setFloatWindow. onActivityResult reacts to it whatever the
     * result code, because maybeShowFloatWindow re-checks OverlayUtil.canDraw itself instead of
     * trusting the result.
     */
    private static final int REQ_FLOAT = 7302;

    /**
     * Twenty-four built-in covers indexed by loadCover. That index math maps every int slot into
     * 0..23: slots 0/1/2 go to 1/2/3, slot 85 goes to 0, and every other slot uses floorMod(slot,
     * 24). Adding or removing entries changes which cover each slot gets.
     */
    public static final int[] coverResIds = new int[]{
            R.drawable.cover_0, R.drawable.cover_1, R.drawable.cover_2, R.drawable.cover_3,
            R.drawable.cover_4, R.drawable.cover_5, R.drawable.cover_6, R.drawable.cover_7,
            R.drawable.cover_8, R.drawable.cover_9, R.drawable.cover_10, R.drawable.cover_11,
            R.drawable.cover_12, R.drawable.cover_13, R.drawable.cover_14, R.drawable.cover_15,
            R.drawable.cover_16, R.drawable.cover_17, R.drawable.cover_18, R.drawable.cover_19,
            R.drawable.cover_20, R.drawable.cover_21, R.drawable.cover_22, R.drawable.cover_23
    };

    /**
     * loginView and consoleView are toggled as a pair by showLogin and onLoggedIn, so exactly one
     * of them is visible after either call.
     */
    public View loginView;
    public View consoleView;
    public TextView bannerToast;
    public EditText inputEmail;
    public EditText inputPassword;
    public CheckBox consentCheck;
    public Button loginButton;
    /**
     * All three maps use the same four page keys. showPage walks navIcons' keys and looks each one
     * up in navLabels, so a page added to one map without the other would throw a
     * NullPointerException there.
     */
    public final LinkedHashMap<String, View> pages = new LinkedHashMap<>();
    public final LinkedHashMap<String, ImageView> navIcons = new LinkedHashMap<>();
    public final LinkedHashMap<String, TextView> navLabels = new LinkedHashMap<>();
    /**
     * Read by onBackPressed: any console page other than "studio" makes Back return to studio
     * instead of leaving the activity.
     */
    public String currentPage = "studio";
    /**
     * Replaced wholesale by onLoggedIn and syncFromFloatService, never edited in place.
     * refreshBillingUi compares it by reference against previewController.cloud, so swapping in a
     * new object is what triggers the controller refresh.
     */
    public JSONObject loginInfo = new JSONObject();
    /**
     * The model config whose parsed list is held in models; ConfigParser.findModelSlot(modelConfig)
     * is the selected voice used across the UI.
     */
    public JSONObject modelConfig = new JSONObject();
    public ArrayList<ModelInfo> models = new ArrayList<>();
    public ConvertOptions pitchState = ConfigParser.parseConvertOptions(null, null);
    /**
     * modelsLoading blocks duplicate fetches in fetchModels. modelsError uses the empty string to
     * mean "no error", and the list, title and engine message texts all branch on it.
     */
    public boolean modelsLoading;
    public String modelsError = "";
    /**
     * While true, login, allocate, release, toggle, mode cards and pitch controls are disabled,
     * and startVoice and selectRunMode return without acting.
     */
    public boolean busy;
    /**
     * streaming is true for the "starting" and "streaming" phases. lastStreaming remembers the
     * previous live ("streaming" only) value so refreshFromService can detect transitions. resumed
     * spans onResume to onPause and gates stats fetching.
     */
    public boolean streaming;
    public boolean lastStreaming;
    public boolean resumed;
    public TextView floatButton;
    public TextView studioPhasePill;
    public TextView serviceDetail;
    public TextView billingNote;
    public Button allocateButton;
    public View stageDot;
    public TextView stageLabel;
    public VoiceWaveView voiceWave;
    public TextView modelTitle;
    public TextView engineMessage;
    public TextView passthroughButton;
    public View netQualityBar;
    public TextView jitterLabel;
    public TextView lossLabel;
    public TextView latencyLabel;
    public TextView yaoziLabel;
    /**
     * Latest network stats snapshot and when it arrived (elapsedRealtime). refreshFromService
     * drops a snapshot older than 6.5 s, and onPause and live transitions clear it.
     */
    public JSONObject netQualityStats;
    public long lastStatsTime;
    public View modePreviewCard;
    public View modeInjectCard;
    public View checkPreview;
    public View checkInject;
    public TextView modeInjectSub;
    public TextView inputChannelPill;
    public TextView inputChannelDesc;
    /**
     * Keys are the input channel numbers 0..3 that updateMicLabel compares with inputChannel. Each
     * chip's click listener receives its key and mode 0.
     */
    public final LinkedHashMap<Integer, TextView> micChips = new LinkedHashMap<>();
    public TextView micGainLabel;
    public SeekBar micGainSeek;
    public TextView gain100Button;
    public TextView gain150Button;
    public TextView gain200Button;
    public TextView outputSummary;
    public TextView outputRouteDesc;
    /**
     * Keys 0..2 are output channel numbers compared with outputChannel in refreshOutputRoute. The
     * click listener is built with mode 1 to tell output chips from mic chips.
     */
    public final LinkedHashMap<Integer, TextView> outputChips = new LinkedHashMap<>();
    public Switch denoiseSwitch;
    public Switch liveMonitorSwitch;

    public Switch compatRecordSwitch;
    public boolean denoiseMode;
    public boolean liveMonitor;
    /**
     * Mic gain in the units AudioRoutingUtils.clampGain works in. The slider shows it offset by
     * 50, so gain 100 sits at progress 50.
     */
    public int micGain = 100;
    /**
     * Counts live refreshes between stats fetches; a fetch is attempted when the pre-incremented
     * value reaches 3. Setting it to 2 (onPause, live transitions) makes the very next live
     * refresh fetch immediately.
     */
    public int staleFrames;
    /**
     * Despite its name, refreshFromService uses this flag to gate PermissionAndFetchTask. A fetch is
     * queued only when compareAndSet flips it from false to true, so a second fetch cannot be
     * queued while the flag stays set.
     */
    public final AtomicBoolean coverRequestInFlight = new AtomicBoolean(false);
    /**
     * Each flag is raised only while code pushes values into the matching switches, pitch slider
     * or gain slider, marking those updates as programmatic rather than user input.
     */
    public boolean updatingSwitches;
    public boolean updatingPitch;
    public boolean updatingGain;
    /**
     * Either "inject" or "preview". onCreate replaces this default according to
     * AudioInjector.canInject, and refreshFromService re-aligns it to the service's mode while
     * streaming.
     */
    public String runMode = "inject";
    /**
     * Normalized channel numbers, restored from preferences in onCreate and persisted by
     * setInputChannel.
     */
    public int inputChannel = 0;
    public int outputChannel = 0;
    public View injectOptionsCard;
    public TextView injectActivePill;
    public Switch floatSwitch;
    public TextView studioModeHelp;
    public TextView runModeLabel;
    public Button toggleAudioButton;
    public Button refreshModelsButton;

    public View currentModelBanner;
    public ImageView currentModelAvatar;
    public TextView currentModelPlaceholder;
    public ImageView studioCover;
    public TextView currentModelName;
    public TextView currentModelMeta;
    public TextView currentModelDefaults;
    public TextView pitchValueLabel;
    public SeekBar pitchSeek;
    public Button releaseButton;
    public Button logoutButton;

    /**
     * singleExecutor runs login, model, parameter and permission work one task at a time, in
     * submission order. coverExecutor's four threads are shared by thumbnail loads and stats
     * fetches. Both are shut down with shutdownNow in onDestroy.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService coverExecutor = Executors.newFixedThreadPool(4);
    /**
     * Bitmap cache filled under the string keys that loadCover builds, and emptied in onDestroy.
     */
    public final BitmapCache coverCache = new BitmapCache(16 * 1024 * 1024);
    /**
     * Main-looper handler for banners, delayed starts and the periodic refresh. onDestroy removes
     * every callback and message posted to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so showBanner can remove the pending post and re-arm it 4.5 s
     * after the newest banner. A burst of banners therefore schedules it only once.
     */
    public final MainActions bannerHideTask = new MainActions(this, 4);
    /**
     * Posted one second after onResume and removed in onPause and onResume, so at most one pending
     * instance is queued.
     */
    public final PeriodicUpdater refreshTask = new PeriodicUpdater(this, 0);

    /**
     * Its hasRefreshToken decides in onCreate between showing the login form and restoring the
     * session in the background.
     */
    public SessionApiClient accountSession;
    /**
     * refreshBillingUi writes this controller's cloud, busy, generation and cache fields directly;
     * syncPitchState feeds it the selected slot.
     */
    public EqController previewController;
    /**
     * Shared filter and sort state read by rebuildModelList, rebuildFilterChips and
     * rebuildSortChips.
     */
    public final SearchCriteria modelFilter = new SearchCriteria();

    public EditText modelSearchInput;

    public View filterGenderScroll;
    public LinearLayout filterGenderRow;
    public View filterGenScroll;
    public LinearLayout filterGenRow;
    public View filterCatScroll;
    public LinearLayout filterCatRow;
    public LinearLayout sortChipsRow;
    public TextView resetFiltersButton;
    public TextView modelsCountLabel;
    public LinearLayout modelsContainer;
    public TextView connModeBadge;
    public TextView modePermShizuku;
    public TextView modePermRoot;
    public TextView modePermNormal;
    public TextView connShizukuPill;
    public TextView connModeDesc;
    public Button openShizukuButton;
    public Button requestPermButton;
    public Button ignoreBatteryButton;
    public TextView accountNameLabel;
    public TextView accountEmailLabel;
    public TextView packageUntilLabel;
    public TextView balanceLabel;
    public TextView accountNodeLabel;

    /**
     * Reset on every login, on every return to the login form, and in onDestroy.
     */
    public AccountCardPanel accountPanel;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FLOAT) maybeShowFloatWindow();
    }

    /**
     * The three listeners are added in onCreate and removed in onDestroy. Keep both sides in step
     * when changing either.
     */
    public final ServiceEventDispatcher shizukuBinderListener = new ServiceEventDispatcher(this);
    public final StatusRefresher shizukuStateListener = new StatusRefresher(this);
    public final BinderDeadListener shizukuDeathListener = new BinderDeadListener(this);
    /**
     * True while selectRunMode is stopping and restarting the service. refreshFromService then
     * skips copying the service's (old) mode into runMode.
     */
    public boolean switchingMode;
    /**
     * Start action deferred by startVoice until the microphone permission result arrives. It is
     * consumed at most once.
     */
    public BackgroundTask pendingPermissionAction;
    /**
     * Set when the user was sent to overlay settings. maybeShowFloatWindow acts only while it is
     * true and clears it first, so repeated resumes do not re-enable the float window.
     */
    public boolean floatPermissionPending;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Registers the listeners before inflating the layout, then binds views, wires listeners,
        // restores saved audio settings and finally chooses between the login form and a
        // background session restore.
        super.onCreate(savedInstanceState);
        accountSession = new SessionApiClient(this);
        // Sticky registration: the state listener runs right away when the binder is already there.
        Shizuku.addRequestPermissionResultListener(shizukuBinderListener);
        Shizuku.addBinderReceivedListenerSticky(shizukuStateListener);
        Shizuku.addBinderDeadListener(shizukuDeathListener);
        // When the stored permission mode is 1, a background action is queued before the UI
        // exists, so it overlaps with inflation.
        if (AudioInjector.getPermMode(this) == 1) {
            singleExecutor.execute(new MainActions(this, 11));
        }
        // Must precede every findViewById below; calling them earlier would return null.
        setContentView(R.layout.activity_main);
        loginView = findViewById(R.id.login_view);
        consoleView = findViewById(R.id.console_view);
        bannerToast = findViewById(R.id.banner_toast);
        inputEmail = findViewById(R.id.input_email);
        inputPassword = findViewById(R.id.input_password);
        consentCheck = findViewById(R.id.check_consent);
        loginButton = findViewById(R.id.btn_login);
        pages.put("studio", findViewById(R.id.page_studio));
        pages.put("models", findViewById(R.id.page_models));
        pages.put("connection", findViewById(R.id.page_connection));
        pages.put("account", findViewById(R.id.page_account));
        navIcons.put("studio", findViewById(R.id.nav_studio_icon));
        navIcons.put("models", findViewById(R.id.nav_models_icon));
        navIcons.put("connection", findViewById(R.id.nav_connection_icon));
        navIcons.put("account", findViewById(R.id.nav_account_icon));
        navLabels.put("studio", findViewById(R.id.nav_studio_label));
        navLabels.put("models", findViewById(R.id.nav_models_label));
        navLabels.put("connection", findViewById(R.id.nav_connection_label));
        navLabels.put("account", findViewById(R.id.nav_account_label));
        floatButton = findViewById(R.id.btn_quick_float);
        studioPhasePill = findViewById(R.id.studio_phase_pill);
        serviceDetail = findViewById(R.id.studio_service_detail);
        billingNote = findViewById(R.id.studio_billing_note);
        allocateButton = findViewById(R.id.btn_allocate);
        stageDot = findViewById(R.id.stage_dot);
        stageLabel = findViewById(R.id.stage_label);
        voiceWave = findViewById(R.id.voice_wave);
        modelTitle = findViewById(R.id.studio_model_title);
        engineMessage = findViewById(R.id.studio_engine_message);
        passthroughButton = findViewById(R.id.btn_quick_passthrough);
        netQualityBar = findViewById(R.id.studio_net_quality_bar);
        jitterLabel = findViewById(R.id.studio_jitter);
        lossLabel = findViewById(R.id.studio_loss);
        latencyLabel = findViewById(R.id.studio_latency);
        yaoziLabel = findViewById(R.id.studio_yaozi);
        modePreviewCard = findViewById(R.id.card_mode_preview);
        modeInjectCard = findViewById(R.id.card_mode_inject);
        checkPreview = findViewById(R.id.check_mode_preview);
        checkInject = findViewById(R.id.check_mode_inject);
        modeInjectSub = findViewById(R.id.mode_inject_sub);
        inputChannelPill = findViewById(R.id.input_channel_active_pill);
        inputChannelDesc = findViewById(R.id.input_channel_desc);
        micChips.put(0, findViewById(R.id.chip_mic_auto));
        micChips.put(1, findViewById(R.id.chip_mic_builtin));
        micChips.put(2, findViewById(R.id.chip_mic_headset));
        micChips.put(3, findViewById(R.id.chip_mic_bluetooth));
        micGainLabel = findViewById(R.id.mic_gain_value_label);
        micGainSeek = findViewById(R.id.seek_mic_gain);
        gain100Button = findViewById(R.id.btn_gain_100);
        gain150Button = findViewById(R.id.btn_gain_150);
        gain200Button = findViewById(R.id.btn_gain_200);
        outputSummary = findViewById(R.id.output_channel_active_pill);
        outputRouteDesc = findViewById(R.id.output_channel_desc);
        outputChips.put(0, findViewById(R.id.chip_out_auto));
        outputChips.put(1, findViewById(R.id.chip_out_speaker));
        outputChips.put(2, findViewById(R.id.chip_out_headset));
        denoiseSwitch = findViewById(R.id.switch_denoise_mode);
        injectOptionsCard = findViewById(R.id.inject_options_card);
        injectActivePill = findViewById(R.id.inject_active_app_pill);
        floatSwitch = findViewById(R.id.switch_float_window);
        liveMonitorSwitch = findViewById(R.id.switch_live_monitor);
        compatRecordSwitch = findViewById(R.id.switch_compat_record);
        studioModeHelp = findViewById(R.id.studio_mode_help);
        runModeLabel = findViewById(R.id.btn_studio_run_mode);
        toggleAudioButton = findViewById(R.id.btn_toggle_audio);
        refreshModelsButton = findViewById(R.id.btn_refresh_models);
        currentModelBanner = findViewById(R.id.current_model_banner);
        studioCover = findViewById(R.id.studio_cover);
        currentModelAvatar = findViewById(R.id.current_model_avatar);
        // Clipping to the outline lets the rounded background shape crop the cover bitmaps.
        studioCover.setClipToOutline(true);
        currentModelAvatar.setClipToOutline(true);
        currentModelPlaceholder = findViewById(R.id.current_model_placeholder);
        currentModelName = findViewById(R.id.current_model_name);
        currentModelMeta = findViewById(R.id.current_model_meta);
        currentModelDefaults = findViewById(R.id.current_model_defaults);
        pitchValueLabel = findViewById(R.id.pitch_value_label);
        pitchSeek = findViewById(R.id.seek_pitch);
        // Built after accountSession and singleExecutor exist and before refreshBillingUi first
        // runs, because that method dereferences previewController.
        previewController = new EqController(this, accountSession, singleExecutor, new ResultConsumer(this, 1), new FormantConsumer(this));
        modelSearchInput = findViewById(R.id.input_model_search);
        filterGenderScroll = findViewById(R.id.filter_gender_scroll);
        filterGenderRow = findViewById(R.id.filter_gender_row);
        filterGenScroll = findViewById(R.id.filter_gen_scroll);
        filterGenRow = findViewById(R.id.filter_gen_row);
        filterCatScroll = findViewById(R.id.filter_cat_scroll);
        filterCatRow = findViewById(R.id.filter_cat_row);
        sortChipsRow = findViewById(R.id.sort_chips_row);
        resetFiltersButton = findViewById(R.id.btn_reset_filters);
        modelsCountLabel = findViewById(R.id.models_count_label);
        modelsContainer = findViewById(R.id.models_container);
        connModeBadge = findViewById(R.id.conn_mode_badge);
        modePermShizuku = findViewById(R.id.mode_perm_shizuku);
        modePermRoot = findViewById(R.id.mode_perm_root);
        modePermNormal = findViewById(R.id.mode_perm_normal);
        connShizukuPill = findViewById(R.id.conn_shizuku_pill);
        connModeDesc = findViewById(R.id.conn_mode_desc);
        openShizukuButton = findViewById(R.id.btn_open_shizuku);
        requestPermButton = findViewById(R.id.btn_grant_shizuku);
        ignoreBatteryButton = findViewById(R.id.btn_ignore_battery);
        accountNameLabel = findViewById(R.id.account_name);
        accountEmailLabel = findViewById(R.id.account_email);
        TextView accountPlatformLabel = findViewById(R.id.account_platform);
        packageUntilLabel = findViewById(R.id.account_package_until);
        balanceLabel = findViewById(R.id.account_balance);
        accountNodeLabel = findViewById(R.id.account_node);
        releaseButton = findViewById(R.id.btn_release);
        logoutButton = findViewById(R.id.btn_logout);
        TextView accountFootVersion = findViewById(R.id.account_footer_version);
        accountPlatformLabel.setText("203.0.113.1");
        accountFootVersion.setText("Android · 0.1.30\nOpus · 48 kHz · 实时语音处理");
        // The shell gets the window-insets listener, so its padding follows system bars instead of
        // being fixed in the layout.
        findViewById(R.id.content_shell).setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        // One watcher instance is attached to both login fields.
        TextChangeWatcher loginWatcher = new TextChangeWatcher(this, 0);
        inputEmail.addTextChangedListener(loginWatcher);
        inputPassword.addTextChangedListener(loginWatcher);
        consentCheck.setOnCheckedChangeListener(new ToggleListener(this, 0));
        findViewById(R.id.mi_reveal).setOnClickListener(new MainClickListener(this, 10));
        inputPassword.setOnEditorActionListener(new EditorActionListener(this));
        loginButton.setOnClickListener(new MainClickListener(this, 26));
        findViewById(R.id.btn_terms).setOnClickListener(new ActionClickListener(this, 5));
        // bindCollapsible reads each body's initial visibility from the layout, so default
        // expanded or collapsed states come from XML.
        bindCollapsible(R.id.sound_header, R.id.sound_body, R.id.sound_arrow);
        bindCollapsible(R.id.permission_header, R.id.permission_body, R.id.permission_arrow);
        bindCollapsible(R.id.tone_header, R.id.tone_body, R.id.tone_arrow);
        bindCollapsible(R.id.route_header, R.id.route_body, R.id.route_arrow);
        findViewById(R.id.btn_studio_settings).setOnClickListener(new ActionClickListener(this, 6));
        findViewById(R.id.btn_studio_route).setOnClickListener(new ActionClickListener(this, 7));
        findViewById(R.id.studio_voice_card).setOnClickListener(new ActionClickListener(this, 8));
        TextView filterToggleButton = findViewById(R.id.btn_filter_panel);
        View filterDetails = findViewById(R.id.filter_details);
        // This listener is built with the details panel and the button instead of the activity.
        filterToggleButton.setOnClickListener(new ModelClickListener(filterDetails, filterToggleButton, 0));
        findViewById(R.id.nav_studio).setOnClickListener(new ActionClickListener(this, 9));
        findViewById(R.id.nav_models).setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.nav_connection).setOnClickListener(new MainClickListener(this, 2));
        findViewById(R.id.nav_account).setOnClickListener(new MainClickListener(this, 3));
        floatButton.setOnClickListener(new MainClickListener(this, 4));
        allocateButton.setOnClickListener(new MainClickListener(this, 5));
        findViewById(R.id.btn_choose_model).setOnClickListener(new MainClickListener(this, 6));
        passthroughButton.setOnClickListener(new MainClickListener(this, 7));
        modePreviewCard.setOnClickListener(new MainClickListener(this, 8));
        modeInjectCard.setOnClickListener(new MainClickListener(this, 9));
        // Each chip's listener captures its own map key, so the channel number travels with the
        // click.
        for (Map.Entry<Integer, TextView> entry : micChips.entrySet()) entry.getValue().setOnClickListener(new OutputChannelClickListener(this, entry.getKey(), 0));
        micGainSeek.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        gain100Button.setOnClickListener(new MainClickListener(this, 11));
        gain150Button.setOnClickListener(new MainClickListener(this, 12));
        gain200Button.setOnClickListener(new MainClickListener(this, 13));
        for (Map.Entry<Integer, TextView> entry : outputChips.entrySet()) entry.getValue().setOnClickListener(new OutputChannelClickListener(this, entry.getKey(), 1));
        denoiseSwitch.setOnCheckedChangeListener(new ToggleListener(this, 1));
        floatSwitch.setOnCheckedChangeListener(new ToggleListener(this, 2));
        liveMonitorSwitch.setOnCheckedChangeListener(new ToggleListener(this, 3));
        compatRecordSwitch.setOnCheckedChangeListener(new ToggleListener(this, 4));
        runModeLabel.setOnClickListener(new MainClickListener(this, 14));
        toggleAudioButton.setOnClickListener(new MainClickListener(this, 15));
        refreshModelsButton.setOnClickListener(new MainClickListener(this, 16));
        pitchSeek.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        findViewById(R.id.btn_pitch_m12).setOnClickListener(new MainClickListener(this, 17));
        findViewById(R.id.btn_pitch_0).setOnClickListener(new MainClickListener(this, 18));
        findViewById(R.id.btn_pitch_p12).setOnClickListener(new MainClickListener(this, 19));
        findViewById(R.id.btn_pitch_minus1).setOnClickListener(new MainClickListener(this, 20));
        findViewById(R.id.btn_pitch_plus1).setOnClickListener(new MainClickListener(this, 21));
        findViewById(R.id.btn_pitch_default).setOnClickListener(new MainClickListener(this, 22));
        modelSearchInput.addTextChangedListener(new TextChangeWatcher(this, 1));
        resetFiltersButton.setOnClickListener(new MainClickListener(this, 23));
        modePermShizuku.setOnClickListener(new MainClickListener(this, 24));
        modePermRoot.setOnClickListener(new MainClickListener(this, 25));
        modePermNormal.setOnClickListener(new MainClickListener(this, 27));
        openShizukuButton.setOnClickListener(new MainClickListener(this, 28));
        requestPermButton.setOnClickListener(new MainClickListener(this, 29));
        findViewById(R.id.btn_open_debugging).setOnClickListener(new ActionClickListener(this, 0));
        ignoreBatteryButton.setOnClickListener(new ActionClickListener(this, 1));
        accountPanel = new AccountCardPanel(this, accountSession, singleExecutor, new ResultConsumer(this, 0), new ResultConsumer(this, 1));
        releaseButton.setOnClickListener(new ActionClickListener(this, 2));
        logoutButton.setOnClickListener(new ActionClickListener(this, 3));
        findViewById(R.id.btn_licenses).setOnClickListener(new ActionClickListener(this, 4));
        // Initial UI sync. Sort chips and the login button come first; then run mode, saved
        // channels, gain and switches; then labels and routes are painted before showPage selects
        // the studio page.
        rebuildSortChips();
        updateLoginButton();
        // Without injection capability the app starts in preview mode, so the studio never opens
        // on a mode it cannot run.
        setRunMode(AudioInjector.canInject(this) ? "inject" : "preview");
        // Saved channel values go through normalize, so a stored value outside the known range is
        // turned into a valid channel before it reaches the chip maps.
        inputChannel = AudioRoutingUtils.normalizeInputChannel(AudioInjector.prefs(this).getInt("input_channel", 0));
        outputChannel = AudioRoutingUtils.normalizeOutputChannel(AudioInjector.prefs(this).getInt("output_channel", 0));
        micGain = AudioInjector.getMicGain(this);
        denoiseMode = getApplicationContext().getSharedPreferences("shizuku_bridge", MODE_PRIVATE).getBoolean("denoise_mode", false);
        liveMonitor = getApplicationContext().getSharedPreferences("shizuku_bridge", MODE_PRIVATE).getBoolean("live_monitor", false);
        if (compatRecordSwitch != null) compatRecordSwitch.setChecked(getApplicationContext().getSharedPreferences("shizuku_bridge", MODE_PRIVATE).getBoolean("compat_record", false));
        updateSwitches();
        updateMicLabel(null);
        syncGainSlider();
        refreshOutputRoute(null);
        showPage("studio");
        // Without a refresh token the login form is shown. Otherwise busy is set so login stays
        // disabled while the queued action restores the session.
        if (!accountSession.hasRefreshToken()) showLogin();
        else {
            setBusy(true);
            singleExecutor.execute(new MainActions(this, 8));
        }
    }
    @Override
    public final void onDestroy() {
        // Tears down in reverse of onCreate: panel, listener removals under the same lock, pending
        // handler work, executors, then cache.
        accountPanel.reset();
        Shizuku.removeRequestPermissionResultListener(shizukuBinderListener);
        Shizuku.removeBinderReceivedListener(shizukuStateListener);
        Shizuku.removeBinderDeadListener(shizukuDeathListener);
        // Passing null clears every callback and message, including bannerHideTask and
        // refreshTask, so nothing touches views after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running tasks and drops queued ones; work already running may
        // still finish.
        singleExecutor.shutdownNow();
        coverExecutor.shutdownNow();
        coverCache.evictAll();
        super.onDestroy();
    }
    /**
     * Resets the account panel, swaps the login form in and re-evaluates the login button.
     */
    public final void showLogin() {
        accountPanel.reset();
        loginView.setVisibility(View.VISIBLE);
        consoleView.setVisibility(View.GONE);
        updateLoginButton();
    }
    /**
     * Login is enabled only when not busy, consent is checked, the trimmed email is non-empty and
     * the password has at least one character. Whitespace alone counts as a password but not as an
     * email.
     */
    public final void updateLoginButton() {
        boolean canLogin = !busy && consentCheck.isChecked() && !inputEmail.getText().toString().trim().isEmpty() && inputPassword.getText().length() > 0;
        loginButton.setEnabled(canLogin);
    }
    /**
     * Switches to the console and fills account labels. It refreshes billing, model summary and
     * service state, and starts a model fetch when a cloud is assigned.
     */
    public final void onLoggedIn(JSONObject user, JSONObject service) {
        // A null service becomes an empty object, so loginInfo is never null and later optString
        // calls cannot throw.
        if (service == null) service = new JSONObject();
        loginInfo = service;
        LiveFloatService.setInfo(service, modelConfig);
        loginView.setVisibility(View.GONE);
        consoleView.setVisibility(View.VISIBLE);
        String displayName = "";
        if (user != null) {
            Object nameValue = user.opt("name");
            if (nameValue instanceof String) {
                displayName = ((String) nameValue).trim();
                // The literal string "null" from the JSON is treated as no name, so a name field
                // holding "null" hides the label.
                if ("null".equalsIgnoreCase(displayName)) displayName = "";
            }
        }
        String emailText = "";
        if (user != null) {
            Object emailValue = user.opt("email");
            if (emailValue instanceof String) {
                String trimmed = ((String) emailValue).trim();
                if (!"null".equalsIgnoreCase(trimmed)) emailText = trimmed;
            }
        }
        accountNameLabel.setText(displayName);
        accountNameLabel.setVisibility(displayName.isEmpty() ? View.GONE : View.VISIBLE);
        accountEmailLabel.setText(emailText);
        accountEmailLabel.setVisibility(emailText.isEmpty() ? View.GONE : View.VISIBLE);
        updateExpiry(user);
        // The panel code prefers the email, then the display name; with both empty it falls back
        // to a string resource.
        String accountText = emailText.isEmpty() ? displayName : emailText;
        accountPanel.reset();
        accountPanel.code = accountText.isEmpty() ? accountPanel.activity.getString(R.string.card_target_current) : accountText;
        accountPanel.setActivating(false);
        // Re-opens the float window after login only if it was switched on before, overlay drawing
        // is allowed and the service is not already running.
        if (getApplicationContext().getSharedPreferences("shizuku_bridge", MODE_PRIVATE).getBoolean("float_window_on", false)
                && OverlayUtil.canDrawOverlay(this) && !LiveFloatService.running) LiveFloatService.setEnabled(this, true);
        refreshBillingUi();
        refreshModelSummary();
        showPage("studio");
        // Repaints from current service status before the model fetch, so the studio does not show
        // stale phase text while models load.
        refreshFromService();
        // The fetch starts only with a cloud assigned; fetchModels also returns early when a load
        // is already running.
        if (ConfigParser.hasCloud(loginInfo)) fetchModels(false);
    }
    /**
     * Every change of busy passes through here, so the login button and billing controls are
     * repainted together.
     */
    public final void setBusy(boolean value) {
        busy = value;
        updateLoginButton();
        refreshBillingUi();
    }
    /**
     * Shows only the named page and recolours every nav item. An unknown name hides all four pages
     * and marks no nav item active.
     */
    public final void showPage(String name) {
        currentPage = name;
        for (Map.Entry<String, View> entry : pages.entrySet()) entry.getValue().setVisibility(entry.getKey().equals(name) ? View.VISIBLE : View.GONE);
        int activeColor = getColor(R.color.text_on_accent);
        int inactiveColor = getColor(R.color.text_nav_idle);
        for (String pageKey : navIcons.keySet()) {
            boolean active = pageKey.equals(name);
            int color = active ? activeColor : inactiveColor;
            ((View) navIcons.get(pageKey).getParent()).setSelected(active);
            navIcons.get(pageKey).setImageTintList(ColorStateList.valueOf(color));
            navLabels.get(pageKey).setTextColor(color);
        }
        // Opening the models page triggers a lazy first load, but only when a cloud exists, no
        // load is running and the list is still empty. A non-empty list is not reloaded here.
        if ("models".equals(name) && ConfigParser.hasCloud(loginInfo) && !modelsLoading && models.isEmpty()) fetchModels(false);
    }
    /**
     * force is passed through to the background action. A load already in progress or a missing
     * cloud makes the call a no-op, even with force set.
     */
    public final void fetchModels(boolean force) {
        if (modelsLoading || !ConfigParser.hasCloud(loginInfo)) return;
        String endpoint = loginInfo.optString("cloud_endpoint", "");
        // Loading flags are set and the UI repainted before queueing, so the list and title show
        // the loading texts while the task runs.
        modelsLoading = true;
        modelsError = "";
        refreshModelSummary();
        refreshBillingUi();
        singleExecutor.execute(new BackgroundAction(this, endpoint, force, 0));
    }
    /**
     * Rebuilds the models grid from models and modelFilter: filter, sort, update the count label,
     * then lay cards out in rows whose column count depends on screen width and font scale.
     */
    public final void rebuildModelList() {
        modelsContainer.removeAllViews();
        // activeSlot -1 means no model is selected, so no card is marked active.
        ModelInfo active = ConfigParser.findModelSlot(modelConfig);
        int activeSlot = active == null ? -1 : active.slotIndex;
        ArrayList<ModelInfo> visible = new ArrayList<>();
        SearchCriteria filter = modelFilter;
        // The keyword is trimmed and lowercased with Locale.ROOT, the same locale used for the
        // search text, so matching does not depend on the device language.
        String keyword = filter == null || filter.text == null ? "" : filter.text.trim().toLowerCase(Locale.ROOT);
        for (ModelInfo model : models) {
            if (filter != null) {
                // The "private" gender value is a special filter: only private models pass it.
                if ("private".equals(filter.voice)) {
                    if (!model.isPrivate) continue;
                } else if (model.isPrivate) {
                    if (filter.voice != null || filter.model != null || !filter.tags.isEmpty()) continue;
                } else {
                    // Public models must match gender and generation exactly when those filters
                    // are set.
                    if (filter.voice != null && !filter.voice.equals(model.gender)) continue;
                    if (filter.model != null && !filter.model.equals(model.generation)) continue;
                    // Categories match with OR: one shared tag is enough. For example, filter {a,
                    // b} against tags [b, c] passes.
                    if (!filter.tags.isEmpty()) {
                        boolean matched = false;
                        for (String category : model.tags) {
                            if (filter.tags.contains(category)) {
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) continue;
                    }
                }
                // The keyword is searched in id, name, gender, generation and "#slot". Typing
                // "#12" therefore matches slot 12 as well as slots 120 to 129.
                if (!keyword.isEmpty()) {
                    String searchSource = model.modelId + " " + model.name + " " + model.gender + " " + model.generation + " #" + model.slotIndex;
                    if (!searchSource.toLowerCase(Locale.ROOT).contains(keyword)) continue;
                }
            }
            visible.add(model);
        }
        // Any sortMode other than the four named ones falls through to the default ordering keyed
        // by SlotMatcher with the active slot.
        String sortMode = filter == null ? "default" : filter.sort;
        if ("name_asc".equals(sortMode)) visible.sort(Comparator.comparing(new ToNameFunction(), new SlotComparator(0)));
        else if ("name_desc".equals(sortMode)) visible.sort(new SlotComparator(1));
        else if ("slot_asc".equals(sortMode)) visible.sort(Comparator.comparingInt(new SlotIndexFunction()));
        else if ("slot_desc".equals(sortMode)) visible.sort(new SlotComparator(2));
        else visible.sort(Comparator.comparingInt(new SlotMatcher(activeSlot)));
        // The reset button appears only while the filter reports it is filtering.
        resetFiltersButton.setVisibility(filter.hasCriteria() ? View.VISIBLE : View.GONE);
        // Count label priority is loading, then error, then "filtered x / total y" when some
        // models are hidden, else the total.
        if (modelsLoading) modelsCountLabel.setText("正在加载…");
        else if (!modelsError.isEmpty()) modelsCountLabel.setText("加载失败");
        else if (visible.size() != models.size()) modelsCountLabel.setText("筛选 " + visible.size() + " / 共 " + models.size() + " 个");
        else modelsCountLabel.setText("共 " + models.size() + " 个声音");
        // The error card is added even when cached models are still visible, so a failed refresh
        // stays noticeable above the old list.
        if (!modelsError.isEmpty()) modelsContainer.addView(createMessageCard("模型加载失败：" + modelsError + "。请点击右上角刷新。"));
        // With nothing to show, one explanatory card appears, but only when no error card was
        // added. Its text depends on loading state, cloud presence and whether filters are active.
        if (visible.isEmpty()) {
            if (modelsError.isEmpty()) modelsContainer.addView(createMessageCard(modelsLoading ? "正在获取云端模型，请稍候…"
                    : !ConfigParser.hasCloud(loginInfo) ? "请先在工作台分配云端服务，再加载模型库。"
                    : filter.hasCriteria() ? "没有符合当前筛选或搜索条件的模型，点击「重置筛选」查看全部。"
                    : "节点暂无可用模型，请稍后刷新或在管理平台上传模型。"));
            return;
        }
        Configuration config = getResources().getConfiguration();
        // Example: width 360 dp at font scale 1.0 gives 4 columns; width 320 dp at scale 1.3 gives
        // 3; width 280 dp, or scale above 1.4, gives 2.
        int columns = config.screenWidthDp >= 350 && config.fontScale <= 1.15F ? 4 : config.screenWidthDp >= 300 && config.fontScale <= 1.4F ? 3 : 2;
        int gap = dp(8);
        // Each pass builds one row of up to columns cards. For example, 10 models in 4 columns
        // give rows of 4, 4 and 2.
        for (int i = 0; i < visible.size(); i += columns) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) rl.topMargin = dp(10);
            for (int j = 0; j < columns; j++) {
                // Width 0 with weight 1 splits each row evenly between its cells.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (j > 0) cp.setMarginStart(gap);
                int index = i + j;
                // Missing cells in the last row get a weighted Space, so its cards keep the same
                // width as full rows.
                if (index >= visible.size()) { row.addView(new Space(this), cp); continue; }
                ModelInfo m = visible.get(index);
                boolean isActive = m.slotIndex == activeSlot;
                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setFocusable(true);
                card.setSelected(isActive);
                GradientDrawable cardBg = new GradientDrawable();
                cardBg.setCornerRadius(dp(18));
                cardBg.setColor(getColor(R.color.surface_input));
                // The active card gets a 2 dp accent stroke instead of 1 dp, which together with
                // the badge below marks the selection.
                cardBg.setStroke(dp(isActive ? 2 : 1), getColor(isActive ? R.color.accent_cyan : R.color.line_input));
                card.setBackground(new RippleDrawable(ColorStateList.valueOf(getColor(R.color.ripple_light)), cardBg, null));
                card.setClipToOutline(true);
                card.setPadding(dp(2), dp(2), dp(2), dp(10));
                ViewGroup cover = new RoundedCardLayout(this);
                ImageView img = new ImageView(this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // No placeholder is passed here; the card's ImageView starts with whatever bitmap
                // the cache already holds for the key, possibly none.
                loadCover(m, img, null);
                if (isActive) {
                    TextView badge = createLabel("✓", 12.0F, R.color.text_on_accent, 1);
                    GradientDrawable badgeBg = new GradientDrawable();
                    badgeBg.setShape(GradientDrawable.OVAL);
                    badgeBg.setColor(getColor(R.color.accent_cyan));
                    badge.setBackground(badgeBg);
                    badge.setIncludeFontPadding(false);
                    badge.setPadding(0, 0, 0, 0);
                    // Gravity top|end with the top and end margins places the badge 3 dp inside
                    // the cover's top-end corner.
                    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP | Gravity.END);
                    bp.topMargin = dp(3);
                    bp.setMarginEnd(dp(3));
                    cover.addView(badge, bp);
                }
                card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                String name = m.name;
                TextView nameLabel = createLabel(name, 12.0F, R.color.text_primary, 2);
                nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
                nameLabel.setPadding(dp(3), dp(9), dp(3), dp(5));
                card.addView(nameLabel);
                String slotText = "#" + m.slotIndex;
                String pitchDesc = ConfigParser.formatSemitones(m.defaultTune);
                // The pitch description is appended only on the active card; the others show just
                // the slot.
                card.addView(createLabel(isActive ? slotText + " · " + pitchDesc : slotText, 10, R.color.text_soft, 2));
                String tagsDesc = m.isPrivate ? "私有模型" : m.gender + " " + m.generation + (m.tags.isEmpty() ? "" : " " + String.join(" ", m.tags));
                card.addView(createLabel(tagsDesc, 10, R.color.accent_cyan, 2));
                // The content description joins name, slot, tags, default pitch and active state
                // for screen readers, since the visual badge alone is not announced.
                card.setContentDescription(name + "，" + slotText + "，" + tagsDesc + "，默认音调 " + pitchDesc + (isActive ? "，使用中" : "，点击切换"));
                // Mode 2 of this listener carries the model, so the model reaches the handler
                // directly instead of being re-found by slot.
                card.setOnClickListener(new ModelClickListener(this, m, 2));
                row.addView(card, cp);
            }
            modelsContainer.addView(row, rl);
        }
    }
    /**
     * Full-width centred text card with bottom margin; rebuildModelList uses it for error and
     * empty-state messages.
     */
    public final TextView createMessageCard(String message) {
        TextView card = new TextView(this);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(20), dp(34), dp(20), dp(34));
        card.setText(message);
        card.setTextColor(getColor(R.color.text_soft));
        card.setTextSize(12.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        card.setLayoutParams(params);
        return card;
    }
    /**
     * Completes the overlay-permission round trip started by setFloatWindow. Without a pending
     * request it does nothing; otherwise it enables the float service if drawing is now allowed,
     * or resets the switch.
     */
    public final void maybeShowFloatWindow() {
        if (!floatPermissionPending) return;
        floatPermissionPending = false;
        if (OverlayUtil.canDrawOverlay(this)) {
            LiveFloatService.setInfo(loginInfo, modelConfig);
            LiveFloatService.setEnabled(this, true);
            // The same delayed action is posted 120 ms later in setFloatWindow's direct-enable
            // path.
            mainHandler.postDelayed(new MainActions(this, 0), 120L);
            showBanner("悬浮窗权限已开启，桌面悬浮球已就绪");
        } else {
            updateFloatSwitch();
            showBanner("未授予悬浮窗权限，暂无法开启桌面悬浮球");
        }
    }
    /**
     * Null or empty text, or a missing banner view, is ignored. Otherwise the text passes through
     * ConfigParser.sanitizeError before display.
     */
    public final void showBanner(String text) {
        if (text == null || text.isEmpty() || bannerToast == null) return;
        bannerToast.setText(ConfigParser.sanitizeError(text));
        bannerToast.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(bannerHideTask);
        mainHandler.postDelayed(bannerHideTask, 4500);
    }

    /**
     * Maps a failure to user-facing text. A null error gets one fixed text. A message containing a
     * network-style phrase (case-insensitive) gets a fixed text instead of the raw message. A null
     * or empty message gets a third fixed text. Anything else is returned unchanged.
     */
    public static String friendlyError(Throwable error) {
        if (error == null) {
            return "\u64cd\u4f5c\u5931\u8d25";
        }
        String message = error.getMessage();
        if (message != null && !message.isEmpty()) {
            String lower = message.toLowerCase(Locale.ROOT);
            // Substring checks on the lowercased message: "Read timed out" matches "timed out" and
            // is replaced, while a server message such as "invalid password" is passed through as
            // is.
            if (!lower.contains("unexpected end of stream") && !lower.contains("okhttp") && !lower.contains("failed to connect")
                    && !lower.contains("unable to resolve host") && !lower.contains("network is unreachable")
                    && !lower.contains("connection reset") && !lower.contains("timeout") && !lower.contains("timed out")) {
                return message;
            }
            return "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u7f51\u7edc\u540e\u91cd\u8bd5";
        }
        return "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
    }

    /**
     * Repaints everything tied to the selected model: pitch state, sound summary, studio caption
     * and cover, banner, recommended pitch, then rebuilds filter chips and the grid.
     */
    public final void refreshModelSummary() {
        syncPitchState();
        ModelInfo model = ConfigParser.findModelSlot(modelConfig);
        ((TextView) findViewById(R.id.sound_summary))
                .setText(model == null ? getString(R.string.settings_no_voice)
                : getString(R.string.settings_voice, model.name));
        findViewById(R.id.studio_model_meta).setVisibility(model == null ? View.GONE : View.VISIBLE);
        studioCover.setVisibility(model == null ? View.INVISIBLE : View.VISIBLE);
        if (model == null) {
            currentModelAvatar.setTag(null);
            currentModelAvatar.setImageDrawable(null);
            studioCover.setImageDrawable(null);
            currentModelBanner.setVisibility(View.GONE);
        } else {
            currentModelBanner.setVisibility(View.VISIBLE);
            String name = model.name;
            int slot = model.slotIndex;
            // Two spaces separate name and slot, e.g. "Alto  #7".
            currentModelName.setText(name + "  #" + slot);
            StringBuilder meta = new StringBuilder();
            meta.append(model.gender);
            // Public models list gender, generation and each tag joined by middots; private models
            // show gender followed by the model type instead.
            if (!model.isPrivate) {
                meta.append(" \u00b7 ");
                meta.append(model.generation);
                for (String tag : model.tags) {
                    meta.append(" \u00b7 ");
                    meta.append(tag);
                }
            } else {
                meta.append("\u6a21\u578b \u00b7 ");
                meta.append(model.modelType);
            }
            currentModelMeta.setText(meta.toString());
            ((TextView) findViewById(R.id.studio_model_meta))
                    .setText(getString(R.string.studio_caption, slot, meta));
            currentModelDefaults.setText(getString(R.string.fx_recommended_pitch, ConfigParser.formatSemitones(model.defaultTune)));
            // Passing currentModelAvatar makes loadCover also copy the bitmap into studioCover.
            loadCover(model, currentModelAvatar, currentModelPlaceholder);
        }
        // Chips are rebuilt before the grid because the set of genders, generations and tags comes
        // from the current models list.
        rebuildFilterChips();
        rebuildModelList();
    }

    /**
     * Repaints output chips, the route description and the summary pill. The device label comes
     * from the service status while streaming, otherwise from the device the routing helper would
     * pick; the volume comes from the media stream.
     */
    public final void refreshOutputRoute(JSONObject status) {
        String productName = "";
        for (Map.Entry<Integer, TextView> entry : outputChips.entrySet()) {
            boolean selected = entry.getKey() == outputChannel;
            TextView chip = entry.getValue();
            chip.setSelected(selected);
            chip.setTextColor(getColor(selected ? R.color.text_on_accent : R.color.text_primary));
        }
        String headsets;
        // Connected headset names are collected into a LinkedHashSet, so two identical product
        // names appear once, in device order. Any exception leaves the list empty.
        try {
            AudioManager audioManager = getSystemService(AudioManager.class);
            if (audioManager != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                if (devices != null) {
                    // A device without a product name falls back to its type name.
                    Set<String> names = new LinkedHashSet<>();
                    for (AudioDeviceInfo info : devices) {
                        if (AudioRoutingUtils.isHeadsetOutput(info.getType())) {
                            String deviceName = info.getProductName() == null ? "" : info.getProductName().toString().trim();
                            if (deviceName.isEmpty()) {
                                deviceName = AudioRoutingUtils.outputTypeName(info.getType());
                            }
                            names.add(deviceName);
                        }
                    }
                    StringBuilder builder = new StringBuilder();
                    for (String deviceName : names) {
                        if (builder.length() > 0) {
                            builder.append("\u3001");
                        }
                        builder.append(deviceName);
                    }
                    headsets = builder.toString();
                } else {
                    headsets = "";
                }
            } else {
                headsets = "";
            }
        } catch (Throwable e) {
            headsets = "";
        }
        // Channel 1 and channel 2 each get their own description. Channel 2 appends the detected
        // headset names, or a fallback note when none are connected. Any other normalized value,
        // including 0, gets the auto description.
        int channel = AudioRoutingUtils.normalizeOutputChannel(outputChannel);
        outputRouteDesc.setText(channel != 1
                ? channel != 2
                ? "\u63d2\u8033\u673a\u6216\u8fde\u84dd\u7259\u65f6\u8d70\u8033\u673a\uff0c\u672a\u8fde\u63a5\u8033\u673a\u65f6\u81ea\u52a8\u4ece\u626c\u58f0\u5668\u5916\u653e"
                : "\u4f18\u5148\u8f93\u51fa\u5230\u6709\u7ebf / USB / \u84dd\u7259\u8033\u673a\uff0c\u907f\u514d\u5916\u653e\u5578\u53eb"
                + (headsets != null && !headsets.trim().isEmpty() ? "\uff08" + headsets.trim() + "\uff09"
                : "\uff08\u5f53\u524d\u672a\u68c0\u6d4b\u5230\u8033\u673a\uff0c\u5c06\u56de\u9000\u626c\u58f0\u5668\uff09")
                : "\u5f3a\u5236\u4ece\u624b\u673a\u5e95\u90e8\u626c\u58f0\u5668\u5916\u653e\uff0848 kHz \u53cc\u58f0\u9053\u5a92\u4f53\u6d41\uff0c\u5373\u4f7f\u8fde\u7740\u8033\u673a\u4e5f\u8d70\u5916\u653e\uff09");
        // Only a streaming status supplies the actual output device; otherwise, or when it reports
        // an empty string, the label is computed locally below.
        String deviceLabel = streaming && status != null ? status.optString("outputDevice", "") : "";
        if (deviceLabel.isEmpty()) {
            int selectedChannel = outputChannel;
            try {
                AudioManager audioManager = getSystemService(AudioManager.class);
                if (audioManager == null) {
                    deviceLabel = AudioRoutingUtils.outputChannelName(selectedChannel);
                } else {
                    AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    if (devices != null && devices.length != 0) {
                        int[] types = new int[devices.length];
                        for (int i = 0; i < devices.length; i++) {
                            types[i] = devices[i].getType();
                        }
                        // Auto (channel 0) is resolved as channel 2 when picking, so the label
                        // previews the device that would be chosen with headsets preferred.
                        int picked = AudioRoutingUtils.pickOutputDevice(types, selectedChannel == 0 ? 2 : selectedChannel);
                        // An index outside the device array means no match; the label then becomes
                        // the fixed text in the else branch rather than the channel name.
                        if (picked >= 0 && picked < devices.length) {
                            AudioDeviceInfo info = devices[picked];
                            deviceLabel = AudioRoutingUtils.outputTypeName(info.getType());
                            if (info.getProductName() != null) {
                                productName = info.getProductName().toString().trim();
                            }
                            if (!productName.isEmpty()) {
                                int type = info.getType();
                                // Built-in speakers keep the generic label
                                if (type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE) {
                                    deviceLabel = deviceLabel + " \u00b7 " + productName;
                                }
                            }
                        } else {
                            deviceLabel = "\u626c\u58f0\u5668";
                        }
                    } else {
                        deviceLabel = AudioRoutingUtils.outputChannelName(selectedChannel);
                    }
                }
            } catch (Throwable e) {
                deviceLabel = AudioRoutingUtils.outputChannelName(selectedChannel);
            }
        }
        // mediaVolumePercent returns 100 when it cannot read the volume, so the muted warning is
        // shown only for a real volume of zero.
        int volume = mediaVolumePercent();
        if (volume <= 0) {
            outputSummary.setText("\u8f93\u51fa\uff1a" + deviceLabel + " \u00b7 \u9759\u97f3 0%");
            outputSummary.setTextColor(getColor(R.color.danger_rose));
        } else {
            outputSummary.setText("\u8f93\u51fa\uff1a" + deviceLabel + " \u00b7 \u97f3\u91cf " + volume + "%");
            outputSummary.setTextColor(getColor(R.color.text_pill));
        }
    }

    /**
     * Repaints billing and control availability from loginInfo, the selected model, busy,
     * streaming and modelsLoading. It also pushes the cloud and busy state into previewController.
     */
    public final void refreshBillingUi() {
        boolean hasCloud = ConfigParser.hasCloud(loginInfo);
        // voiceCloud requires both a cloud and one that VoiceEndpoint accepts. Allocation stays
        // possible when the assigned cloud is of another kind.
        boolean voiceCloud = hasCloud && VoiceEndpoint.isVoiceCloud(loginInfo);
        String cloudType = ConfigParser.cloudLabel(loginInfo);
        ModelInfo model = ConfigParser.findModelSlot(modelConfig);
        serviceDetail.setText(!hasCloud ? R.string.cloud_ready_hint
                : voiceCloud ? R.string.cloud_in_use : R.string.cloud_reassign);
        allocateButton.setText(voiceCloud ? R.string.cloud_occupied : R.string.cloud_allocate);
        // Allocate and release are both locked while streaming or busy. Release additionally needs
        // a cloud.
        allocateButton.setEnabled(!voiceCloud && !busy && !streaming);
        releaseButton.setEnabled(hasCloud && !busy && !streaming);
        JSONObject cloud = loginInfo;
        long now = System.currentTimeMillis();
        String note;
        if (!ConfigParser.hasCloud(cloud)) {
            note = "\u5206\u914d\u4e91\u7aef\u5c06\u6309\u5e73\u53f0\u5957\u9910\u6216\u6309\u9700\u4f59\u989d\u8ba1\u8d39\u3002";
        } else {
            boolean onDemand = "ondemand".equalsIgnoreCase(cloud.optString("order_type", ""));
            String startTime = cloud.optString("order_start_time", "").trim();
            if (startTime.isEmpty() || "null".equalsIgnoreCase(startTime)) {
                startTime = cloud.optString("allocated_at", "").trim();
            }
            // -1 means the running time is unknown. It is used when no start time exists, the time
            // cannot be parsed, or the start lies in the future.
            long minutes = -1L;
            if (!startTime.isEmpty() && !"null".equalsIgnoreCase(startTime)) {
                try {
                    long startMillis;
                    try {
                        // Instant.parse handles UTC "Z" timestamps; the fallback accepts explicit
                        // offsets such as "+08:00". If both fail, the outer catch leaves minutes
                        // at -1.
                        startMillis = Instant.parse(startTime).toEpochMilli();
                    } catch (Exception e) {
                        startMillis = OffsetDateTime.parse(startTime).toInstant().toEpochMilli();
                    }
                    // Example: a start 150,000 ms ago gives 150000 / 60000 = 2 whole minutes, by
                    // integer division.
                    if (now >= startMillis) {
                        minutes = (now - startMillis) / 60000L;
                    }
                } catch (Exception e) {
                    // unparseable start time: the running time stays unknown
                }
            }
            String usage = onDemand ? "\u6309\u9700\u8ba1\u8d39\u5360\u7528\u4e2d" : "\u670d\u52a1\u5360\u7528\u4e2d";
            // The minutes clause is inserted only for a known running time; otherwise only the
            // usage text and the release hint are shown.
            note = minutes >= 0L
                    ? usage + "\uff08\u5df2\u8fd0\u884c " + minutes
                    + " \u5206\u949f\uff09\u00b7 \u7ed3\u675f\u540e\u8bf7\u5230\u300c\u6211\u7684\u300d\u91ca\u653e\u4e91\u7aef\u670d\u52a1"
                    : usage.concat(" \u00b7 \u7ed3\u675f\u540e\u8bf7\u5230\u300c\u6211\u7684\u300d\u91ca\u653e\u4e91\u7aef\u670d\u52a1");
        }
        billingNote.setText(note);
        accountNodeLabel.setText(!hasCloud ? "\u672a\u5206\u914d" : cloudType);
        if (model != null) {
            modelTitle.setText(model.name);
        } else if (modelsLoading) {
            modelTitle.setText("\u6b63\u5728\u52a0\u8f7d\u58f0\u97f3\u2026");
        } else if (!modelsError.isEmpty()) {
            modelTitle.setText("\u58f0\u97f3\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u5230\u58f0\u97f3\u5e93\u91cd\u8bd5");
        } else {
            modelTitle.setText("\u8fd8\u6ca1\u6709\u9009\u62e9\u58f0\u97f3");
        }
        // Stopping is allowed whenever streaming (unless busy); starting needs both a cloud and a
        // selected model.
        boolean canToggle = !busy && (streaming || hasCloud && model != null);
        toggleAudioButton.setEnabled(canToggle);
        boolean running = streaming;
        // Background, colour and text are changed only when the activated state flips, not on
        // every periodic refresh.
        if (toggleAudioButton.isActivated() != running) {
            toggleAudioButton.setActivated(running);
            toggleAudioButton.setBackgroundResource(streaming ? R.drawable.bg_btn_stop : R.drawable.bg_btn_start);
            toggleAudioButton.setTextColor(getColor(streaming ? R.color.accent_cyan : R.color.text_on_accent));
            toggleAudioButton.setText(streaming ? R.string.voice_stop : R.string.voice_start);
        }
        // compatRecordSwitch and logout are locked during streaming as well as busy, whereas the
        // mode cards are locked only by busy.
        boolean locked = streaming || busy;
        modePreviewCard.setEnabled(!busy);
        modeInjectCard.setEnabled(!busy);
        modePreviewCard.setAlpha(busy ? 0.55F : 1.0F);
        modeInjectCard.setAlpha(!busy ? 1.0F : 0.55F);
        compatRecordSwitch.setEnabled(!locked);
        logoutButton.setEnabled(!locked);
        // Pitch controls require a voice cloud, a selected model and no busy or loading state; the
        // passthrough button follows the same rule.
        boolean pitchEnabled = voiceCloud && model != null && !busy && !modelsLoading;
        pitchSeek.setEnabled(pitchEnabled);
        findViewById(R.id.btn_pitch_default).setEnabled(pitchEnabled);
        refreshModelsButton.setEnabled(!busy && hasCloud);
        float pitchAlpha = pitchEnabled ? 1.0F : 0.45F;
        int[] pitchButtons = {R.id.btn_pitch_m12, R.id.btn_pitch_minus1, R.id.btn_pitch_0, R.id.btn_pitch_plus1, R.id.btn_pitch_p12};
        for (int i = 0; i < 5; i++) {
            View button = findViewById(pitchButtons[i]);
            button.setEnabled(pitchEnabled);
            button.setAlpha(pitchAlpha);
        }
        if (passthroughButton != null) {
            passthroughButton.setEnabled(pitchEnabled);
            passthroughButton.setAlpha(pitchAlpha);
        }
        // The controller receives the cloud only when it is a voice cloud, null otherwise; busy
        // here also covers model loading.
        EqController controller = previewController;
        JSONObject targetCloud = voiceCloud ? loginInfo : null;
        boolean controllerBusy = busy || modelsLoading;
        JSONObject previousCloud = controller.cloudSettings;
        // The reference check is cheap. A new object with the same cloud passes it but keeps the
        // cached state, because the sameCloudTarget test below decides whether to reset.
        if (previousCloud != targetCloud || controller.unavailable != controllerBusy) {
            // A different cloud invalidates everything the controller cached
            if (!EqController.sameCloudTarget(previousCloud, targetCloud)) {
                controller.bumpVersion();
                controller.cloudState = FormantState.DEFAULT;
                controller.slot = -1;
                controller.effectState = ConfigParser.parseDsp(null, null);
                controller.cancel();
            }
            // A change of busy alone cancels in-flight work but keeps cached params.
            if (controllerBusy != controller.unavailable) {
                controller.cancel();
            }
            controller.cloudSettings = targetCloud;
            controller.unavailable = controllerBusy;
            // refresh runs after cloud and busy are stored, so it sees the new values.
            controller.refresh();
        }
    }

    /**
     * Shows the network quality bar only while streaming. Jitter and loss are coloured by a
     * three-level grade from the stats; latency comes from the metrics; the yaozi label reflects
     * the controller state.
     */
    public final void updateNetQuality(JSONObject metrics) {
        View bar = netQualityBar;
        if (bar == null) {
            return;
        }
        if (!streaming) {
            bar.setVisibility(View.GONE);
            return;
        }
        JSONObject stats = netQualityStats;
        int quality;
        // With no stats the grade is 0, which shows the good colour while the values read as
        // dashes.
        if (stats == null) {
            quality = 0;
        } else {
            double loss = ConfigParser.packetLossRate(stats);
            double lossPercent = Double.isFinite(loss) ? loss * 100.0 : 0.0;
            double jitter = stats.optDouble("jitter_ms", 0.0);
            // Example: 2 % loss and 40 ms jitter fail the first test (loss not below 1) but pass
            // the second (below 5 and below 100), giving grade 1. A non-finite loss counts as 0 %.
            if (lossPercent < 1.0 && jitter < 50.0) {
                quality = 0;
            } else if (lossPercent < 5.0 && jitter < 100.0) {
                quality = 1;
            } else {
                quality = 2;
            }
        }
        int color;
        if (quality == 0) {
            color = getColor(R.color.accent_mint);
        } else if (quality == 1) {
            // Fixed ARGB colour for the middle grade; the other two grades come from resources.
            color = 0xFFFBBF24;
        } else {
            color = getColor(R.color.danger_rose);
        }
        double jitterMs = Double.NaN;
        // Jitter is shown only once stats report received packets ("recv" > 0), so a zero default
        // does not appear as a real 0 ms.
        if (stats != null && stats.optLong("recv", 0L) > 0L) {
            jitterMs = stats.optDouble("jitter_ms", Double.NaN);
        }
        // Latency likewise needs a positive "received" count. A zero or missing latency renders as
        // a dash.
        long latency = metrics != null && metrics.optLong("received", 0L) > 0L ? metrics.optLong("latency", 0L) : 0L;
        String jitterText = Double.isFinite(jitterMs) && jitterMs >= 0.0 ? Math.round(jitterMs) + " ms" : "\u2014";
        String latencyText = latency > 0L ? latency + " ms" : "\u2014";
        double loss = ConfigParser.packetLossRate(stats);
        String lossText = Double.isFinite(loss) ? String.format(Locale.US, "%.1f%%", loss * 100.0) : "\u2014";
        jitterLabel.setText(jitterText);
        lossLabel.setText(lossText);
        latencyLabel.setText(latencyText);
        jitterLabel.setTextColor(color);
        lossLabel.setTextColor(color);
        EqController controller = previewController;
        // When the controller has no explicit enabled value, the "yaozi" entry of its loaded
        // params is used instead.
        Boolean enabled = controller.yaoziState.firstFlag;
        if (enabled == null && controller.effectState.flags.containsKey("yaozi")) {
            enabled = controller.effectState.isFlagSet("yaozi");
        }
        Boolean effective = controller.yaoziState.secondFlag;
        boolean confirmed = controller.cloudSettings != null && !controller.unavailable;
        String yaoziText;
        // Order of precedence: syncing, then explicitly disabled, then a default text that the
        // next block may replace.
        if (controller.yaoziBusy) {
            yaoziText = "\u540c\u6b65\u4e2d";
        } else if (Boolean.FALSE.equals(enabled)) {
            yaoziText = "\u5df2\u5173\u95ed";
        } else {
            yaoziText = "\u672a\u751f\u6548";
            // The default is replaced only when unconfirmed or when both values are unknown. Then
            // a null effective gives the pending text and a true effective gives the effective
            // text; a false effective keeps the default.
            if (!confirmed || enabled == null && effective == null) {
                if (effective == null) {
                    yaoziText = "\u5f85\u786e\u8ba4";
                } else if (effective) {
                    yaoziText = "\u5df2\u751f\u6548";
                }
            }
        }
        yaoziLabel.setText(yaoziText);
        // Only the effective text gets the mint colour; every other state uses the soft text
        // colour.
        yaoziLabel.setTextColor(getColor("\u5df2\u751f\u6548".equals(yaoziText) ? R.color.accent_mint : R.color.text_soft));
        netQualityBar.setVisibility(View.VISIBLE);
    }

    /**
     * Either hands off to root mode, explains that Shizuku is not running, reports it already
     * authorised, or sends the permission request over the Shizuku binder. Failures end up as a
     * banner.
     */
    public final void requestShizukuPermission() {
        int permMode = AudioInjector.getPermMode(this);
        // In stored mode 1 the request is routed to the root check instead of Shizuku.
        if (permMode == 1) {
            switchPermMode(1);
            return;
        }
        // Stored mode 2 is switched back to 0 before requesting, so granting permission also
        // brings the app back to Shizuku mode.
        if (permMode == 2) {
            AudioInjector.prefs(this).edit().putInt("perm_mode", 0).apply();
        }
        boolean shizukuRunning;
        // The binder counts as running only if it is non-null and answers pingBinder; any
        // throwable is treated as not running.
        try {
            IBinder binder = Shizuku.getBinder();
            shizukuRunning = binder != null && binder.pingBinder();
        } catch (Throwable e) {
            shizukuRunning = false;
        }
        if (!shizukuRunning) {
            showBanner("\u8bf7\u5148\u8fde\u4e0a Wi-Fi\uff0c\u5728 Shizuku \u4e2d\u70b9\u300c\u901a\u8fc7\u65e0\u7ebf\u8c03\u8bd5\u542f\u52a8\u300d\uff08\u62d4\u6389\u6570\u636e\u7ebf\u4e0d\u4f1a\u6389\uff09");
            refreshFromService();
            return;
        }
        // Already authorised: report it and repaint instead of asking again.
        if (AudioInjector.isShizukuReady()) {
            showBanner("Shizuku \u5df2\u6388\u6743");
            refreshFromService();
            return;
        }
        try {
            // Permission request with request code 7301
            Shizuku.requestPermission(7301);
        } catch (Throwable e) {
            showBanner("\u8bf7\u6c42 Shizuku \u6388\u6743\u5931\u8d25\uff1a".concat(friendlyError(e)));
        }
    }

    /**
     * Wraps the runnable in a BackgroundTask with mode 2 and posts it to the main looper. The call
     * returns immediately, even when made on the main thread.
     */
    public final void runOnMain(Runnable runnable) {
        mainHandler.post(new BackgroundTask(this, runnable, 2));
    }

    /**
     * Only the exact string "inject" counts as inject; any other value paints the preview state.
     */
    public final void setRunMode(String mode) {
        runMode = mode;
        boolean inject = "inject".equals(mode);
        ((TextView) findViewById(R.id.btn_studio_route))
                .setText(inject ? R.string.studio_route_inject : R.string.studio_route_preview);
        modePreviewCard.setSelected(!inject);
        modeInjectCard.setSelected(inject);
        checkPreview.setVisibility(inject ? View.INVISIBLE : View.VISIBLE);
        checkInject.setVisibility(inject ? View.VISIBLE : View.INVISIBLE);
        injectOptionsCard.setVisibility(!inject ? View.GONE : View.VISIBLE);
        updateModeHelp();
    }

    /**
     * Stores the chosen permission mode and reacts to it. This is refused while streaming, because
     * the running service was started under the old mode.
     */
    public final void switchPermMode(int mode) {
        if (streaming) {
            showBanner("\u8bf7\u5148\u505c\u6b62\u53d8\u58f0\uff0c\u518d\u5207\u6362\u8fd0\u884c\u6a21\u5f0f");
            return;
        }
        // Values other than 1 and 2 are stored as 0. For example, mode 5 is saved as 0 and then
        // follows the Shizuku path below.
        int savedMode = mode != 1 && mode != 2 ? 0 : mode;
        AudioInjector.prefs(this).edit().putInt("perm_mode", savedMode).apply();
        // Mode 2 needs no capability check, so it only confirms and repaints.
        if (mode == 2) {
            showBanner("\u5df2\u5207\u6362\u4e3a\u666e\u901a\u6a21\u5f0f\uff08\u4e0d\u4f7f\u7528 Shizuku\uff09");
            refreshFromService();
            return;
        }
        // The root check runs on singleExecutor because probing root can block; a banner announces
        // it first.
        if (mode == 1) {
            showBanner("\u6b63\u5728\u68c0\u6d4b Root \u6743\u9650\u2026");
            singleExecutor.execute(new MainActions(this, 12));
            return;
        }
        // For mode 0 the cases are: already authorised, binder running (request permission), or
        // not running (explain and fall back).
        if (AudioInjector.isShizukuReady()) {
            showBanner("Shizuku \u6a21\u5f0f\u5df2\u5c31\u7eea");
            refreshFromService();
            return;
        }
        boolean shizukuRunning;
        try {
            IBinder binder = Shizuku.getBinder();
            shizukuRunning = binder != null && binder.pingBinder();
        } catch (Throwable e) {
            shizukuRunning = false;
        }
        if (shizukuRunning) {
            requestShizukuPermission();
            return;
        }
        // Mode 0 stays stored even when Shizuku is not running; the repaint then shows the
        // fallback state.
        showBanner("\u5df2\u9009 Shizuku \u6a21\u5f0f\uff1b\u672a\u542f\u52a8\u524d\u4f1a\u81ea\u52a8\u4f7f\u7528\u666e\u901a\u6a21\u5f0f\uff0c\u8bf7\u901a\u8fc7\u65e0\u7ebf\u8c03\u8bd5\u542f\u52a8 Shizuku");
        refreshFromService();
    }

    /**
     * Clamps, persists, repaints the slider and buttons, and pushes the new gain to the service
     * only while streaming.
     */
    public final void applyMicGain(int gain) {
        micGain = AudioRoutingUtils.clampGain(gain);
        AudioInjector.saveMicGain(this, micGain);
        syncGainSlider();
        if (streaming) {
            VoiceService.setMicGain(micGain);
        }
        showBanner("\u9ea6\u514b\u98ce\u589e\u76ca\uff1a".concat(ConfigParser.formatRatio(micGain)));
    }

    /**
     * Toggles by invoking the header's click listener from bindCollapsible, so arrow and header
     * state change exactly as for a tap. It does nothing when the body already matches.
     */
    public final void setSectionExpanded(int bodyId, int headerId, boolean expanded) {
        if ((findViewById(bodyId).getVisibility() == View.VISIBLE) != expanded) {
            findViewById(headerId).callOnClick();
        }
    }

    /**
     * Returns early when the reveal button already shows the requested state, so repeated calls
     * from onPause and login do not reset the selection.
     */
    public final void setPasswordVisible(boolean visible) {
        ImageButton button = findViewById(R.id.mi_reveal);
        if (button.isSelected() == visible) {
            return;
        }
        // Swapping the transformation method can move the caret, so the old selection is restored.
        // Negative values, meaning no selection, are skipped.
        int selectionStart = inputPassword.getSelectionStart();
        int selectionEnd = inputPassword.getSelectionEnd();
        inputPassword.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
        if (selectionStart >= 0 && selectionEnd >= 0) {
            inputPassword.setSelection(selectionStart, selectionEnd);
        }
        button.setSelected(visible);
        button.setImageResource(visible ? R.drawable.mi_eye_off : R.drawable.mi_eye);
        button.setContentDescription(getString(visible ? R.string.mi_hide : R.string.mi_show));
    }

    /**
     * Example: value 30 is clamped to 24 and the seek bar goes to progress 48; value -5 gives
     * progress 19. The range -24..24 maps to 0..48.
     */
    public final void setPitch(int value) {
        int pitch = Math.max(-24, Math.min(24, value));
        updatingPitch = true;
        pitchSeek.setProgress(pitch + 24);
        updatePitchLabel(pitch);
        updatingPitch = false;
        // Because the cloud is checked here, sendParam's no-cloud banner never fires from this
        // path; its voice-cloud check still can.
        if (ConfigParser.hasCloud(loginInfo)) {
            sendParam("tran", Integer.toString(pitch), "\u97f3\u8c03 " + ConfigParser.formatSemitones(pitch));
        }
    }

    /**
     * Shows a one-button dialog. Only when the message is exactly the one fixed text compared
     * below does its message view get clickable web links.
     */
    public final void showInfoDialog(String title, String message) {
        TextView messageView = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("\u77e5\u9053\u4e86", null).show().findViewById(android.R.id.message);
        // The message view is looked up after show() and may be null, so the link step is skipped
        // in that case.
        if (messageView != null
                && message.equals("\u3010MicMask \u539f\u7248\u5f00\u6e90\u9879\u76ee\u3011\nTaocrypt / MicMask \u00b7 GNU GPL v3\n\u672c\u5ba2\u6237\u7aef\u7684\u865a\u62df\u9ea6\u514b\u98ce\u548c\u60ac\u6d6e\u7a97\u529f\u80fd\u53c2\u8003\u4e86 MicMask\u3002\u8ff7\u97f3Ai \u4e3a\u72ec\u7acb\u5ba2\u6237\u7aef\u3002\n\u9879\u76ee\u6e90\u7801 https://github.com/Taocrypt/MicMask\n\u5f00\u6e90\u8bb8\u53ef https://github.com/Taocrypt/MicMask/blob/main/LICENSE\n\n\u3010Concentus / Opus\u3011\nBSD 3-Clause License \u2014 Pure Java Opus codec used for 48 kHz voice framing and packet-loss concealment.\n\n\u3010Shizuku API 13.1.5\u3011\nMIT License \u2014 RikkaApps Shizuku API / Provider / AIDL / Shared libraries used for privileged audio routing bridge.\n\n\u3010AndroidX Annotation 1.3.0\u3011\nApache License 2.0 \u2014 Copyright The Android Open Source Project.")) {
            Linkify.addLinks(messageView, Linkify.WEB_URLS);
        }
    }

    /**
     * Ignored while busy or already streaming. Otherwise the checks run in order (cloud, voice
     * cloud, model, injection capability in inject mode) and the first failure shows a banner and
     * stops.
     */
    public final void startVoice() {
        if (!busy && !streaming) {
            if (!ConfigParser.hasCloud(loginInfo)) {
                showBanner("\u8bf7\u5148\u70b9\u51fb\u300c\u5206\u914d\u4e91\u7aef\u300d");
                return;
            }
            if (!VoiceEndpoint.isVoiceCloud(loginInfo)) {
                showBanner("\u5f53\u524d\u4e3a\u300c" + ConfigParser.cloudLabel(loginInfo)
                        + "\u300d\uff0c\u8bf7\u5148\u70b9\u300c\u5206\u914d\u4e91\u7aef\u300d\u3002\u82e5\u5df2\u7ed1\u5b9a\u76d2\u5b50\uff0c\u8bf7\u5728\u7ba1\u7406\u5e73\u53f0\u68c0\u67e5\u4e91\u7aef\u7c7b\u578b\u3002");
                return;
            }
            if (ConfigParser.findModelSlot(modelConfig) == null) {
                showBanner("\u8bf7\u5148\u5728\u300c\u58f0\u97f3\u5e93\u300d\u9009\u62e9\u4e00\u4e2a\u58f0\u97f3\u6a21\u578b");
                showPage("models");
                return;
            }
            // Inject mode without capability picks a banner by stored permission mode and opens
            // the permission section instead of starting.
            if ("inject".equals(runMode) && !AudioInjector.canInject(this)) {
                int permMode = AudioInjector.getPermMode(this);
                if (permMode == 1) {
                    showBanner("ROOT \u6a21\u5f0f\u672a\u83b7\u53d6\u5230 Root \u6743\u9650\uff0c\u8bf7\u5148\u6388\u6743 Root \u6216\u5207\u56de Shizuku \u6a21\u5f0f");
                } else if (permMode == 2) {
                    showBanner("\u5f53\u524d\u5728\u300c\u666e\u901a\u6a21\u5f0f\u300d\uff0c\u5982\u9700\u4f20\u7ed9\u5fae\u4fe1/\u5f55\u97f3\u673a\u8bf7\u5148\u5207\u56de Shizuku \u6a21\u5f0f");
                } else {
                    showBanner("Shizuku \u672a\u8fd0\u884c\uff1a\u8bf7\u5148\u8fde Wi-Fi \u7528\u65e0\u7ebf\u8c03\u8bd5\u542f\u52a8 Shizuku\uff0c\u518d\u5f00\u542f\u300c\u4f20\u7ed9\u4efb\u610f\u8f6f\u4ef6\u300d");
                }
                openConnectionSection(R.id.permission_body);
                return;
            }
            // The start action captures runMode at this moment, so a later mode change does not
            // alter a start already waiting for permission.
            BackgroundTask startTask = new BackgroundTask(this, runMode, 1);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissionAction = startTask;
                // On API 33+ notification permission is requested alongside the microphone. The
                // stored action runs only if RECORD_AUDIO ends up granted.
                requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"}
                        : new String[]{"android.permission.RECORD_AUDIO"}, REQ_MIC);
            } else {
                startTask.run();
            }
        }
    }

    /**
     * Copies denoiseMode and liveMonitor into their switches, plus the float switch state. The
     * flag is cleared in finally, so an exception cannot leave it set.
     */
    public final void updateSwitches() {
        updatingSwitches = true;
        try {
            if (denoiseSwitch != null) {
                denoiseSwitch.setChecked(denoiseMode);
                denoiseSwitch.setText(denoiseMode
                        ? "\u964d\u566a\u6a21\u5f0f\uff1a\u5f00\uff08\u901a\u8bdd\u964d\u566a + \u7cfb\u7edf\u56de\u58f0\u6d88\u9664\uff09"
                        : "\u964d\u566a\u6a21\u5f0f\uff1a\u5173\uff08\u539f\u59cb\u9ea6\u514b\u98ce\uff0c\u97f3\u8d28\u4f18\u5148\uff09");
            }
            if (liveMonitorSwitch != null) {
                liveMonitorSwitch.setChecked(liveMonitor);
            }
            updateFloatSwitch();
        } finally {
            updatingSwitches = false;
        }
    }

    /**
     * Adopts the cloud and model config held by the float service when they are non-empty. It then
     * reloads gain and switch preferences and repaints; the controller is reloaded only when the
     * cloud changed.
     */
    public final void syncFromFloatService() {
        if (isDestroyed()) {
            return;
        }
        JSONObject cloud = LiveFloatService.allocInfo;
        JSONObject config = LiveFloatService.voiceInfo;
        // cloudChanged is computed before loginInfo is overwritten, otherwise the comparison would
        // always see the same cloud.
        boolean cloudChanged = cloud != null && cloud.length() > 0 && !EqController.sameCloudTarget(loginInfo, cloud);
        if (cloud != null && cloud.length() > 0) {
            loginInfo = cloud;
        }
        if (config != null && config.length() > 0) {
            modelConfig = config;
            models = ConfigParser.parseModelSlots(config);
        }
        // Gain and switch settings are re-read from preferences because the float service may have
        // changed them while the activity was in the background.
        micGain = AudioInjector.getMicGain(this);
        denoiseMode = getApplicationContext().getSharedPreferences("shizuku_bridge", MODE_PRIVATE).getBoolean("denoise_mode", false);
        liveMonitor = getApplicationContext().getSharedPreferences("shizuku_bridge", MODE_PRIVATE).getBoolean("live_monitor", false);
        updateSwitches();
        syncGainSlider();
        refreshFromService();
        refreshModelSummary();
        // Reload happens after the repaints, which may already have handed the new cloud to the
        // controller through refreshBillingUi.
        if (cloudChanged) {
            previewController.refresh();
        }
    }

    /**
     * A preset button is selected only when micGain equals its value exactly; for example, a gain
     * of 120 leaves all three unselected.
     */
    public final void updateGainButtons() {
        int[][] options = {{100, R.id.btn_gain_100}, {150, R.id.btn_gain_150}, {200, R.id.btn_gain_200}};
        for (int i = 0; i < 3; i++) {
            int gain = options[i][0];
            TextView button;
            if (gain == 100) {
                button = gain100Button;
            } else if (gain == 150) {
                button = gain150Button;
            } else {
                button = gain200Button;
            }
            if (button != null) {
                boolean selected = micGain == gain;
                button.setSelected(selected);
                button.setTextColor(getColor(selected ? R.color.text_on_accent : R.color.text_primary));
            }
        }
    }

    /**
     * Picks one of five fixed help texts. In inject mode: capable in mode 1, capable otherwise,
     * not capable in mode 2, not capable otherwise. Preview mode has its own text regardless of
     * capability.
     */
    public final void updateModeHelp() {
        boolean inject = "inject".equals(runMode);
        boolean canInject = AudioInjector.canInject(this);
        int permMode = AudioInjector.getPermMode(this);
        if (inject) {
            if (canInject) {
                studioModeHelp.setText(permMode == 1
                        ? "ROOT \u5168\u5c40\u865a\u62df\u9ea6\u5df2\u5c31\u7eea\uff1a\u65e0\u9700\u6307\u5b9a\u76ee\u6807\u5e94\u7528\uff0c\u6253\u5f00\u60ac\u6d6e\u7403\u540e\u8fdb\u5165\u4efb\u610f\u8f6f\u4ef6\u5f00\u9ea6\u5373\u53ef\u76f4\u63a5\u53d8\u58f0\u3002"
                        : "Shizuku \u5168\u5c40\u865a\u62df\u9ea6\u5df2\u5c31\u7eea\uff1a\u65e0\u9700\u6307\u5b9a\u76ee\u6807\u5e94\u7528\uff0c\u6253\u5f00\u60ac\u6d6e\u7403\u540e\u8fdb\u5165\u4efb\u610f\u8f6f\u4ef6\u5f00\u9ea6\u5373\u53ef\u76f4\u63a5\u53d8\u58f0\u3002");
            } else if (permMode == 2) {
                studioModeHelp.setText("\u5f53\u524d\u4e3a\u300c\u666e\u901a\u6a21\u5f0f\u300d\uff0c\u65e0\u6cd5\u6ce8\u5165\u5176\u4ed6\u8f6f\u4ef6\uff1b\u8bf7\u5728\u300c\u8bbe\u7f6e \u2192 \u8fde\u63a5\u4e0e\u6743\u9650\u300d\u5207\u56de Shizuku \u6a21\u5f0f\uff0c\u6216\u9009\u5de6\u4fa7\u300c\u8033\u673a / \u5916\u653e\u8bd5\u542c\u300d\u3002");
            } else {
                studioModeHelp.setText("\u4f20\u7ed9\u4efb\u610f\u8f6f\u4ef6\u9700\u8981\u5148\u7528\u65e0\u7ebf\u8c03\u8bd5\u542f\u52a8 Shizuku\uff1b\u5426\u5219\u5176\u4ed6\u8f6f\u4ef6\u53ea\u4f1a\u5f55\u5230\u624b\u673a\u539f\u58f0\u3002");
            }
        } else {
            studioModeHelp.setText("\u8bd5\u542c\u6a21\u5f0f\u9ed8\u8ba4\u4f7f\u7528\u539f\u59cb\u9ea6\u514b\u98ce + 48 kHz \u7acb\u4f53\u58f0\u5a92\u4f53\u8f93\u51fa\uff0c\u5916\u653e\u6e05\u6670\u4e0d\u8d70\u542c\u7b52\uff1b\u4e5f\u53ef\u6253\u5f00\u5de5\u4f5c\u53f0\u300c\u60ac\u6d6e\u7a97\u300d\u968f\u65f6\u5207\u97f3\u8272\u3002");
        }
    }

    /**
     * Colour follows the sign: positive values mint, negative rose, zero cyan.
     */
    public final void updatePitchLabel(int pitch) {
        pitchValueLabel.setText(ConfigParser.formatSemitones(pitch));
        int color = pitch > 0 ? getColor(R.color.accent_mint)
                : getColor(pitch < 0 ? R.color.danger_rose : R.color.accent_cyan);
        pitchValueLabel.setTextColor(color);
    }

    /**
     * Normalizes, persists and repaints the input channel. While streaming it also updates
     * VoiceService.inputChannel and, if the service is active, switches the device on a daemon
     * thread so the UI thread is not blocked.
     */
    public final void setInputChannel(int channel) {
        int normalized = inputChannel = AudioRoutingUtils.normalizeInputChannel(channel);
        AudioInjector.prefs(this).edit().putInt("input_channel", AudioRoutingUtils.normalizeInputChannel(normalized)).apply();
        updateMicLabel(VoiceService.currentStatus());
        if (streaming) {
            // The static channel is updated even when no active instance exists, so a service
            // starting later can still see the new choice.
            int serviceChannel = VoiceService.inputChannel = AudioRoutingUtils.normalizeInputChannel(inputChannel);
            VoiceService service = VoiceService.instance;
            if (service != null && VoiceService.isActive()) {
                // The thread is a daemon, so it does not keep the process alive after the activity
                // finishes.
                Thread thread = new Thread(new DeviceSettingTask(service, serviceChannel, 0), "voice-input-switch");
                thread.setDaemon(true);
                thread.start();
            }
            showBanner("\u8f93\u5165\u901a\u9053\u5df2\u5207\u6362\u4e3a\u300c" + AudioRoutingUtils.inputChannelName(inputChannel) + "\u300d");
        }
    }

    /**
     * Persists the choice, repaints switches, applies it to the service only while streaming, and
     * warns when the media volume is zero.
     */
    public final void setLiveMonitor(boolean enabled) {
        liveMonitor = enabled;
        AudioInjector.prefs(this).edit().putBoolean("live_monitor", enabled).apply();
        updateSwitches();
        if (streaming) {
            VoiceService.setLiveMonitor(enabled);
        }
        // The zero check uses mediaVolumePercent, which reports 100 on failure, so the warning
        // appears only when a real volume of 0 was read.
        if (enabled && mediaVolumePercent() == 0) {
            showBanner("\u5b9e\u65f6\u8033\u8fd4\u5df2\u5f00\uff0c\u4f46\u624b\u673a\u5a92\u4f53\u97f3\u91cf\u4e3a 0\uff0c\u8bf7\u6309\u97f3\u91cf+\u8c03\u5927\u58f0\u97f3");
        } else {
            showBanner(enabled ? "\u5b9e\u65f6\u8033\u8fd4\u5df2\u5f00\u542f" : "\u5b9e\u65f6\u8033\u8fd4\u5df2\u5173\u95ed");
        }
    }

    /**
     * Sends one parameter update through singleExecutor after both cloud checks pass. The label
     * travels with the task.
     */
    public final void sendParam(String key, String value, String label) {
        if (!ConfigParser.hasCloud(loginInfo)) {
            showBanner("\u8bf7\u5148\u70b9\u51fb\u300c\u5206\u914d\u4e91\u7aef\u300d");
            return;
        }
        if (!VoiceEndpoint.isVoiceCloud(loginInfo)) {
            showBanner("\u5f53\u524d\u4e3a\u300c" + ConfigParser.cloudLabel(loginInfo)
                    + "\u300d\uff0c\u8bf7\u5148\u70b9\u300c\u5206\u914d\u4e91\u7aef\u300d\u3002\u82e5\u5df2\u7ed1\u5b9a\u76d2\u5b50\uff0c\u8bf7\u5728\u7ba1\u7406\u5e73\u53f0\u68c0\u67e5\u4e91\u7aef\u7c7b\u578b\u3002");
            return;
        }
        singleExecutor.execute(new DeferredTask(this, key, value, label, 0));
    }

    /**
     * The expiry shows the first 10 characters of "expires_at", or the whole string when shorter;
     * empty or literal "null" keeps the default text.
     */
    public final void updateExpiry(JSONObject user) {
        String expiry = "\u8bf7\u5728\u5e73\u53f0\u67e5\u770b";
        if (user != null) {
            String expiresAt = user.optString("expires_at", "");
            if (!expiresAt.isEmpty() && !"null".equalsIgnoreCase(expiresAt)) {
                // Ten characters keep only the date part of a timestamp-style value.
                expiry = expiresAt.length() >= 10 ? expiresAt.substring(0, 10) : expiresAt;
            }
        }
        packageUntilLabel.setText(expiry);
        String balance = "\u2014";
        // Balance example: ondemand_seconds 3725 becomes 3725 / 60 = 62 minutes by integer
        // division. A missing, null or negative value shows a dash.
        if (user != null && user.has("ondemand_seconds") && !user.isNull("ondemand_seconds")) {
            long seconds = user.optLong("ondemand_seconds", -1L);
            if (seconds >= 0L) {
                balance = seconds / 60L + " \u5206\u949f";
            }
        }
        balanceLabel.setText(balance);
    }

    /**
     * Shows a cached cover immediately and otherwise queues a ThumbnailLoader. Models with a cover
     * image use a key built from directory, slot and image; the others use the built-in drawable
     * key.
     */
    public final void loadCover(ModelInfo model, ImageView target, View placeholder) {
        int slot = model.slotIndex;
        // Example: slot 2 maps to index 3, slot 85 to 0, slot 30 to 6, and slot -1 to 23 via
        // floorMod.
        int coverIndex = slot != 0 && slot != 1 && slot != 2 ? slot != 85 ? Math.floorMod(slot, 24) : 0 : slot + 1;
        int coverRes = coverResIds[coverIndex];
        String fallbackKey = "cover:" + coverRes;
        String coverImage = model.coverImage;
        // A blank or whitespace-only coverImage counts as no custom cover.
        boolean custom = coverImage != null && !coverImage.trim().isEmpty();
        String dirName = "";
        String modelDir;
        if (custom) {
            JSONObject config = modelConfig;
            // "model_dir" is the fallback directory name when the config gives no usable folder.
            modelDir = "model_dir";
            if (config != null) {
                JSONObject params = config.optJSONObject("voiceChangerParams");
                if (params != null) {
                    // Last path segment of model_dir names the folder the covers come from
                    dirName = params.optString("model_dir", "").trim().replace('\\', '/');
                    while (dirName.startsWith("/")) {
                        dirName = dirName.substring(1);
                    }
                    while (dirName.endsWith("/")) {
                        dirName = dirName.substring(0, dirName.length() - 1);
                    }
                    int lastSlash = dirName.lastIndexOf('/');
                    if (lastSlash >= 0) {
                        dirName = dirName.substring(lastSlash + 1);
                    }
                    // An empty, "." or ".." segment is rejected. Example: "\data\models\voiceA\"
                    // becomes "data/models/voiceA" and then "voiceA".
                    if (!dirName.isEmpty() && !".".equals(dirName) && !"..".equals(dirName)) {
                        modelDir = dirName;
                    }
                }
            }
        } else {
            modelDir = dirName;
        }
        // Including slot and image in the key keeps two models from sharing a cached bitmap, e.g.
        // "voiceA|5|cover.png".
        String key = custom ? modelDir + "|" + slot + "|" + coverImage : fallbackKey;
        // The tag records which key this view last asked for; the same key is passed to the
        // loader.
        target.setTag(key);
        Bitmap bitmap = coverCache.get(key);
        target.setImageBitmap(bitmap);
        // The studio cover mirrors the avatar, so both show the same bitmap, or both are cleared
        // on a cache miss.
        if (target == currentModelAvatar) {
            studioCover.setImageBitmap(bitmap);
        }
        if (placeholder != null) {
            placeholder.setVisibility(bitmap != null ? View.GONE : View.VISIBLE);
        }
        if (bitmap != null) {
            return;
        }
        // The loader gets both keys and the built-in resource, so it can use the built-in cover
        // for a custom image.
        coverExecutor.execute(new ThumbnailLoader(this, key, custom, modelDir, model, fallbackKey, coverRes, target, placeholder));
    }

    /**
     * Wires a header to toggle its body and arrow, and sets the initial arrow rotation (180
     * degrees when expanded) and header selection from the body's current visibility.
     */
    public final void bindCollapsible(int headerId, int bodyId, int arrowId) {
        View body = findViewById(bodyId);
        View header = findViewById(headerId);
        View arrow = findViewById(arrowId);
        header.setOnClickListener(new ClickAction(body, arrow, header, 0));
        boolean expanded = body.getVisibility() == View.VISIBLE;
        arrow.setRotation(expanded ? 180.0F : 0.0F);
        header.setSelected(expanded);
    }

    /**
     * Reads pitch and passthrough for the selected model into pitchState and pushes them into the
     * slider, label, controller and passthrough button. The updatingPitch flag is cleared in
     * finally.
     */
    public final void syncPitchState() {
        ModelInfo model = ConfigParser.findModelSlot(modelConfig);
        ConvertOptions state = pitchState = ConfigParser.parseConvertOptions(modelConfig, model);
        updatingPitch = true;
        try {
            pitchSeek.setProgress(state.tranSemitones + 24);
            updatePitchLabel(pitchState.tranSemitones);
            // The controller is told slot -1 when no model is selected.
            previewController.onDeviceChanged(model == null ? -1 : model.slotIndex, modelConfig);
            if (passthroughButton != null) {
                passthroughButton.setSelected(pitchState.passThrough);
                passthroughButton.setText(pitchState.passThrough ? "\u539f\u58f0\u5bf9\u6bd4\uff1a\u5f00" : "\u539f\u58f0\u5bf9\u6bd4\uff1a\u5173");
                passthroughButton.setTextColor(pitchState.passThrough ? getColor(R.color.text_on_accent)
                        : getColor(R.color.text_soft));
            }
        } finally {
            updatingPitch = false;
        }
    }

    /**
     * Rebuilds the gender, generation and category chip rows from the public models. A private
     * chip is added when any private model exists, and each row hides when it has nothing to
     * offer.
     */
    public final void rebuildFilterChips() {
        Set<String> genders = new LinkedHashSet<>();
        Set<String> generations = new LinkedHashSet<>();
        Set<String> categories = new LinkedHashSet<>();
        boolean hasPrivate = false;
        for (ModelInfo model : models) {
            // Private models contribute no chip values, matching rebuildModelList, which never
            // matches them against those filters.
            if (model.isPrivate) {
                hasPrivate = true;
                continue;
            }
            genders.add(model.gender);
            generations.add(model.generation);
            categories.addAll(model.tags);
        }
        filterGenderRow.removeAllViews();
        SearchCriteria filter = modelFilter;
        // The gender row stays visible when only private models exist, so the private chip and the
        // all chip can still be reached.
        if (genders.isEmpty() && !hasPrivate) {
            filterGenderScroll.setVisibility(View.GONE);
        } else {
            filterGenderScroll.setVisibility(View.VISIBLE);
            View allChip = createChip("\u5168\u90e8", filter.voice == null);
            allChip.setOnClickListener(new ActionClickListener(this, 10));
            filterGenderRow.addView(allChip);
            for (String gender : genders) {
                View chip = createChip(gender, gender.equals(filter.voice));
                chip.setOnClickListener(new FilterToggleListener(this, gender, 0));
                filterGenderRow.addView(chip);
            }
            if (hasPrivate) {
                // The private chip is selected when the gender filter holds the "private" value.
                View chip = createChip("\u79c1\u6709\u6a21\u578b", "private".equals(filter.voice));
                chip.setOnClickListener(new MainClickListener(this, 0));
                filterGenderRow.addView(chip);
            }
        }
        filterGenRow.removeAllViews();
        if (!generations.isEmpty()) {
            filterGenScroll.setVisibility(View.VISIBLE);
            for (String generation : generations) {
                View chip = createChip(generation, generation.equals(filter.model));
                chip.setOnClickListener(new FilterToggleListener(this, generation, 1));
                filterGenRow.addView(chip);
            }
        } else {
            filterGenScroll.setVisibility(View.GONE);
        }
        filterCatRow.removeAllViews();
        if (!categories.isEmpty()) {
            filterCatScroll.setVisibility(View.VISIBLE);
            for (String category : categories) {
                // Categories allow several selections, so selected chips get a check-mark prefix
                // in addition to the selected style.
                boolean selected = filter.tags.contains(category);
                View chip = createChip(selected ? "\u2713 " + category : category, selected);
                chip.setOnClickListener(new FilterToggleListener(this, category, 2));
                filterCatRow.addView(chip);
            }
        } else {
            filterCatScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the five sort chips; the selected option's label is also copied into the filter
     * summary.
     */
    public final void rebuildSortChips() {
        sortChipsRow.removeAllViews();
        String[][] sortOptions = {{"default", "\u9ed8\u8ba4\u6392\u5e8f"}, {"name_asc", "\u540d\u79f0 A-Z"},
                {"name_desc", "\u540d\u79f0 Z-A"}, {"slot_asc", "\u5e8f\u53f7 \u2191"},
                {"slot_desc", "\u5e8f\u53f7 \u2193"}};
        for (int i = 0; i < 5; i++) {
            String[] option = sortOptions[i];
            boolean selected = option[0].equals(modelFilter.sort);
            // With a sortMode that matches none of the five options, no chip is selected and the
            // summary keeps its previous text.
            if (selected) {
                ((TextView) findViewById(R.id.filter_summary)).setText(option[1]);
            }
            View chip = createChip(option[1], selected);
            chip.setOnClickListener(new ModelClickListener(this, option, 1));
            sortChipsRow.addView(chip);
        }
    }

    /**
     * Rounds dp times density to the nearest pixel; for example, density 2.75 gives dp(8) = 22.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Chip with a minimum height of 40 dp, a selected colour and right margin. Callers attach the
     * click listener afterwards.
     */
    public final TextView createChip(String text, boolean selected) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextSize(12.0F);
        chip.setMinHeight(dp(40));
        chip.setTextColor(getColor(selected ? R.color.text_on_accent : R.color.text_soft));
        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setSelected(selected);
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(11), dp(6), dp(11), dp(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(7);
        chip.setLayoutParams(params);
        return chip;
    }

    @Override
    public final void onBackPressed() {
        if (consoleView.getVisibility() == View.VISIBLE && !"studio".equals(currentPage)) {
            showPage("studio");
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onPause() {
        // The password is masked again whenever the activity leaves the foreground.
        setPasswordVisible(false);
        resumed = false;
        netQualityStats = null;
        // Setting 2 makes the first live refresh after resuming fetch stats at once.
        staleFrames = 2;
        previewController.cancel();
        // The float listener is cleared here and reinstalled in onResume.
        LiveFloatService.stateListener = null;
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MIC) {
            BackgroundTask action = pendingPermissionAction;
            // Without a stored action a REQ_MIC result falls through to the REQ_MIC_BT check,
            // which does not match, so nothing happens.
            if (action != null) {
                pendingPermissionAction = null;
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    action.run();
                    return;
                }
                showBanner("\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u5f55\u97f3\u53d8\u58f0");
                return;
            }
        }
        if (requestCode == REQ_MIC_BT) {
            // Below API 31 there is no separate Bluetooth connect permission, so channel 3 is
            // selected directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                showBanner("\u6ca1\u6709\u84dd\u7259\u6743\u9650\uff0c\u65e0\u6cd5\u4f7f\u7528\u84dd\u7259\u8033\u673a\u9ea6\u514b\u98ce");
            } else {
                setInputChannel(3);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // A fresh listener instance is installed each resume, paired with the clear in onPause.
        LiveFloatService.stateListener = new MainActions(this, 3);
        maybeShowFloatWindow();
        syncFromFloatService();
        // Removing before posting ensures that repeated resumes leave only one pending refresh.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 1000L);
    }

    /**
     * Centred, padded label that ellipsizes at the end after maxLines lines; used for card texts
     * in the model grid.
     */
    public final TextView createLabel(String text, float textSize, int colorRes, int maxLines) {
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(3), dp(2), dp(3), 0);
        label.setTextColor(getColor(colorRes));
        label.setTextSize(textSize);
        label.setText(text);
        label.setMaxLines(maxLines);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    /**
     * Turning off stops the float service and repaints. Turning on either enables it directly or
     * opens the overlay settings, with a fallback intent and a final banner when neither settings
     * screen can be opened.
     */
    public final void setFloatWindow(boolean enabled) {
        if (!enabled) {
            floatPermissionPending = false;
            LiveFloatService.setEnabled(this, false);
            updateFloatSwitch();
            showBanner("\u684c\u9762\u60ac\u6d6e\u7a97\u5df2\u5173\u95ed");
            return;
        }
        if (OverlayUtil.canDrawOverlay(this)) {
            floatPermissionPending = false;
            LiveFloatService.setInfo(loginInfo, modelConfig);
            LiveFloatService.setEnabled(this, true);
            // The same delayed action is posted after enabling in maybeShowFloatWindow, so both
            // enable paths end the same way.
            mainHandler.postDelayed(new MainActions(this, 0), 120L);
            showBanner("\u684c\u9762\u60ac\u6d6e\u7403\u5df2\u5f00\u542f\uff1a\u8fdb\u5165\u4efb\u610f\u8f6f\u4ef6\u70b9\u51fb\u60ac\u6d6e\u7403\u5373\u53ef\u5f00\u5173\u53d8\u58f0\u6216\u6362\u97f3\u8272");
            return;
        }
        // The switch repaints as off while permission is pending, because updateFloatSwitch
        // requires canDraw.
        floatPermissionPending = true;
        updateFloatSwitch();
        showBanner("\u8bf7\u5141\u8bb8\u300c\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42\u300d\uff0c\u6388\u6743\u8fd4\u56de\u540e\u81ea\u52a8\u6253\u5f00\u60ac\u6d6e\u7403");
        try {
            startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getPackageName())), REQ_FLOAT);
        } catch (Throwable e) {
            // When the overlay-settings intent cannot start, the app details screen is tried with
            // the same request code; if that also fails, the pending flag is dropped.
            try {
                startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + getPackageName())), REQ_FLOAT);
            } catch (Throwable e2) {
                floatPermissionPending = false;
                showBanner("\u8bf7\u5728\u624b\u673a\u8bbe\u7f6e \u2192 \u5e94\u7528\u6743\u9650\u4e2d\u5f00\u542f\u672c\u5e94\u7528\u7684\u300c\u60ac\u6d6e\u7a97\u300d\u6743\u9650");
            }
        }
    }

    /**
     * Ignored while busy. Choosing the current mode only shows a hint when not streaming. A real
     * change updates the UI, and while streaming it stops the service and schedules a restart in
     * the new mode.
     */
    public final void selectRunMode(String mode) {
        if (busy) {
            return;
        }
        if (mode.equals(runMode)) {
            if (!streaming) {
                showBanner("preview".equals(mode)
                        ? "\u5df2\u9009\u300c\u8033\u673a / \u5916\u653e\u8bd5\u542c\u300d\uff0c\u8bf7\u70b9\u51fb\u5de5\u4f5c\u53f0\u300c\u5f00\u59cb\u53d8\u58f0\u300d\u5f00\u59cb\u8bd5\u542c"
                        : "\u5df2\u9009\u300c\u4f20\u7ed9\u4efb\u610f\u8f6f\u4ef6\u300d\uff0c\u8bf7\u70b9\u51fb\u5de5\u4f5c\u53f0\u300c\u5f00\u59cb\u53d8\u58f0\u300d\u542f\u52a8\u5168\u5c40\u865a\u62df\u9ea6");
            }
            return;
        }
        // Switching to inject during streaming without capability is refused and opens the
        // permission section. When not streaming, the switch goes through and startVoice checks
        // capability later.
        if ("inject".equals(mode) && streaming && !AudioInjector.canInject(this)) {
            showBanner("Shizuku \u672a\u8fd0\u884c\uff1a\u8bf7\u5148\u5728\u300c\u8bbe\u7f6e \u2192 \u8fde\u63a5\u4e0e\u6743\u9650\u300d\u7528\u65e0\u7ebf\u8c03\u8bd5\u542f\u52a8 Shizuku\uff0c\u518d\u5207\u5230\u300c\u4f20\u7ed9\u4efb\u610f\u8f6f\u4ef6\u300d");
            openConnectionSection(R.id.permission_body);
            return;
        }
        setRunMode(mode);
        if (streaming) {
            String message = "preview".equals(mode)
                    ? "\u6b63\u5728\u5207\u6362\u4e3a\u300c\u8033\u673a / \u5916\u653e\u8bd5\u542c\u300d\u2026"
                    : "\u6b63\u5728\u5207\u6362\u4e3a\u300c\u4f20\u7ed9\u4efb\u610f\u8f6f\u4ef6\u300d\u2026";
            // switchingMode keeps a second quick tap from stopping the service again before the
            // restart posted 120 ms later.
            if (!switchingMode) {
                switchingMode = true;
                showBanner(message);
                stopService(new Intent(this, VoiceService.class));
                // The restart runs 120 ms after stopService, giving the service time to stop
                // before it is started again.
                mainHandler.postDelayed(new ViewUpdateTask(this, 0, mode, 1), 120L);
            }
        } else {
            showBanner("preview".equals(mode)
                    ? "\u5df2\u5207\u5230\u300c\u8033\u673a / \u5916\u653e\u8bd5\u542c\u300d\uff0c\u70b9\u51fb\u5de5\u4f5c\u53f0\u300c\u5f00\u59cb\u53d8\u58f0\u300d\u5f00\u59cb\u8bd5\u542c"
                    : "\u5df2\u5207\u5230\u300c\u4f20\u7ed9\u4efb\u610f\u8f6f\u4ef6\u300d\uff0c\u70b9\u51fb\u5de5\u4f5c\u53f0\u300c\u5f00\u59cb\u53d8\u58f0\u300d\u542f\u52a8\u5168\u5c40\u865a\u62df\u9ea6");
        }
    }

    /**
     * The permission target expands only the permission section and collapses sound, leaving tone
     * and route as they are. Any other target expands sound plus the matching tone or route
     * section. The page then scrolls to the top.
     */
    public final void openConnectionSection(int sectionId) {
        boolean permission = sectionId == R.id.permission_body;
        setSectionExpanded(R.id.sound_body, R.id.sound_header, !permission);
        setSectionExpanded(R.id.permission_body, R.id.permission_header, permission);
        if (!permission) {
            setSectionExpanded(R.id.tone_body, R.id.tone_header, sectionId == R.id.tone_body);
            setSectionExpanded(R.id.route_body, R.id.route_header, sectionId == R.id.route_body);
        }
        showPage("connection");
        // Scrolling to the top makes the section just expanded the first thing shown.
        pages.get("connection").scrollTo(0, 0);
    }

    /**
     * Repeats the button's enable rules as guards, since the keyboard action can also reach it. It
     * then masks the password, sets busy and queues the login task.
     */
    public final void login() {
        if (!busy && consentCheck.isChecked()) {
            String email = inputEmail.getText().toString().trim();
            String password = inputPassword.getText().toString();
            if (!email.isEmpty() && !password.isEmpty()) {
                setPasswordVisible(false);
                setBusy(true);
                loginButton.setText("\u6b63\u5728\u767b\u5f55\u2026");
                singleExecutor.execute(new UiTask(this, email, password, 0));
            }
        }
    }

    /**
     * Returns the music stream volume as a percentage, clamped to 0..100. A missing service, a
     * zero maximum or any exception returns 100.
     */
    public final int mediaVolumePercent() {
        try {
            AudioManager audioManager = getSystemService(AudioManager.class);
            if (audioManager == null) {
                return 100;
            }
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (maxVolume <= 0) {
                return 100;
            }
            // Example: volume 7 of 15 gives round(46.67) = 47.
            return Math.max(0, Math.min(100, Math.round(volume * 100.0F / maxVolume)));
        } catch (Throwable e) {
            return 100;
        }
    }

    /**
     * Periodic repaint from the service status. It sets streaming, paints the phase and stage
     * texts, handles stats refresh and staleness, aligns runMode, repaints routes and
     * permission-mode labels, then billing and net quality.
     */
    public final void refreshFromService() {
        JSONObject status = VoiceService.currentStatus();
        String phase = status.optString("phase", "idle");
        String mode = status.optString("mode", runMode);
        boolean targetRecording = status.optBoolean("targetRecording", false);
        String targetApp = status.optString("targetApp", "");
        JSONObject bridge = status.optJSONObject("bridge");
        JSONObject metrics = status.optJSONObject("metrics");
        boolean onVirtualMic = bridge != null && bridge.optBoolean("targetOnVirtualMic", false);
        // streaming is derived from the phase here. Every method called later in this pass reads
        // this fresh value.
        streaming = "starting".equals(phase) || "streaming".equals(phase);
        boolean live = "streaming".equals(phase);
        updateFloatSwitch();
        studioPhasePill.setText("starting".equals(phase) ? "\u8fde\u63a5\u4e2d"
                : "streaming".equals(phase) ? "\u8fd0\u884c\u4e2d"
                : "error".equals(phase) ? "\u8fde\u63a5\u5f02\u5e38" : "\u672a\u5f00\u59cb");
        studioPhasePill.setBackgroundResource(live ? R.drawable.bg_pill_live : R.drawable.bg_pill);
        studioPhasePill.setTextColor(getColor(!live ? R.color.text_pill : R.color.accent_mint));
        stageDot.setBackgroundColor(getColor(live ? R.color.accent_mint : R.color.text_muted));
        // maxLines is changed only when it differs, avoiding a relayout on every periodic refresh.
        int maxLines = live && "inject".equals(mode) && !targetRecording ? 2 : Integer.MAX_VALUE;
        if (stageLabel.getMaxLines() != maxLines) {
            stageLabel.setMaxLines(maxLines);
        }
        if (live) {
            String stage;
            if (!"streaming".equals(phase)) {
                stage = "\u51c6\u5907\u4f60\u7684\u65b0\u58f0\u97f3";
            } else if ("normal".equals(mode)) {
                stage = "\u666e\u901a\u6a21\u5f0f\u8fd0\u884c\u4e2d";
            } else if (!"inject".equals(mode)) {
                stage = "\u6b63\u5728\u5b9e\u65f6\u8bd5\u542c";
            } else if (!targetRecording) {
                stage = targetApp == null ? "\u7b49\u5f85\u76ee\u6807 App \u5f55\u97f3"
                        : "\u652f\u6301\u4efb\u610f\u8f6f\u4ef6\u5b9e\u65f6\u53d8\u58f0\n\u624b\u673a\u5f00\u9ea6\u5373\u53ef";
            } else {
                String appName = targetApp == null ? "" : targetApp.trim();
                stage = !appName.isEmpty()
                        ? onVirtualMic ? "\u300c" + appName + "\u300d\u5df2\u63a5\u5165\u865a\u62df\u9ea6"
                        : "\u300c" + appName + "\u300d\u6b63\u5728\u5f55\u97f3"
                        : onVirtualMic ? "\u76ee\u6807 App \u5df2\u63a5\u5165\u865a\u62df\u9ea6"
                        : "\u76ee\u6807 App \u6b63\u5728\u5f55\u97f3";
            }
            stageLabel.setText(stage);
        } else {
            // The non-live branch reads toggleAudioButton.isEnabled(), which is still the state
            // from the previous pass, since refreshBillingUi runs at the end of this method.
            int stageRes = !phase.equals("error")
                    ? !phase.equals("starting")
                    ? toggleAudioButton.isEnabled() && !streaming ? R.string.studio_ready : R.string.studio_idle
                    : R.string.studio_connecting
                    : R.string.studio_error;
            stageLabel.setText(stageRes);
        }
        // The inject pill names the recording app only during live inject with a recording target;
        // a blank app name gets a generic text.
        if (injectActivePill != null) {
            if (live && "inject".equals(mode)) {
                if (targetRecording) {
                    String appName = targetApp.trim().isEmpty() ? "\u5f53\u524d\u8f6f\u4ef6" : targetApp.trim();
                    injectActivePill.setText((onVirtualMic ? "\u5df2\u6ce8\u5165\uff1a" : "\u6b63\u63a5\u7ba1\uff1a") + appName);
                    injectActivePill.setBackgroundResource(R.drawable.bg_pill_live);
                    injectActivePill.setTextColor(getColor(R.color.accent_mint));
                } else {
                    injectActivePill.setText("\u7b49\u5f85\u4efb\u610f\u8f6f\u4ef6\u5f00\u9ea6");
                    injectActivePill.setBackgroundResource(R.drawable.bg_pill);
                    injectActivePill.setTextColor(getColor(R.color.accent_cyan));
                }
            } else {
                injectActivePill.setText("\u65e0\u9700\u9009\u8f6f\u4ef6");
                injectActivePill.setBackgroundResource(R.drawable.bg_pill);
                injectActivePill.setTextColor(getColor(R.color.text_pill));
            }
        }
        // The idle texts check, in order, cloud, voice cloud, loading, error and model. Only when
        // all pass is the service message shown, with a default.
        if ("idle".equals(phase) && !streaming) {
            if (!ConfigParser.hasCloud(loginInfo)) {
                engineMessage.setText("\u8bf7\u5148\u70b9\u51fb\u4e0a\u65b9\u300c\u5206\u914d\u4e91\u7aef\u300d\uff0c\u518d\u9009\u62e9\u559c\u6b22\u7684\u58f0\u97f3\u6a21\u578b");
            } else if (!VoiceEndpoint.isVoiceCloud(loginInfo)) {
                engineMessage.setText("\u5f53\u524d\u4e3a\u300c" + ConfigParser.cloudLabel(loginInfo)
                        + "\u300d\uff0c\u8bf7\u70b9\u51fb\u4e0a\u65b9\u300c\u5206\u914d\u4e91\u7aef\u300d");
            } else if (modelsLoading) {
                engineMessage.setText("\u6b63\u5728\u52a0\u8f7d\u4e91\u7aef\u6a21\u578b\u5217\u8868\uff0c\u8bf7\u7a0d\u5019\u2026");
            } else if (!modelsError.isEmpty()) {
                engineMessage.setText("\u6a21\u578b\u52a0\u8f7d\u5931\u8d25\uff1a" + modelsError);
            } else if (ConfigParser.findModelSlot(modelConfig) == null) {
                engineMessage.setText("\u4e91\u7aef\u5df2\u5c31\u7eea\uff0c\u8bf7\u70b9\u4e0b\u65b9\u300c\u524d\u5f80\u58f0\u97f3\u5e93 \u2197\u300d\u9009\u62e9\u4e00\u4e2a\u58f0\u97f3\u6a21\u578b");
            } else {
                engineMessage.setText(ConfigParser.sanitizeError(status.optString("message",
                        "\u5df2\u5c31\u7eea\uff0c\u70b9\u51fb\u5de5\u4f5c\u53f0\u300c\u5f00\u59cb\u53d8\u58f0\u300d\u5373\u53ef\u5f00\u59cb")));
            }
        } else {
            engineMessage.setText(ConfigParser.sanitizeError(status.optString("message",
                    "\u5148\u5206\u914d\u4e91\u7aef\uff0c\u518d\u9009\u62e9\u559c\u6b22\u7684\u6a21\u578b")));
        }
        // Levels are zeroed when not streaming; the wave takes the louder of input and output.
        int level = streaming && metrics != null ? metrics.optInt("level", 0) : 0;
        int outLevel = streaming && metrics != null ? metrics.optInt("outLevel", 0) : 0;
        voiceWave.setStreaming(live);
        voiceWave.setLevel(Math.max(level, outLevel));
        // On every live transition the stats are dropped, the counter primed and controller work
        // cancelled, so numbers from one session never carry into the next.
        if (live != lastStreaming) {
            lastStreaming = live;
            netQualityStats = null;
            staleFrames = 2;
            previewController.cancel();
        }
        // Stats upkeep runs only while live and in the foreground.
        if (live && resumed) {
            // Stats older than 6.5 s are dropped
            if (netQualityStats != null && SystemClock.elapsedRealtime() - lastStatsTime > 6500L) {
                netQualityStats = null;
                EqController controller = previewController;
                controller.onYaoziStatus(controller.version, null);
            }
            // Fetch fresh stats on every third refresh
            if (++staleFrames >= 3) {
                staleFrames = 0;
                // coverExecutor is shared with thumbnails, so a stats fetch may wait behind cover
                // loads. The session id captured here is passed to the fetch task.
                if (coverRequestInFlight.compareAndSet(false, true)) {
                    int sessionId = previewController.version;
                    coverExecutor.execute(new PermissionAndFetchTask(this, sessionId, 0));
                }
            }
        }
        // While streaming, runMode follows the service's reported mode, except during a mode
        // switch. The compat switch takes the status value and keeps its current state when the
        // key is missing.
        if (streaming && !switchingMode) {
            if ("inject".equals(mode) && !"inject".equals(runMode)) {
                setRunMode("inject");
            } else if ("preview".equals(mode) && !"preview".equals(runMode)) {
                setRunMode("preview");
            }
            Switch compat = compatRecordSwitch;
            compat.setChecked(status.optBoolean("compatRecord", compat.isChecked()));
        }
        updateMicLabel(status);
        refreshOutputRoute(status);
        // The permission display uses stored mode 0, 1 or 2 to select one of the three mode chips
        // and pick badge, pill and description texts.
        int permMode = AudioInjector.getPermMode(this);
        boolean shizukuRunning;
        try {
            IBinder binder = Shizuku.getBinder();
            shizukuRunning = binder != null && binder.pingBinder();
        } catch (Throwable e) {
            shizukuRunning = false;
        }
        boolean shizukuReady = AudioInjector.isShizukuReady();
        boolean rootGranted = AudioInjector.rootGranted;
        boolean canInject = AudioInjector.canInject(this);
        // Exactly one of the three chips is selected for modes 0..2; an unknown stored value
        // selects none.
        modePermShizuku.setSelected(permMode == 0);
        modePermRoot.setSelected(permMode == 1);
        modePermNormal.setSelected(permMode == 2);
        modePermShizuku.setTextColor(permMode == 0 ? getColor(R.color.text_on_accent) : getColor(R.color.text_soft));
        modePermRoot.setTextColor(permMode == 1 ? getColor(R.color.text_on_accent) : getColor(R.color.text_soft));
        modePermNormal.setTextColor(permMode == 2 ? getColor(R.color.text_on_accent) : getColor(R.color.text_soft));
        // The badge's fallback branch covers every value other than 1 and 2, not just 0.
        connModeBadge.setText(permMode == 1 ? "ROOT \u6a21\u5f0f" : permMode == 2 ? "\u666e\u901a\u6a21\u5f0f" : "Shizuku \u6a21\u5f0f");
        connShizukuPill.setText(permMode == 2 ? "\u5f53\u524d\uff1a\u666e\u901a\u6a21\u5f0f\uff08\u4e0d\u4f7f\u7528 Shizuku\uff09"
                : permMode == 1
                ? rootGranted ? "Root \u5df2\u6388\u6743 \u00b7 \u865a\u62df\u9ea6\u5c31\u7eea"
                : "Root \u672a\u6388\u6743 \u00b7 \u81ea\u52a8\u4f7f\u7528\u666e\u901a\u6a21\u5f0f"
                : shizukuReady ? "Shizuku \u5df2\u6388\u6743 \u00b7 \u865a\u62df\u9ea6\u5c31\u7eea"
                : shizukuRunning ? "Shizuku \u5df2\u8fd0\u884c \u00b7 \u70b9\u51fb\u4e0b\u65b9\u6388\u6743"
                : "Shizuku \u672a\u8fd0\u884c \u00b7 \u81ea\u52a8\u4f7f\u7528\u666e\u901a\u6a21\u5f0f");
        connShizukuPill.setBackgroundResource(canInject ? R.drawable.bg_pill_live : R.drawable.bg_pill);
        connShizukuPill.setTextColor(getColor(canInject ? R.color.accent_mint : R.color.text_pill));
        connModeDesc.setText(permMode == 2
                ? "\u666e\u901a\u6a21\u5f0f\uff1a\u4e0d\u4f7f\u7528 Shizuku\u3002\u4e91\u7aef\u53d8\u58f0\u76f4\u63a5\u4ece\u8033\u673a\u6216\u626c\u58f0\u5668\u5b9e\u65f6\u8f93\u51fa\uff0c\u65e0\u9700\u6570\u636e\u7ebf\uff0c\u4e5f\u4e0d\u53d7\u62d4\u7ebf\u6389 Shizuku \u5f71\u54cd\u3002"
                : permMode == 1
                ? rootGranted
                ? "ROOT \u6a21\u5f0f\uff1a\u5df2\u83b7\u53d6 Root \u6743\u9650\uff0c\u65e0\u9700 Shizuku\uff0c\u76f4\u63a5\u901a\u8fc7 su \u542f\u52a8\u865a\u62df\u9ea6\u6ce8\u5165\u670d\u52a1\u3002"
                : "ROOT \u6a21\u5f0f\uff1a\u65e0\u9700 Shizuku\uff0c\u901a\u8fc7 su \u542f\u52a8\u865a\u62df\u9ea6\u6ce8\u5165\u670d\u52a1\uff08\u4ec5\u9002\u7528\u4e8e\u5df2 Root \u624b\u673a\uff09\u3002\u5f53\u524d\u672a\u6388\u6743 Root\uff0c\u5f00\u59cb\u53d8\u58f0\u4f1a\u81ea\u52a8\u4f7f\u7528\u666e\u901a\u6a21\u5f0f\u3002"
                : shizukuReady
                ? "Shizuku \u6a21\u5f0f\uff1a\u5df2\u6388\u6743\u5c31\u7eea\uff0c\u4f1a\u628a\u53d8\u58f0\u76f4\u63a5\u9001\u8fdb\u76ee\u6807\u5e94\u7528\u7684\u9ea6\u514b\u98ce\u3002\u8bf7\u4f7f\u7528\u300c\u65e0\u7ebf\u8c03\u8bd5\u300d\u542f\u52a8 Shizuku\uff0c\u62d4\u6389 Type-C \u7ebf\u4e5f\u4e0d\u4f1a\u6389\u3002"
                : "Shizuku \u6a21\u5f0f\uff1a\u628a\u53d8\u58f0\u76f4\u63a5\u9001\u8fdb\u76ee\u6807\u5e94\u7528\u9ea6\u514b\u98ce\u3002\u5f53\u524d\u672a\u5f00\u542f Shizuku\uff0c\u5de5\u4f5c\u53f0\u4f1a\u81ea\u52a8\u4ee5\u666e\u901a\u6a21\u5f0f\u8fd0\u884c\u4e0d\u4f1a\u62e6\u622a\uff1b\u7528\u65e0\u7ebf\u8c03\u8bd5\u542f\u52a8 Shizuku \u540e\u81ea\u52a8\u5207\u56de\u865a\u62df\u9ea6\u3002");
        requestPermButton.setText(permMode == 1 ? "\u68c0\u6d4b Root \u6743\u9650" : "\u8bf7\u6c42\u6388\u6743");
        String runModeText = "\u666e\u901a\u6a21\u5f0f\uff08\u5916\u653e / \u8033\u673a\uff09";
        // Run-mode text: mode 2 keeps the default; mode 1 depends on root being granted; mode 0
        // depends on Shizuku being ready or only running, and otherwise keeps the default.
        if (permMode != 2) {
            if (permMode == 1) {
                if (rootGranted) {
                    runModeText = "ROOT \u6a21\u5f0f\uff08\u865a\u62df\u9ea6\u5c31\u7eea\uff09";
                } else {
                    runModeText = "\u666e\u901a\u6a21\u5f0f\uff08Root \u672a\u6388\u6743\uff09";
                }
            } else if (shizukuReady) {
                runModeText = "Shizuku \u5b9e\u65f6\u865a\u62df\u9ea6";
            } else if (shizukuRunning) {
                runModeText = "\u666e\u901a\u6a21\u5f0f\uff08Shizuku \u5f85\u6388\u6743\uff09";
            }
        }
        // The run-mode label adds a configuration hint whenever injection is unavailable, whatever
        // the stored mode.
        runModeLabel.setText(canInject ? "\u8fd0\u884c\u6a21\u5f0f\uff1a" + runModeText + "  \u2197"
                : "\u8fd0\u884c\u6a21\u5f0f\uff1a" + runModeText + " \u00b7 \u70b9\u6b64\u914d\u7f6e\u65e0\u7ebf Shizuku \u2197");
        modeInjectSub.setText(canInject
                ? permMode == 1 ? "ROOT \u5168\u5c40\u865a\u62df\u9ea6 \u00b7 \u4efb\u610f\u8f6f\u4ef6\u901a\u7528"
                : "Shizuku \u5168\u5c40\u865a\u62df\u9ea6 \u00b7 \u4efb\u610f\u8f6f\u4ef6\u901a\u7528"
                : "\u9700\u5148\u65e0\u7ebf\u542f\u52a8 Shizuku");
        // The help text, billing controls and net-quality bar are repainted last, after streaming
        // and runMode are settled for this pass.
        updateModeHelp();
        refreshBillingUi();
        updateNetQuality(metrics);
    }

    /**
     * The float switch is on while the service runs, or when the saved preference is on and
     * overlay drawing is allowed. The quick button mirrors the switch.
     */
    public final void updateFloatSwitch() {
        boolean on;
        if (!LiveFloatService.running) {
            SharedPreferences preferences = AudioInjector.prefs(this);
            on = preferences.getBoolean("float_window_on", false) && OverlayUtil.canDrawOverlay(this);
        } else {
            on = true;
        }
        // The previous flag is restored instead of cleared, because updateSwitches calls this
        // inside its own update window and a reset to false would end that window early.
        boolean previous = updatingSwitches;
        updatingSwitches = true;
        try {
            if (floatSwitch != null) {
                floatSwitch.setChecked(on);
            }
        } finally {
            updatingSwitches = previous;
        }
        if (floatButton != null) {
            floatButton.setSelected(on);
            floatButton.setText(on ? "\u60ac\u6d6e\u7a97\uff1a\u5df2\u5f00" : "\u60ac\u6d6e\u7a97\uff1a\u5173");
            floatButton.setTextColor(getColor(on ? R.color.text_on_accent : R.color.text_primary));
        }
    }

    /**
     * Repaints the mic chips, the input description with connected Bluetooth mic names, and the
     * current-device pill. The pill uses the service-reported mic while streaming, otherwise the
     * device the routing helper would pick.
     */
    public final void updateMicLabel(JSONObject status) {
        String productName = "";
        for (Map.Entry<Integer, TextView> entry : micChips.entrySet()) {
            boolean selected = entry.getKey() == inputChannel;
            TextView chip = entry.getValue();
            chip.setSelected(selected);
            chip.setTextColor(getColor(selected ? R.color.text_on_accent : R.color.text_primary));
        }
        String bluetoothMics;
        try {
            AudioManager audioManager = getSystemService(AudioManager.class);
            if (audioManager != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                if (devices != null) {
                    StringBuilder builder = new StringBuilder();
                    for (AudioDeviceInfo info : devices) {
                        if (AudioRoutingUtils.isBluetoothInput(info.getType())) {
                            String deviceName = info.getProductName() == null ? "" : info.getProductName().toString().trim();
                            if (deviceName.isEmpty()) {
                                // A Bluetooth input without a product name gets a label chosen by
                                // device type instead.
                                deviceName = info.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET ? "LE Audio" : "SCO";
                            }
                            if (builder.length() > 0) {
                                builder.append("\u3001");
                            }
                            builder.append(deviceName);
                        }
                    }
                    bluetoothMics = builder.toString();
                } else {
                    bluetoothMics = "";
                }
            } else {
                bluetoothMics = "";
            }
        } catch (Throwable e) {
            bluetoothMics = "";
        }
        // Channel 1, 2 and 3 each get their own description, and channel 3 appends the connected
        // Bluetooth mic names or a not-connected note. Every other normalized value gets the auto
        // description.
        int channel = AudioRoutingUtils.normalizeInputChannel(inputChannel);
        inputChannelDesc.setText(channel != 1
                ? channel != 2
                ? channel != 3
                ? "\u8fde\u63a5\u6709\u7ebf / USB \u8033\u673a\u65f6\u81ea\u52a8\u4f7f\u7528\u8033\u673a\u9ea6\uff0c\u5426\u5219\u4f7f\u7528\u673a\u8eab\u9ea6"
                : "\u4f7f\u7528\u84dd\u7259\u8033\u673a\u9ea6\u514b\u98ce\uff08\u901a\u8bdd\u97f3\u8d28\uff0c\u7ea6 16 kHz\uff09\uff0c\u65ad\u5f00\u65f6\u81ea\u52a8\u56de\u9000"
                + (bluetoothMics != null && !bluetoothMics.trim().isEmpty() ? "\uff08" + bluetoothMics.trim() + "\uff09"
                : "\uff08\u5f53\u524d\u672a\u8fde\u63a5\uff09")
                : "\u4f7f\u7528\u6709\u7ebf / USB \u8033\u673a\u9ea6\u514b\u98ce\uff0c\u672a\u8fde\u63a5\u65f6\u81ea\u52a8\u7528\u673a\u8eab\u9ea6"
                : "\u59cb\u7ec8\u4f7f\u7528\u673a\u8eab\u9ea6\u514b\u98ce");
        // Only a streaming status supplies the mic device actually in use; otherwise the label is
        // computed locally.
        String deviceLabel = streaming && status != null ? status.optString("micDevice", "") : "";
        if (deviceLabel.isEmpty()) {
            int selectedChannel = inputChannel;
            try {
                AudioManager audioManager = getSystemService(AudioManager.class);
                if (audioManager == null) {
                    deviceLabel = AudioRoutingUtils.inputChannelName(selectedChannel);
                } else {
                    AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                    if (devices != null && devices.length != 0) {
                        int[] types = new int[devices.length];
                        for (int i = 0; i < devices.length; i++) {
                            types[i] = devices[i].getType();
                        }
                        // Unlike the output path, the selected channel is passed as is, so auto
                        // (0) is resolved by pickInputDevice itself.
                        int picked = AudioRoutingUtils.pickInputDevice(types, selectedChannel, false);
                        if (picked >= 0 && picked < devices.length) {
                            AudioDeviceInfo info = devices[picked];
                            deviceLabel = AudioRoutingUtils.inputTypeName(info.getType());
                            if (info.getProductName() != null) {
                                productName = info.getProductName().toString().trim();
                            }
                            // The built-in mic keeps the generic label
                            if (!productName.isEmpty() && info.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                                deviceLabel = deviceLabel + " \u00b7 " + productName;
                            }
                        } else {
                            deviceLabel = AudioRoutingUtils.inputChannelName(selectedChannel);
                        }
                    } else {
                        deviceLabel = AudioRoutingUtils.inputChannelName(selectedChannel);
                    }
                }
            } catch (Throwable e) {
                deviceLabel = AudioRoutingUtils.inputChannelName(selectedChannel);
            }
        }
        inputChannelPill.setText("\u5f53\u524d\uff1a" + deviceLabel);
    }

    /**
     * Pushes the clamped gain into slider, label and preset buttons. The updatingGain flag is
     * cleared in finally.
     */
    public final void syncGainSlider() {
        updatingGain = true;
        try {
            int gain = AudioRoutingUtils.clampGain(micGain);
            // The slider is offset by 50: a gain of 150 is shown at progress 100.
            micGainSeek.setProgress(gain - 50);
            micGainLabel.setText(ConfigParser.formatRatio(gain));
            updateGainButtons();
        } finally {
            updatingGain = false;
        }
    }
}
