/*
 * Routes a switch's checked-state change to one behaviour chosen by the int kind fixed at
 * construction. Kinds 0 to 4 cast target to MainActivity, and any other kind casts it to
 * EqualizerView. Most activity branches return early while updatingSwitches is set, so setChecked
 * calls made by code do not repeat side effects. The denoise branch saves the preference and,
 * while streaming, stops VoiceService and posts a delayed ViewUpdateTask. The live-monitor branch
 * can turn its own switch back off and ask the user to confirm.
 */
package app.callback;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.widget.CompoundButton;

import app.eq.EqualizerView;
import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.audio.VoiceService;
import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.bridge.AudioRoutingUtils;

/**
 * Switch / toggle change listener, parameterised by an int {@code kind}.
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Picks the branch in onCheckedChanged; target must have the matching type or the cast throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ToggleListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) { switch (kind) {
        // Kind 0 has no updatingSwitches guard, so changes made by code also refresh the login
        // button.
        case 0:
            ((MainActivity) target).updateLoginButton();
            break;
        case 1: {
            MainActivity act = (MainActivity) target;
            // While streaming, restart the recording channel (VoiceService) so the
            // new mode takes effect; otherwise only report the new mode.
            if (act.updatingSwitches) break;
            act.denoiseMode = checked;
            // Saved under "denoise_mode" before updateSwitches, so the refresh reads the new field
            // value.
            AudioInjector.prefs(act).edit().putBoolean("denoise_mode", act.denoiseMode).apply();
            act.updateSwitches();
            if (act.streaming) {
                final String runMode = act.runMode;
                final String mode = checked
                        ? "降噪模式已开，正在重启录音通道…"
                        : "降噪模式已关（原始麦克风），正在重启录音通道…";
                // While a restart is pending, another toggle still saves the field and preference
                // but skips the banner and the second stop/restart.
                if (!act.switchingMode) {
                    act.switchingMode = true;
                    act.showBanner(mode);
                    // The service is stopped first, and the ViewUpdateTask runs 120 ms later with
                    // the runMode captured before the delay.
                    act.stopService(new Intent(act, VoiceService.class));
                    act.mainHandler.postDelayed(
                            new ViewUpdateTask(act, 0, runMode, 1), 120);
                }
            } else {
                act.showBanner(checked
                        ? "已开启降噪模式（通话回声消除 + 降噪）"
                        : "已关闭降噪模式（原始麦克风，音质优先）");
            }
            break;
        }
        case 2: {
            MainActivity act = (MainActivity) target;
            if (act.updatingSwitches) break;
            act.setFloatWindow(checked);
            break;
        }
        case 3: {
            MainActivity act = (MainActivity) target;
            if (act.updatingSwitches) break;
            if (checked) {
                boolean headset = false;
                int ch = act.outputChannel;
                // Channel 1 plays through the speaker; channel 0 is checked for a
                // connected external device; any other channel is treated as safe.
                if (ch == 0) {
                    // Any failure while querying devices leaves headset false, so the warning
                    // dialog is shown.
                    try {
                        AudioManager am = act.getSystemService(AudioManager.class);
                        if (am != null) {
                            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                            if (outs != null) {
                                for (AudioDeviceInfo d : outs) {
                                    if (AudioRoutingUtils.isHeadsetOutput(d.getType())) { headset = true; break; }
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                        headset = false;
                    }
                } else if (ch != 1) {
                    headset = true;
                }
                if (!headset) {
                    // The flag makes this listener's own guard ignore the callback from
                    // setChecked(false); without it, the else branch would call
                    // setLiveMonitor(false).
                    act.updatingSwitches = true;
                    act.liveMonitorSwitch.setChecked(false);
                    act.updatingSwitches = false;
                    // Cancel leaves the switch off; the positive button hands off to
                    // ReleaseClickListener mode 1.
                    new AlertDialog.Builder(act)
                            .setTitle("外放耳返提醒")
                            .setMessage("当前未佩戴耳机或已选「扬声器外放」，开启实时耳返可能产生回声或啸叫（建议调低媒体音量或戴耳机）。仍要开启吗？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("仍然开启", new ReleaseClickListener(act, 1))
                            .show();
                } else {
                    act.setLiveMonitor(true);
                }
            } else {
                act.setLiveMonitor(false);
            }
            break;
        }
        case 4: {
            MainActivity act = (MainActivity) target;
            if (act.updatingSwitches) break;
            AudioInjector.prefs(act).edit().putBoolean("compat_record", checked).apply();
            break;
        }
        // Any kind outside 0 to 4 writes the equalizer flag directly, with no updatingSwitches
        // check.
        default:
            ((EqualizerView) target).settings.enabled = checked;
            break;
    }}
}
