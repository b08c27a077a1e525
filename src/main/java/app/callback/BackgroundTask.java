/*
 * Dispatches on the kind code to one of ten unrelated jobs, casting the target and payload to
 * whatever that kind expects. Kinds 0 and 4 call the account service and hand the result to a
 * UiTask on the main thread. Kind 1 saves a preference and starts the voice foreground service.
 * Kind 3 runs an audio worker at raised priority and reports its failure through the transport.
 * The remaining kinds apply presets or toggle settings. Callers must pair kind,
 * target and payload types exactly, since a mismatch fails with ClassCastException only when run
 * is called.
 */
package app.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.audio.output.AudioWorker;
import app.audio.output.CloudTransport;
import app.eq.AccountCardPanel;
import app.eq.ConfigParser;
import app.eq.ConvertOptions;
import app.eq.CreatePresetCallable;
import app.eq.EqController;
import app.eq.EffectsPanel;
import app.eq.EqSettings;
import app.eq.EqualizerView;
import app.eq.FloatSettingTask;
import app.eq.ModelInfo;
import app.eq.StateUpdateConsumer;
import app.voice.SessionApiClient;
import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.ui.LiveFloatService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {

    /**
     * Receiver of the job; its concrete type depends on kind, for example an activity, panel,
     * controller, transport, consumer or service.
     */
    public final Object target;
    /**
     * Argument for the job, such as a model, mode string, preset name, binder or worker; run casts
     * it without a check.
     */
    public final Object payload;
    /**
     * Selects the branch in run: values 0 to 9 are explicit cases, and every other value takes the
     * default branch.
     */
    public final int kind;

    public BackgroundTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Sets the chosen model slot on the server, then re-reads the full voice changer
                // info so the UI reflects what the server reports rather than the request. Success
                // posts UiTask kind 1 with the info and model, and any failure posts ErrorReporter
                // kind 3 instead.
                ModelInfo model = (ModelInfo) this.payload;
                MainActivity mainActivity = (MainActivity) this.target;
                try {
                    mainActivity.accountSession.setModelSlot(model.slotIndex);
                    JSONObject order = mainActivity.accountSession.getVoiceChangerInfo();
                    UiTask uiTask = new UiTask(mainActivity, order, model, 1);
                    mainActivity.runOnMain(uiTask);
                } catch (Exception e1) {
                    ErrorReporter reporter = new ErrorReporter(mainActivity, e1, 3);
                    mainActivity.runOnMain(reporter);
                }
                return;
            }
            case 1: {
                String mode = (String) this.payload;
                MainActivity mainActivity = (MainActivity) this.target;
                try {
                    // The compat record choice is saved to preferences before the service starts,
                    // so it persists, and it is also passed as an intent extra.
                    boolean compatRecord = mainActivity.compatRecordSwitch.isChecked();
                    SharedPreferences prefs = AudioInjector.prefs(mainActivity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor = editor.putBoolean("compat_record", compatRecord);
                    editor.apply();
                    // Every audio option travels as an intent extra, with the target fixed to
                    // "auto", so the service gets the values as they were at this moment.
                    Intent intent = new Intent(mainActivity, VoiceService.class);
                    intent.putExtra("mode", mode);
                    intent.putExtra("target", "auto");
                    intent.putExtra("compatRecord", mainActivity.compatRecordSwitch.isChecked());
                    intent.putExtra("inputChannel", mainActivity.inputChannel);
                    intent.putExtra("outputChannel", mainActivity.outputChannel);
                    intent.putExtra("micGainPercent", mainActivity.micGain);
                    intent.putExtra("denoiseMode", mainActivity.denoiseMode);
                    intent.putExtra("liveMonitor", mainActivity.liveMonitor);
                    mainActivity.startForegroundService(intent);
                    // In preview mode or with live monitoring on, a media volume of 0 makes the
                    // output silent, so a warning banner is shown. Any other volume adds nothing.
                    if ("preview".equals(mode) || mainActivity.liveMonitor) {
                        int percent = mainActivity.mediaVolumePercent();
                        if (percent == 0) {
                            mainActivity.showBanner("\u26a0\ufe0f 当前手机媒体音量为 0，请按音量+调大声音");
                        }
                    }
                    mainActivity.refreshFromService();
                } catch (Exception e1) {
                    // Any failure, including the system refusing the foreground start, becomes a
                    // banner built by friendlyError instead of propagating.
                    String error = MainActivity.friendlyError(e1);
                    mainActivity.showBanner(error);
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.target;
                // The payload runs only while the activity is alive, so deferred UI work posted
                // before destruction is dropped instead of touching dead views.
                boolean destroyed = mainActivity.isDestroyed();
                if (!destroyed) {
                    Runnable runnable = (Runnable) this.payload;
                    runnable.run();
                }
                return;
            }
            case 3: {
                CloudTransport transport = (CloudTransport) this.target;
                AudioWorker worker = (AudioWorker) this.payload;
                // Audio priority favors this thread's audio processing over ordinary work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                try {
                    worker.run();
                } catch (Exception e1) {
                    AtomicBoolean running = transport.running;
                    // getAndSet makes the close-and-report step happen at most once. If running
                    // was already false, the exception is dropped silently; for example, a worker
                    // that throws after the transport was stopped reports nothing.
                    boolean wasRunning = running.getAndSet(false);
                    if (wasRunning) {
                        transport.close();
                        String message = e1.getMessage();
                        // An exception without a message is reported by its simple class name, so
                        // the listener never receives null.
                        if (message == null) {
                            Class<?> clazz = e1.getClass();
                            message = clazz.getSimpleName();
                        }
                        Consumer listener = transport.listener;
                        listener.accept(message);
                    }
                }
                return;
            }
            case 4: {
                AccountCardPanel panel = (AccountCardPanel) this.target;
                Context context = panel.activity;
                SessionApiClient client = panel.client;
                Activity activity = panel.activity;
                String uuid = (String) this.payload;
                try {
                    // Posts the card UUID as JSON. The branch below treats the call as confirmed
                    // when the reply has either a user_balance object or a type of package,
                    // ondemand or quota.
                    JSONObject body = new JSONObject().put("card_uuid", uuid);
                    String jsonBody = body.toString();
                    JSONObject result = client.callApi("/audio/distribution/activate-card/", "POST", jsonBody, "application/json");
                    JSONObject balance = result.optJSONObject("user_balance");
                    if (balance != null || "package".equals(result.optString("type")) || "ondemand".equals(result.optString("type")) || "quota".equals(result.optString("type"))) {
                        // Incomplete balance data: reload the current user instead
                        if (balance == null || !balance.has("expires_at") || !balance.has("ondemand_seconds")) {
                            try {
                                JSONObject user = client.loadCurrentUser();
                                balance = user;
                            } catch (Exception e1) {
                                // If reloading fails, balance becomes null, so a confirmed
                                // activation whose balance cannot be read yields the refresh-later
                                // text rather than an error.
                                balance = null;
                            }
                        }
                        // Example: a reply of type quota with no user_balance and a failed reload
                        // leaves balance null, so card_refresh_later is shown with a null result.
                        int message = balance == null ? R.string.card_refresh_later : R.string.card_success;
                        String resultText = context.getString(message);
                        UiTask uiTask = new UiTask(panel, balance, resultText, 4);
                        activity.runOnUiThread(uiTask);
                        // break leaves the outer switch, skipping the unconfirmed fallback below.
                        break;
                    }
                    // Reached when the reply has neither a balance nor a known type; the panel
                    // receives a null result and a prompt to check the activated card list.
                    String resultText = "未能确认激活结果，请先查看已激活卡密列表";
                    UiTask uiTask = new UiTask(panel, null, resultText, 4);
                    activity.runOnUiThread(uiTask);
                    break;
                } catch (Exception e1) {
                    String actionText;
                    // Server error texts are mapped to friendlier hints only while the client
                    // holds a refresh token. Without one, history_expired is shown whatever the
                    // error was. A null message becomes empty, so the string switch cannot throw
                    // and falls to the default text.
                    if (client.hasRefreshToken()) {
                        String message = e1.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        switch (message) {
                            case "卡密已被使用":
                                actionText = "卡密已被使用，请检查已激活卡密列表";
                                break;
                            case "卡密无效或不存在":
                                actionText = "卡密无效或不存在，请核对后再试";
                                break;
                            case "普通用户没有分配的分销商，无法激活卡密":
                                actionText = "当前账号未绑定分销商，请联系商家";
                                break;
                            case "您只能激活您的分销商分配的卡密":
                                actionText = "请使用所属分销商发放的卡密";
                                break;
                            default:
                                actionText = "未能确认激活结果，请先查看已激活卡密列表";
                                break;
                        }
                    } else {
                        actionText = context.getString(R.string.history_expired);
                    }
                    activity.runOnUiThread(new UiTask(panel, null, actionText, 4));
                }
                return;
            }
            case 5: {
                Consumer consumer = (Consumer) this.target;
                Object event = this.payload;
                // Delivers the payload to the consumer on whatever thread runs this task.
                consumer.accept(event);
                return;
            }
            case 6: {
                EqController effects = (EqController) this.target;
                String text = (String) this.payload;
                // The payload string is sent as the dynamic_pitch_mode effect parameter.
                effects.setParam("dynamic_pitch_mode", text);
                return;
            }
            case 7: {
                EffectsPanel panel = (EffectsPanel) this.target;
                String name = (String) this.payload;
                EqController controller = panel.controller;
                List list = controller.effectState.availablePresets;
                // The request runs only when the name is already in the controller's preset name
                // list; unknown names are ignored. StateUpdateConsumer kind 1 receives the
                // outcome.
                boolean isLoading = list.contains(name);
                if (isLoading) {
                    CreatePresetCallable callable = new CreatePresetCallable(controller, name);
                    controller.runRequest(false, callable, new StateUpdateConsumer(controller, 1));
                }
                return;
            }
            case 8: {
                EqualizerView equalizer = (EqualizerView) this.target;
                EqSettings settings = equalizer.settings;
                String presetName = (String) this.payload;
                double[] gains = equalizer.state.presets.get(presetName);
                // An unknown preset name fails with IllegalArgumentException instead of silently
                // applying nothing.
                if (gains == null) {
                    throw new IllegalArgumentException();
                }
                // Preset gains overwrite the leading entries of the current gain array in place,
                // and any remaining bands keep their values. settings.gains must be at least as
                // long as the preset, or arraycopy throws.
                System.arraycopy(gains, 0, settings.gains, 0, gains.length);
                // Loading a preset also turns the equalizer on before the settings are applied.
                settings.enabled = true;
                equalizer.applySettings(equalizer.settings);
                return;
            }
            case 9: {
                LiveFloatService service = (LiveFloatService) this.target;
                ConvertOptions opts = (ConvertOptions) this.payload;
                boolean on = LiveFloatService.floatWindowOn;
                boolean passThrough = opts.passThrough;
                // The value sent is the inverse of the current pass-through option, so each run
                // toggles it.
                passThrough = !passThrough;
                boolean isServiceRunning = ConfigParser.isServiceRunning(LiveFloatService.allocInfo);
                // The change is queued on the service's worker only when the allocation info shows
                // the cloud service running; otherwise a hint asks the user to allocate first.
                if (!isServiceRunning) {
                    service.showHint("请先点击「分配云端」");
                } else {
                    FloatSettingTask floatSettingTask = new FloatSettingTask(service, passThrough, 2);
                    service.worker.execute(floatSettingTask);
                }
                return;
            }
        }
    }
}
