/*
 * Seek bar listener shared by three sliders, selected by mode: mode 0 is the microphone gain and
 * mode 1 the pitch, both on the main activity, and any other mode is the environment gain of an
 * effects panel. The owner must be of the matching type. Progress changes update the labels as the
 * slider moves. The gain is pushed to a running voice service during the move and handed to
 * AudioInjector on release. Pitch is sent to the cloud only on release. The effects gain is sent
 * live only when no touch drag is in progress, and again on release.
 */
package app.callback;

import android.widget.SeekBar;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.R;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.bridge.AudioRoutingUtils;

import app.eq.ConfigParser;
import app.eq.EffectsPanel;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Object owner;

    public SeekBarListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.mode) {
            case 0:
                // The slider is offset by 50 before clamping, so progress 100 gives 150 when that
                // value lies inside clampGain's range.
                int clampMillis = AudioRoutingUtils.clampGain(progress + 50);
                MainActivity mainActivity = (MainActivity) owner;
                mainActivity.micGainLabel.setText(ConfigParser.formatRatio(clampMillis));
                // Only user moves write the gain; updatingGain marks updates made by the program,
                // which must not feed back into micGain.
                if (fromUser && !mainActivity.updatingGain) {
                    mainActivity.micGain = clampMillis;
                    mainActivity.updateGainButtons();
                    if (mainActivity.streaming) {
                        VoiceService.setMicGain(mainActivity.micGain);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Progress 0 stands for -24 semitones
                ((MainActivity) owner).updatePitchLabel(progress - 24);
                return;
            default:
                if (fromUser) {
                    EffectsPanel effectsPanel = (EffectsPanel) owner;
                    // The label shows progress times 5, while the parameter sent is progress
                    // divided by 20; for example, progress 10 shows 50 and sends 0.5.
                    effectsPanel.gainValue.setText(effectsPanel.context.getString(R.string.fx_gain, progress * 5));
                    // pending is true between touch start and touch stop, so a drag sends nothing
                    // live and only its final value is applied in onStopTrackingTouch.
                    if (!effectsPanel.pending) {
                        effectsPanel.controller.setParam("environment_gain", Double.valueOf(progress / 20.0d));
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
            case 1:
                return;
            default:
                ((EffectsPanel) this.owner).pending = true;
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                if (!mainActivity.updatingGain) {
                    mainActivity.micGain = AudioRoutingUtils.clampGain(seekBar.getProgress() + 50);
                    AudioInjector.saveMicGain(mainActivity, mainActivity.micGain);
                    mainActivity.syncGainSlider();
                    if (mainActivity.streaming) {
                        VoiceService.setMicGain(mainActivity.micGain);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                MainActivity activity = (MainActivity) this.owner;
                // No cloud call is made while the UI is being filled by the program or while the
                // cloud service is not running.
                if (!activity.updatingPitch && ConfigParser.isServiceRunning(activity.loginInfo)) {
                    // Uses the same -24 offset as the label, so progress 36 sends 12.
                    int progress = seekBar.getProgress() - 24;
                    activity.sendParam("tran", Integer.toString(progress), "音调 " + ConfigParser.formatSemitones(progress));
                    return;
                }
                return;
            default:
                EffectsPanel effectsPanel = (EffectsPanel) this.owner;
                effectsPanel.pending = false;
                // A disabled slider still clears pending but sends nothing.
                if (seekBar.isEnabled()) {
                    effectsPanel.controller.setParam("environment_gain", Double.valueOf(seekBar.getProgress() / 20.0d));
                    return;
                }
                return;
        }
    }
}
