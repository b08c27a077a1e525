/*
 * Drives the cloud effects card. It keeps the latest DSP configuration, formant (thickness) state,
 * slot, pass-through flag and yaozi status, and render repaints every panel control from them.
 * setThickness, setParam, refresh and the EQ tune action all go through runRequest. runRequest
 * refuses when the card is not editable; otherwise it marks the controller as saving, repaints,
 * and hands a runnable to the executor along with the current requestId; cancel drops the
 * requests in flight. Slot, pass-through and yaozi edits bump version, so that onYaoziStatus drops
 * status pushes carrying an older version.
 * The static helpers compare EQ JSON and send an EQ change through EqPresetApi, checking the
 * node's reply.
 */
package app.eq;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvinor.android.R;

import app.audio.output.EqPresetApi;
import app.callback.BackgroundTask;
import app.callback.FormantConsumer;
import app.callback.ResultConsumer;
import app.voice.SessionApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 云端音效面板控制器：EQ 预设、音色厚度与 DSP 开关。*/
public final class EqController {

    // 依赖
    public final Activity activity;
    public final SessionApiClient client;
    public final Executor executor;
    public final Consumer onChange;
    public final DoubleConsumer onGain;

    // 面板控件组
    public final EffectsPanel panel;

    // ---- 可变状态 ----
    /** 状态源改变时 +1，使过期的状态推送作废。 */
    public int version;
    /** 云端设置快照；null = 未拿到快照。 */
    public JSONObject cloudSettings;
    /**
     * Read by runRequest and by the EQ tune click and passed on as a token. Because it is
     * volatile, a read on any thread sees the latest write.
     */
    public volatile int requestId;
    /** 音色厚度状态。 */
    public FormantState cloudState = FormantState.DEFAULT;
    /**
     * -1 means no slot. onDeviceChanged then uses the default formant state, and onYaoziStatus
     * rejects any push tagged with yaozi_slot.
     */
    public int slot = -1;
    /**
     * Taken from the canonical JSON key passThrough, defaulting to false. A change bumps version.
     */
    public boolean passThrough;
    /** 当前 DSP 状态。 */
    public DspConfig effectState = ConfigParser.parseDsp(null, null);
    /** 是否正在保存（期间不允许改动）。 */
    public boolean saving;
    /** 保存中显示「等待中」而非「保存中」文案。 */
    public boolean waiting;
    /** 云端不可用。 */
    public boolean unavailable;
    /** yaozi 状态：{enabled, effective}；各项可能为 null。 */
    public BooleanPair yaoziState = BooleanPair.EMPTY;
    /** yaozi 开关请求进行中，期间忽略状态推送。 */
    public boolean yaoziBusy;

    public EqController(final Activity activity,
                        final SessionApiClient client,
                        final Executor executor,
                        final ResultConsumer onChange,
                        final FormantConsumer onGain) {
        this.activity = activity;
        this.client = client;
        this.executor = executor;
        this.onChange = onChange;
        this.onGain = onGain;
        // The panel is built before render runs, because render reads it. At this point
        // cloudSettings is still null, so the first render shows the need-cloud message and
        // isEditable leaves every control disabled.
        this.panel = new EffectsPanel(activity.findViewById(R.id.cloud_dsp_card), this);
        render();
    }

    // ---- EQ 比较与下发 ----

    /** EQ 开关与各频段增益是否一致。 */
    public static boolean eqEquals(JSONObject current, JSONObject target) throws JSONException {
        // getBoolean and getJSONArray throw JSONException when enabled or gains is missing from
        // either object, so both must carry the full EQ shape.
        return current.getBoolean("enabled") == target.getBoolean("enabled") && gainsEqual(current, target);
    }

    /**
     * Compares lengths first, then each band with exact double equality. For example, [0,3]
     * against [0,3] is true, [0,3] against [0,3,1] is false, and 3.0 against 3.0000001 is also
     * false.
     */
    public static boolean gainsEqual(JSONObject current, JSONObject target) throws JSONException {
        JSONArray currentGains = current.getJSONArray("gains");
        JSONArray targetGains = target.getJSONArray("gains");
        if (currentGains.length() != targetGains.length()) {
            return false;
        }
        for (int i = 0; i < currentGains.length(); i++) {
            if (currentGains.getDouble(i) != targetGains.getDouble(i)) {
                return false;
            }
        }
        return true;
    }

    /** 两份云端连接信息是否指向同一目标。 */
    public static boolean sameCloudTarget(JSONObject first, JSONObject second) {
        // The same reference, including both null, counts as equal, and exactly one null counts as
        // different. Otherwise port, ip, cloud_endpoint and order_start_time must all match;
        // missing keys compare as 0 or "" through the opt defaults.
        return first == second || first != null && second != null && first.optInt("port") == second.optInt("port")
                && first.optString("ip").equals(second.optString("ip"))
                && first.optString("cloud_endpoint").equals(second.optString("cloud_endpoint"))
                && first.optString("order_start_time").equals(second.optString("order_start_time"));
    }

    /** 下发 EQ 并校验节点返回的状态；无变化时直接返回当前状态。 */
    public static JSONObject applyEq(JSONObject current, JSONObject target, EqPresetApi api) throws Exception {
        // The request always carries enabled. gains is added only when the bands differ from
        // current.
        boolean enabled = target.getBoolean("enabled");
        JSONObject request = new JSONObject().put("enabled", enabled);
        if (!gainsEqual(current, target)) {
            request.put("gains", target.getJSONArray("gains"));
        } else if (enabled == current.optBoolean("eq_on", current.optBoolean("enabled", !enabled))) {
            return current;
        }
        JSONObject result = api.postEqPreset(request);
        // 关闭时带增益下发后节点仍为开启，再单独下发一次关闭
        if (!enabled && request.has("gains") && result.optBoolean("eq_on", result.optBoolean("enabled", true))) {
            result = api.postEqPreset(new JSONObject().put("enabled", false));
        }
        // A reply with no eq_on or enabled defaults to !enabled and fails the check. Gains are
        // compared only when the reply includes them. For example, enabled=true with a reply of {}
        // reads false and throws.
        if (result.optBoolean("eq_on", result.optBoolean("enabled", !enabled)) != enabled
                || result.has("gains") && !gainsEqual(result, target)) {
            throw new IllegalStateException("\u8282\u70b9\u672a\u786e\u8ba4\u8f93\u5165 EQ\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }
        return result;
    }

    // ---- 状态推送 ----

    /** 处理 yaozi 状态推送；版本过期、保存中或 yaozi 请求进行中时忽略。 */
    public final void onYaoziStatus(int statusVersion, JSONObject status) {
        // The guard does not look at saving. A push during a save still updates yaoziState; saving
        // only blocks the flag sync further down.
        if (statusVersion == version && cloudSettings != null && !unavailable && !yaoziBusy) {
            int selected = slot;
            BooleanPair state = BooleanPair.EMPTY;
            parse: {
                if (status != null) {
                    // Runs only when the push is tagged with a slot. The tag modulo 1000 must
                    // equal the current slot: 2003 passes for slot 3, while a negative or
                    // non-numeric tag (optLong gives -1), or no current slot, rejects the push and
                    // leaves state EMPTY.
                    if (status.has("yaozi_slot")) {
                        long statusSlot = status.optLong("yaozi_slot", -1L);
                        if (statusSlot < 0L || selected < 0 || statusSlot % 1000L != selected) {
                            break parse;
                        }
                    }
                    Boolean enabled = BooleanPair.optBoolean(status, "yaozi_enabled");
                    // The nested yaozi object is consulted only when yaozi_effective is absent and
                    // yaozi_enabled gave no boolean. Otherwise the flat keys win.
                    if (!status.has("yaozi_effective") && enabled == null) {
                        JSONObject yaozi = status.optJSONObject("yaozi");
                        if (yaozi != null) {
                            // collecting and ready mean not effective with enabled unknown. off
                            // means both false. Any other state leaves EMPTY.
                            switch (yaozi.optString("state")) {
                                case "collecting":
                                case "ready":
                                    state = new BooleanPair(null, Boolean.FALSE);
                                    break;
                                case "applied": {
                                    Object round = yaozi.opt("round");
                                    // applied counts as effective only if round is a non-blank
                                    // string of at most 64 characters. Any other round leaves
                                    // state EMPTY.
                                    if (round instanceof String) {
                                        String roundId = (String) round;
                                        if (!roundId.trim().isEmpty() && roundId.length() <= 64) {
                                            state = new BooleanPair(null, Boolean.TRUE);
                                        }
                                    }
                                    break;
                                }
                                case "off":
                                    state = new BooleanPair(Boolean.FALSE, Boolean.FALSE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        state = new BooleanPair(enabled, BooleanPair.optBoolean(status, "yaozi_effective"));
                    }
                }
            }
            // Stored even when EMPTY, so a rejected or unrecognised push clears the previous yaozi
            // state.
            yaoziState = state;
            // Only a flat boolean yaozi_enabled updates the DSP flags. Nested-object states,
            // including off, change only yaoziState, since then yaozi_enabled is absent or not a
            // Boolean.
            if (!saving && state.firstFlag != null && status.opt("yaozi_enabled") instanceof Boolean) {
                DspConfig dsp = this.effectState;
                Boolean yaoziEnabled = yaoziState.firstFlag;
                // The unboxing cannot fail, because the check above requires enabled to be
                // non-null.
                boolean yaoziOn = yaoziEnabled;
                Map flags = dsp.flags;
                if (!flags.containsKey("yaozi") || dsp.isFlagSet("yaozi") != yaoziOn) {
                    // The flags map is copied instead of mutated, and a new DspConfig is built.
                    // The identity check below then detects the change, and render runs only when
                    // the yaozi flag actually moved.
                    HashMap map = new HashMap<>(flags);
                    map.put("yaozi", yaoziEnabled);
                    dsp = new DspConfig(map, dsp.preset, dsp.availablePresets);
                }
                if (dsp != this.effectState) {
                    this.effectState = dsp;
                    render();
                }
            }
        }
    }

    // ---- 面板回调 ----

    /** 是否可编辑云端音效参数（已拿到快照 && 可用 && 未保存中）。 */
    public final boolean isEditable() {
        return cloudSettings != null && !unavailable && !saving;
    }

    /** 手动刷新云端音效状态。 */
    public final void refresh() {
        // Passing true shows the wait text instead of the saving text while the refresh runs.
        runRequest(true, new TaskCallable(this, 0), new StateUpdateConsumer(this, 0));
    }

    // ---- 音色厚度 ----

    /** 设置音色厚度档位。 */
    public final void setThickness(int target) {
        // Skipping a target equal to the current slot stops seek bar releases at an unchanged
        // position from sending requests.
        if (!isEditable() || !cloudState.formantValid || target == cloudState.toSlot()) return;
        // The slot is captured now and passed to both the task and the success handler, so a later
        // device change does not alter what they receive.
        int selected = slot;
        runRequest(false, new FormantSetTask(this, target, selected), new FormantResultConsumer(this, selected, target));
    }

    // ---- DSP ----

    /** 修改单个 DSP 参数；修改 yaozi 时先作废过期的状态推送。*/
    public final void setParam(String name, Object value) {
        if (!isEditable()) return;
        DspConfig oldDsp = effectState;
        final boolean setYaozi = "yaozi".equals(name);
        if (setYaozi) {
            // Setting yaoziBusy before the request makes onYaoziStatus ignore every push until it
            // is cleared. bumpVersion also drops pushes already in flight with the old version and
            // empties yaoziState.
            yaoziBusy = true;
            bumpVersion();
        }
        int selected = slot;
        // The handler receives the DSP state from before the change, plus the slot, name and
        // value, so it can work from what was sent.
        runRequest(false,
                new CloudDspSetTask(this, oldDsp, name, value, setYaozi),
                new DspResponseHandler(this, oldDsp, setYaozi, selected, value, name));
    }

    /** 同步 slot、直通状态与厚度状态；slot 或直通状态变化时作废过期的状态推送。*/
    public final void onDeviceChanged(int newSlot, JSONObject canonical) {
        // The default formant state is used when there is no slot or no snapshot. A null canonical
        // gives pass-through false.
        FormantState state = (newSlot < 0) || (cloudSettings == null) ? FormantState.DEFAULT : FormantState.fromJson(canonical);
        boolean isPassThrough = canonical != null && canonical.optBoolean("passThrough", false);
        // Returns early when nothing changed, which avoids a repaint.
        if (slot == newSlot && passThrough == isPassThrough && state.equals(cloudState)) return;
        // Only slot or pass-through changes invalidate pending pushes. A formant-only change just
        // repaints.
        if (slot != newSlot || passThrough != isPassThrough) {
            bumpVersion();
        }
        passThrough = isPassThrough;
        slot = newSlot;
        cloudState = state;
        render();
    }

    // ---- 核心状态机 ----

    /** 作废过期的状态推送并清空 yaozi 状态。 */
    public final void bumpVersion() {
        version++;
        yaoziState = BooleanPair.EMPTY;
    }

    /** 作废进行中的请求：其结果到达时 requestId 已变，不再生效。 */
    public final void cancel() {
        requestId++;
        saving = false;
        yaoziBusy = false;
        render();
    }

    /** 在后台执行请求；期间标记为保存中并刷新界面。*/
    public final void runRequest(boolean confirmVerifyCode, Callable task,
                            Consumer afterSuccess) {
        // Returns while a save is running, so a second edit made during a request is dropped
        // without running its task.
        if (!isEditable()) return;
        saving = true;
        // Chooses fx_wait over fx_saving in render. Because savingView is true only for fx_saving,
        // a waiting request still lets render refresh toggles and seek bars.
        waiting = confirmVerifyCode;
        render();
        // The requestId current at dispatch time travels with the runnable as its token.
        int token = requestId;
        executor.execute(new BackgroundCallRunnable(this, token, task, afterSuccess, confirmVerifyCode));
    }

    public final void render() {
        int message;
        // Priority order: no snapshot, then saving, then no enabled effect (failed while
        // available, wait while unavailable), then 0. A message of 0 makes the pill show the
        // preset name when EQ is on, or blank text otherwise.
        if (cloudSettings == null) {
            message = R.string.fx_need_cloud;
        } else if (saving) {
            message = waiting ? R.string.fx_wait : R.string.fx_saving;
        } else if (!effectState.anyEnabled && !unavailable) {
            message = R.string.fx_failed;
        } else if (!effectState.anyEnabled) {
            message = R.string.fx_wait;
        } else {
            message = 0;
        }
        DspConfig dsp = this.effectState;
        boolean controlsEnabled = isEditable();
        FormantState formant = this.cloudState;
        final EffectsPanel effectsPanel = panel;
        // While the saving text shows, checked states and seek positions are left as they are, so
        // the user's pending choice is not reverted on screen.
        boolean savingView = message == R.string.fx_saving;
        TextView pill = effectsPanel.activePill;
        if (message != 0) {
            pill.setText(message);
        } else {
            pill.setText(dsp.eq ? dsp.preset : "");
        }
        EffectsPanel.setEnabledDimmed(effectsPanel.refreshButton, controlsEnabled);

        for (EffectToggle chip : effectsPanel.chips) {
            boolean supported = dsp.flags.containsKey(chip.name);
            // A chip is shown when it is always visible or the config carries its flag. It is
            // enabled only when the card is editable and the flag exists; environment also needs
            // the clear backend.
            boolean visible = chip.alwaysVisible || supported;
            chip.toggle.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!savingView) {
                boolean checked = "environment".equals(chip.name) ? dsp.environment : dsp.isFlagSet(chip.name);
                chip.toggle.setChecked(checked);
            }
            EffectsPanel.setEnabledDimmed(chip.toggle, controlsEnabled && supported && (!"environment".equals(chip.name) || dsp.usesClearBackend()));
        }

        // The filter divider appears only when the config exposes hpf.
        boolean anyFilter = dsp.flags.containsKey("hpf");
        effectsPanel.filterDivider.setVisibility(anyFilter ? View.VISIBLE : View.GONE);

        boolean formantSupported = formant.formantSupported;
        effectsPanel.thicknessRow.setVisibility(formantSupported ? View.VISIBLE : View.GONE);
        boolean formantValid = formant.formantValid;
        effectsPanel.thicknessTrack.setVisibility(formantValid ? View.VISIBLE : View.GONE);
        effectsPanel.naturalButton.setVisibility(formantValid ? View.VISIBLE : View.GONE);
        effectsPanel.thicknessDisabled.setVisibility(formantValid ? View.GONE : View.VISIBLE);
        // The thumb is not moved while the user drags or while saving.
        if (!effectsPanel.dragging && !savingView) {
            effectsPanel.thicknessSeek.setProgress(formant.toSlot());
        }
        effectsPanel.thicknessSeek.setEnabled(controlsEnabled && formantValid);
        int thickness = formant.toSlot();
        // The natural button is dimmed when thickness already equals 40, the value its click
        // sends.
        EffectsPanel.setEnabledDimmed(effectsPanel.naturalButton, controlsEnabled && formantValid && thickness != 40);

        // The gain row needs the clear backend, environment switched on, and an environment_gain
        // flag.
        boolean clearGainActive = dsp.usesClearBackend()
                && dsp.environment
                && dsp.flags.containsKey("environment_gain");
        effectsPanel.gainRow.setVisibility(clearGainActive ? View.VISIBLE : View.GONE);
        effectsPanel.environmentSeek.setEnabled(controlsEnabled && clearGainActive);
        if (!effectsPanel.pending && !savingView) {
            int percent = dsp.environmentGainPercent;
            // Each seek step is 5 percent. For example, 37 gives 37/5=7.4, which rounds to
            // progress 7, while the label still shows 37.
            effectsPanel.environmentSeek.setProgress(Math.round(percent / 5f));
            effectsPanel.gainValue.setText(effectsPanel.context.getString(R.string.fx_gain, percent));
        }

        boolean showHint = dsp.anyEnabled && !dsp.usesClearBackend();
        TextView hint = effectsPanel.hintText;
        if (showHint) {
            // The need-denoise hint applies when environment is offered but denoise is off. Any
            // other non-clear backend gets the unsupported hint.
            int hintRes = dsp.flags.containsKey("environment") && !dsp.denoise
                    ? R.string.fx_need_denoise : R.string.fx_unsupported;
            hint.setText(hintRes);
        } else {
            hint.setText("");
        }
        // Visibility follows the text length, so the blank text set above hides the hint.
        hint.setVisibility(hint.length() == 0 ? View.GONE : View.VISIBLE);

        boolean hasExtra = dsp.flags.containsKey("agc") || dsp.flags.containsKey("dynamic_pitch");
        effectsPanel.moreButton.setVisibility(hasExtra ? View.VISIBLE : View.GONE);
        // Must follow the moreButton visibility change, because updateExpandLabel reads that
        // visibility.
        effectsPanel.updateExpandLabel();
        effectsPanel.pitchRow.setVisibility(dsp.flags.containsKey("dynamic_pitch") ? View.VISIBLE : View.GONE);
        effectsPanel.modesRow.setVisibility(dsp.flags.containsKey("dynamic_pitch_mode") ? View.VISIBLE : View.GONE);
        for (int i = 0; i < 4; i++) {
            TextView mode = (TextView) effectsPanel.modesRow.getChildAt(i);
            // getOrDefault with "" means a missing mode selects no chip. The chips are enabled
            // only while dynamic_pitch is on.
            boolean selected = EffectsPanel.MODES[i].equals(dsp.flags.getOrDefault("dynamic_pitch_mode", ""));
            boolean modeEnabled = controlsEnabled && dsp.isFlagSet("dynamic_pitch");
            mode.setSelected(selected);
            mode.setTextColor(effectsPanel.context.getColor(selected ? R.color.text_on_accent : R.color.text_primary));
            EffectsPanel.setEnabledDimmed(mode, modeEnabled);
        }

        List<String> presets = dsp.availablePresets;
        EffectsPanel.setEnabledDimmed(effectsPanel.eqTuneButton, controlsEnabled && (dsp.flags.containsKey("eq") || !presets.isEmpty()));
        // The preset chips are rebuilt only when the list differs, which keeps presetsRow children
        // index-aligned with presetNames for the loop below.
        if (!effectsPanel.presetNames.equals(presets)) {
            effectsPanel.presetNames = presets;
            LinearLayout row = effectsPanel.presetsRow;
            row.removeAllViews();
            for (String name : effectsPanel.presetNames) {
                effectsPanel.addChip(row, name, new BackgroundTask(effectsPanel, name, 7));
            }
        }
        effectsPanel.presetsScroll.setVisibility(effectsPanel.presetNames.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < effectsPanel.presetNames.size(); i++) {
            TextView chip = (TextView) effectsPanel.presetsRow.getChildAt(i);
            // A chip is highlighted only while EQ is on and its name equals the active preset.
            boolean selected = dsp.eq && effectsPanel.presetNames.get(i).equals(dsp.preset);
            chip.setSelected(selected);
            chip.setTextColor(effectsPanel.context.getColor(selected ? R.color.text_on_accent : R.color.text_primary));
            EffectsPanel.setEnabledDimmed(chip, controlsEnabled);
        }

    }
}
