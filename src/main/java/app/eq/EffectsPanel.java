/*
 * Finds and wires the controls of the cloud effects card and exposes them to EqController.render,
 * which sets their visibility, enabled state and selection. The panel keeps only view-local state.
 * The constructor attaches button listeners, creates seven effect toggles and four dynamic pitch
 * mode chips, and hooks up both seek bars. The flags expanded, dragging and pending let ongoing
 * user interaction take precedence over programmatic refreshes.
 */
package app.eq;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.lanvinor.android.R;

import app.callback.BackgroundTask;
import app.callback.SeekBarListener;

import java.util.Collections;
import java.util.List;

/**
 * 云端音效面板控件：按 {@link DspConfig} 驱动显示/可用/选中，动作面向 {@link EqController}。
 */
public final class EffectsPanel {

    /** 上下文（{@code getString}/{@code getColor}）。 */
    public final Context context;
    public final EqController controller;

    // ---- 控件 ----
    public final View filterDivider;
    public final View thicknessRow;
    public final View thicknessTrack;
    public final View thicknessDisabled;
    public final SeekBar thicknessSeek;
    public final View naturalButton;
    
    public final TextView activePill;
    public final TextView hintText;
    public final TextView gainValue;
    public final SeekBar environmentSeek;
    public final View gainRow;
    public final EffectToggle[] chips;
    public final LinearLayout presetsRow;
    public final View presetsScroll;
    public final View pitchRow;
    public final LinearLayout modesRow;
    public final View extraRow;
    public final TextView moreButton;
    public final View eqTuneButton;
    public final View refreshButton;
    /**
     * Starts as an empty list. render swaps in a new list and rebuilds presetsRow only when the
     * contents differ.
     */
    public List<String> presetNames = Collections.emptyList();

    // ---- UI 本地状态 ----
    /** 展开「更多音效」。 */
    public boolean expanded;
    /** 拖动厚度滑块时屏蔽程序刷新，避免把滑块拽回。 */
    public boolean dragging;
    /** 为 true 时不刷新环境增益滑块与数值。 */
    public boolean pending;

    /** 动态变调模式值与标签资源按索引对应。 */
    public static final String[] MODES = {"natural", "balanced", "strong", "extreme"};
    /**
     * Indexed in step with MODES. Both hold four entries, matching the four-iteration loops here
     * and in render.
     */
    public static final int[] MODE_LABELS = {
            R.string.fx_natural, R.string.fx_balanced, R.string.fx_strong, R.string.fx_extreme
    };

    public EffectsPanel(final View card, final EqController controller) {
        this.context = card.getContext();
        this.controller = controller;
        this.filterDivider = card.findViewById(R.id.fx_filter_divider);
        this.thicknessRow = card.findViewById(R.id.fx_thickness_row);
        this.thicknessTrack = card.findViewById(R.id.fx_thickness_track);
        this.thicknessDisabled = card.findViewById(R.id.fx_thickness_disabled);
        this.thicknessSeek = card.findViewById(R.id.seek_thickness);
        this.naturalButton = card.findViewById(R.id.btn_natural_voice);
        // Action 0 sets thickness to 40, which is why render dims this button when thickness is
        // already 40.
        this.naturalButton.setOnClickListener(new EffectsClickListener(controller, 0));
        this.activePill = card.findViewById(R.id.cloud_eq_active_pill);
        this.hintText = card.findViewById(R.id.fx_hint);
        this.gainValue = card.findViewById(R.id.fx_gain_value);
        this.environmentSeek = card.findViewById(R.id.seek_environment);
        this.gainRow = card.findViewById(R.id.fx_gain_row);
        this.presetsRow = card.findViewById(R.id.eq_presets_row);
        this.presetsScroll = card.findViewById(R.id.fx_presets_scroll);
        this.pitchRow = card.findViewById(R.id.fx_pitch_row);
        this.modesRow = card.findViewById(R.id.fx_modes);
        this.extraRow = card.findViewById(R.id.fx_extra);
        this.moreButton = card.findViewById(R.id.btn_more_effects);
        this.eqTuneButton = card.findViewById(R.id.btn_eq_tune);
        this.refreshButton = card.findViewById(R.id.btn_refresh_effects);
        this.refreshButton.setOnClickListener(new EffectsClickListener(controller, 1));
        this.eqTuneButton.setOnClickListener(new EffectsClickListener(controller, 2));
        this.moreButton.setOnClickListener(new ActionClickListener(this, 3));

        // denoise, environment, eq and yaozi are always visible. hpf, agc and dynamic_pitch appear
        // only when the config carries their flag.
        EffectToggle[] toggles = new EffectToggle[7];
        toggles[0] = new EffectToggle(this, card, R.id.sound_cloud_denoise, "denoise", true);
        toggles[1] = new EffectToggle(this, card, R.id.sound_environment, "environment", true);
        toggles[2] = new EffectToggle(this, card, R.id.chip_dsp_eq, "eq", true);
        toggles[3] = new EffectToggle(this, card, R.id.chip_dsp_hpf, "hpf", false);
        toggles[4] = new EffectToggle(this, card, R.id.chip_dsp_agc, "agc", false);
        toggles[5] = new EffectToggle(this, card, R.id.chip_dsp_yaozi, "yaozi", true);
        toggles[6] = new EffectToggle(this, card, R.id.chip_dsp_pitch, "dynamic_pitch", false);
        this.chips = toggles;

        for (int i = 0; i < 4; i++) {
            final String mode = MODES[i];
            // Chips are added in MODES order, so render's getChildAt(i) matches MODES[i]. Each
            // click runs a BackgroundTask holding the controller and the mode value.
            addChip(this.modesRow, this.context.getString(MODE_LABELS[i]), new BackgroundTask(controller, mode, 6));
        }

        this.thicknessSeek.setKeyProgressIncrement(1);
        this.thicknessSeek.setOnSeekBarChangeListener(new ThicknessSeekListener(this, controller));
        // One key step equals 5 percent of environment gain under render's mapping.
        this.environmentSeek.setKeyProgressIncrement(1);
        this.environmentSeek.setOnSeekBarChangeListener(new SeekBarListener(this, 2));
    }

    /** 设置可用状态，不可用时半透明显示。 */
    public static void setEnabledDimmed(final View view, final boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views stay visible at half opacity instead of disappearing.
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    /** 向行内添加一个可点击的标签按钮。 */
    public final void addChip(final LinearLayout row, final String label, final Runnable action) {
        Context ctx = this.context;
        TextView chip = new TextView(ctx);
        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setTextSize(12.0f);
        chip.setText(label);
        chip.setGravity(Gravity.CENTER);
        chip.setFocusable(true);
        chip.setOnClickListener(new RunnableClickListener(action, 0));
        // Converts dp to pixels. For example, at density 2.0 the padding is 24 px horizontally and
        // 12 px vertically, the minimum height is 80 px and the end margin is 12 px.
        float density = ctx.getResources().getDisplayMetrics().density;
        int horiz = Math.round(12.0f * density);
        int vert = horiz / 2;
        chip.setPadding(horiz, vert, horiz, vert);
        chip.setMinHeight(Math.round(40.0f * density));
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(Math.round(6.0f * density));
        row.addView(chip, lp);
    }

    /** 更新「更多音效」按钮文案与额外行的可见性。 */
    public final void updateExpandLabel() {
        int labelRes = this.expanded ? R.string.fx_less : R.string.fx_more;
        TextView more = this.moreButton;
        more.setText(labelRes);
        // The extra row shows only when expanded and the more button is visible, so a hidden more
        // button also hides the row.
        int visible = (this.expanded && more.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE;
        this.extraRow.setVisibility(visible);
    }
}
