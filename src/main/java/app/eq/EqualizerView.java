/*
 * Holds the equalizer screen's widgets and its shared EqConfig, and keeps them in step with one
 * current EqSettings. applySettings switches the current profile and pushes it into the switch,
 * sliders and labels. Slider listeners edit gains and call the refresh methods. The constructor
 * only sizes the band arrays from state.freqs, so sliders, labels and chips must be filled before
 * applySettings or the highlight methods run.
 */
package app.eq;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import cn.lanvinor.android.R;
import cn.lanvinor.android.bridge.EqConfig;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class EqualizerView {
    public final Activity activity;
    public final SeekBar[] bandSliders;
    public final TextView[] bandLabels;
    public final Switch enableSwitch;
    public final EqConfig state;
    /**
     * Starts as state.input. applySettings compares it by reference against state.input and
     * state.output to pick the selected chip.
     */
    public EqSettings settings;
    public TextView defaultPresetView;
    public TextView customPresetView;
    public final DecimalFormat dbFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
    public final DecimalFormat frequencyFormat = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Preset chips keyed by preset name, in insertion order; updatePresetHighlight selects chips
     * by name.
     */
    public final LinkedHashMap<String, TextView> presetViews = new LinkedHashMap<>();

    public EqualizerView(Activity activity, EqConfig state) {
        this.activity = activity;
        this.state = state;
        this.settings = state.input;
        this.enableSwitch = new Switch(activity);
        double[] freqs = state.freqs;
        this.bandSliders = new SeekBar[freqs.length];
        this.bandLabels = new TextView[freqs.length];
    }

    /**
     * Slider position is (gain + 12) * 2, the inverse of GainSeekListener's mapping: -3.5 dB gives
     * 17. The default and custom chips are touched only when an output profile exists.
     */
    public final void applySettings(EqSettings settings) {
        this.settings = settings;
        EqConfig state = this.state;
        if (state.output != null) {
            setChipSelected(defaultPresetView, settings == state.input);
            setChipSelected(customPresetView, settings == state.output);
        }
        enableSwitch.setChecked(settings.enabled);
        for (int i = 0; i < bandSliders.length; ++i) {
            bandSliders[i].setProgress((int) Math.round((settings.gains[i] + 12.0) * 2.0));
            updateBandLabel(i);
        }
        updatePresetHighlight();
    }

    public final TextView createChip(String text, Runnable action) {
        TextView chip = createLabel(text);
        chip.setGravity(Gravity.CENTER);
        chip.setTextSize(13.0f);
        chip.setTextColor(activity.getColor(R.color.text_primary));
        chip.setMinHeight(dp(42));
        chip.setPadding(dp(10), dp(5), dp(10), dp(5));
        chip.setBackgroundResource(R.drawable.bg_chip);
        chip.setFocusable(true);
        chip.setOnClickListener(new RunnableClickListener(action, 1));
        return chip;
    }

    /**
     * Converts dp to pixels, rounding half up: 42 dp at density 2.75 is 115.5, giving 116.
     */
    public final int dp(int n) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(n * density);
    }

    public final void setChipSelected(TextView chip, boolean selected) {
        // Skips work when the state already matches, so the text colour is only reset on a real
        // change.
        if (chip.isSelected() == selected) {
            return;
        }
        chip.setSelected(selected);
        int color = selected ? R.color.text_on_accent : R.color.text_primary;
        chip.setTextColor(activity.getColor(color));
    }

    /**
     * Selects the chip of the first preset, in map order, whose gains equal the current gains
     * element by element. If none match, every chip is deselected.
     */
    public final void updatePresetHighlight() {
        EqSettings settings = this.settings;
        String activeName = null;
        for (Map.Entry<String, double[]> entry : this.state.presets.entrySet()) {
            if (Arrays.equals(settings.gains, entry.getValue())) {
                activeName = entry.getKey();
                break;
            }
        }
        for (Map.Entry<String, TextView> entry : presetViews.entrySet()) {
            setChipSelected(entry.getValue(), entry.getKey().equals(activeName));
        }
    }

    public final TextView createLabel(String text) {
        TextView view = new TextView(activity);
        view.setTextSize(12);
        view.setTextColor(activity.getColor(R.color.text_soft));
        view.setText(text);
        return view;
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Formats with up to two decimals and a "+" only for positive values: 1.5 shows "+1.5", -2
     * shows "-2" and 0 shows "0". On API 30 and up, the slider's accessibility state description
     * gets the same text.
     */
    public final void updateBandLabel(int band) {
        double gain = settings.gains[band];
        String gainText = (gain > 0.0d ? "+" : "") + dbFormat.format(gain);
        String label = activity.getString(R.string.cloud_eq_db, gainText);
        bandLabels[band].setText(label);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bandSliders[band].setStateDescription(label);
        }
    }
}
