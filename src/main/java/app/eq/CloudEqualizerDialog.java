/*
 * Receives a DspSettingPair on the UI thread and builds the cloud equalizer editor from it.
 * Nothing happens if the activity is finishing or destroyed, and a long toast is the only result
 * if EqConfig rejects the data. The layout is assembled top to bottom: an optional input/output
 * selector, the enable switch with a flat button, a preset row or a legacy hint, a hint line, and
 * one seek-bar row per band. The editor then shows the input curve and opens an AlertDialog whose
 * Apply button passes the editor and a StateConsumer tied to this request token.
 */
package app.eq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.BackgroundTask;
import app.callback.ToggleListener;

import cn.lanvinor.android.R;
import cn.lanvinor.android.bridge.EqConfig;

import java.util.function.Consumer;

import org.json.JSONObject;

/// Builds and shows the cloud equalizer editor dialog from the node's DSP data.
public final class CloudEqualizerDialog implements Consumer {
    public final EqController host;
    public final int requestToken;

    public CloudEqualizerDialog(EqController host, int requestToken) {
        this.host = host;
        this.requestToken = requestToken;
    }

    @Override
    public final void accept(Object result) {
        DspSettingPair response = (DspSettingPair) result;
        EqController h = host;
        JSONObject dspSettings = response.requestJson;
        JSONObject dspInfo = response.responseJson;
        // The StateConsumer is created from the same token and response so that the Apply action
        // can report back against this request.
        StateConsumer updateConsumer = new StateConsumer(h, requestToken, response);
        Activity activity = h.activity;
        // The dialog is only built while the activity is alive; otherwise the result is dropped
        // silently.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            EqConfig config;
            try {
                config = new EqConfig(dspSettings, dspInfo);
            } catch (IllegalArgumentException unused) {
                Toast.makeText(activity, R.string.cloud_eq_unavailable,
                        Toast.LENGTH_LONG).show();
                return;
            }
            EqualizerView editor = new EqualizerView(activity, config);
            Context context = editor.activity;
            ScrollView scroll = new ScrollView(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(editor.dp(14), editor.dp(8), editor.dp(14), editor.dp(8));
            scroll.addView(layout);
            EqConfig eq = editor.state;
            // Separate input and output curves get a side selector.
            if (eq.output != null) {
                ViewGroup sides = editor.createRow();
                editor.defaultPresetView = editor.createChip(context.getString(R.string.cloud_eq_input),
                        new EqUpdater(editor, 0));
                editor.customPresetView = editor.createChip(context.getString(R.string.cloud_eq_output),
                        new EqUpdater(editor, 1));
                sides.addView(editor.defaultPresetView, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                params.setMarginStart(editor.dp(8));
                sides.addView(editor.customPresetView, params);
                layout.addView(sides);
            }
            ViewGroup toggleRow = editor.createRow();
            // The switch already exists on the editor; it is only labelled, styled and wired here,
            // with a 48dp minimum height.
            Switch enabled = editor.enableSwitch;
            enabled.setText(R.string.cloud_eq_enabled);
            enabled.setTextColor(context.getColor(R.color.text_primary));
            enabled.setTextSize(14.0F);
            enabled.setMinHeight(editor.dp(48));
            enabled.setOnCheckedChangeListener(new ToggleListener(editor, 5));
            toggleRow.addView(enabled, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            // The flat button keeps its wrap-content width, so the weighted switch takes the
            // remaining row width.
            ViewGroup.MarginLayoutParams flatParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flatParams.setMarginStart(editor.dp(12));
            toggleRow.addView(editor.createChip(context.getString(R.string.cloud_eq_flat),
                    new EqUpdater(editor, 2)), flatParams);
            layout.addView(toggleRow);
            ViewGroup presetRow = editor.createRow();
            // The preset buttons appear in the map's insertion order.
            for (String name : eq.presets.keySet()) {
                TextView button = editor.createChip(name, new BackgroundTask(editor, name, 8));
                // Buttons are keyed by preset name, and map keys are unique, so each preset has
                // exactly one button.
                editor.presetViews.put(name, button);
                ViewGroup.MarginLayoutParams presetParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                presetParams.setMarginEnd(editor.dp(6));
                presetRow.addView(button, presetParams);
            }
            // With at least one preset, the row is wrapped in a horizontal scroll; with no presets
            // and no output curve, the legacy hint takes its place; with no presets but an output
            // curve, neither is added.
            if (!editor.presetViews.isEmpty()) {
                HorizontalScrollView presetScroll = new HorizontalScrollView(context);
                presetScroll.addView(presetRow);
                layout.addView(presetScroll);
            } else if (eq.output == null) {
                layout.addView(editor.createLabel(context.getString(R.string.cloud_eq_legacy_hint)));
            }
            TextView hint = editor.createLabel(context.getString(R.string.cloud_eq_hint));
            hint.setPadding(0, editor.dp(8), 0, editor.dp(4));
            layout.addView(hint);
            SeekBar[] bars = editor.bandSliders;
            // The length of bandSliders sets the number of rows, and freqs is read with the
            // same index, so it needs at least as many entries.
            for (int i = 0; i < bars.length; i++) {
                ViewGroup row = editor.createRow();
                String label = context.getString(R.string.cloud_eq_band,
                        editor.frequencyFormat.format(eq.freqs[i]));
                row.addView(editor.createLabel(label), editor.dp(58),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                SeekBar bar = new SeekBar(context);
                bars[i] = bar;
                // A max of 48 gives 49 positions, from 0 to 48.
                bar.setMax(48);
                bar.setContentDescription(label);
                bar.setOnSeekBarChangeListener(new GainSeekListener(editor, i));
                row.addView(bar, new LinearLayout.LayoutParams(0, editor.dp(48), 1.0F));
                TextView bandValue = editor.createLabel("");
                // Each value label is stored at the same index as its bar and starts with empty
                // text.
                editor.bandLabels[i] = bandValue;
                bandValue.setTextColor(context.getColor(R.color.text_metric));
                bandValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                row.addView(bandValue, editor.dp(62), ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(row);
            }
            // This runs after every bar and value label is in place, so the editor opens on the
            // input curve.
            editor.applySettings(eq.input);
            // Cancel has a null listener, so it only dismisses the dialog; Apply runs
            // ExportClickListener.
            new AlertDialog.Builder(context, R.style.DarkAlertDialog)
                    .setTitle(R.string.cloud_eq_editor_title).setView(scroll)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.cloud_eq_apply,
                            new ExportClickListener(editor, updateConsumer)).show();
        }
    }
}
