/*
 * Checks the permission-mode choices and their status texts, the Shizuku permission grant, the
 * inject run mode feeding audio into the ShellAudioService bridge, and audio settings that must
 * survive a relaunch. The Shizuku service runs only in tests that start it. tearDown stops it and
 * clears the ShadowAudioRecord source, so neither carries into the next test. Cloud-backed tests
 * reuse AccountTest's helpers to sign in, allocate a cloud and pick a voice before touching audio.
 */
package cn.lanvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lanvinor.android.bridge.AudioInjector;
import cn.lanvinor.android.bridge.ShellAudioService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.ShizukuStandIn;

/** The permission modes, Shizuku, and the voice service injecting through the audio bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPipe.class)
public class BridgeTest {
    @Rule
    public final CloudRule cloudRule = new CloudRule();
    private ShizukuStandIn shizuku;

    @After
    public void tearDown() {
        // shizuku stays null in tests that never start it.
        if (shizuku != null) shizuku.stop();
        ShadowAudioRecord.clearSource();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPermissionModeShowsItsStateAndShizukuNotRunningIsSaid() throws Exception {
        MainActivity activity = AppHost.launch();
        activity.findViewById(R.id.mode_perm_normal).performClick();
        AppHost.step();
        assertEquals("普通模式", text(activity, R.id.conn_mode_badge));
        assertEquals("当前：普通模式（不使用 Shizuku）", text(activity, R.id.conn_shizuku_pill));
        activity.findViewById(R.id.mode_perm_root).performClick();
        // Root is not granted here, so choosing it falls back to normal mode and says so in both
        // the banner and the status pill.
        AppHost.waitFor(() -> "未获取到 Root 权限，开启变声时会自动以普通模式运行".equals(text(activity, R.id.banner_toast)));
        assertEquals("Root 未授权 · 自动使用普通模式", text(activity, R.id.conn_shizuku_pill));
        activity.findViewById(R.id.mode_perm_shizuku).performClick();
        AppHost.step();
        assertEquals("已选 Shizuku 模式；未启动前会自动使用普通模式，请通过无线调试启动 Shizuku", text(activity, R.id.banner_toast));
        assertEquals("Shizuku 未运行 · 自动使用普通模式", text(activity, R.id.conn_shizuku_pill));
        // Even with Shizuku chosen, AudioInjector reports mode 0 while Shizuku is not running.
        assertEquals(0, AudioInjector.getPermMode(activity));
    }

    @Test
    public void shizukuPermissionIsRequestedAndGranted() throws Exception {
        shizuku = ShizukuStandIn.start(RuntimeEnvironment.getApplication());
        MainActivity activity = AppHost.launch();
        AppHost.step();
        // With Shizuku running but not yet granted, the pill points to the grant button.
        assertEquals("Shizuku 已运行 · 点击下方授权", text(activity, R.id.conn_shizuku_pill));
        activity.findViewById(R.id.btn_grant_shizuku).performClick();
        AppHost.waitFor(() -> "Shizuku 已授权，可以启动虚拟麦克风".equals(text(activity, R.id.banner_toast)));
        assertEquals("Shizuku 已授权 · 虚拟麦就绪", text(activity, R.id.conn_shizuku_pill));
        assertTrue(AudioInjector.canInject(activity));
    }

    @Test
    public void injectModeStreamsIntoTheBridgeAndTheStatusFollowsTheService() throws Exception {
        shizuku = ShizukuStandIn.start(RuntimeEnvironment.getApplication());
        // Microphone permission and a synthetic recording source let the voice service capture
        // under Robolectric.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples in whole pairs: 50 samples at +6000, then 50
                // at -6000, since i counts bytes and the sign flips every 100 of them.
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = (short) (i % 200 < 100 ? 6000 : -6000);
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // Paces reads at 96 bytes per millisecond, so a 3840-byte request sleeps 40 ms and
                // capture runs at a steady rate.
                SystemClock.sleep(size / 96);
                // Rounds the count down to even, so 7 becomes 6, matching the pairs written.
                return size & ~1;
            }
        });
        MainActivity activity = AccountTest.signInWithACloud();
        activity.findViewById(R.id.btn_grant_shizuku).performClick();
        AppHost.waitFor(() -> AudioInjector.canInject(activity));
        AccountTest.pickVoice(activity, "林溪-温柔-v2-女声-治愈");
        // Inject mode is set directly on the activity before the toggle starts audio.
        activity.setRunMode("inject");
        activity.findViewById(R.id.btn_toggle_audio).performClick();
        // The one-second refresh shows the running service.
        AppHost.waitFor(() -> "运行中".equals(text(activity, R.id.studio_phase_pill)));
        // The bridge is the instance the Shizuku service holds under ShellAudioService's class
        // name.
        ShellAudioService bridge = (ShellAudioService) shizuku.userServices.get(ShellAudioService.class.getName());
        // The changed voice that comes back from the node reaches the bridge's virtual microphone.
        AppHost.waitFor(() -> bridge.inputSink.available > 3840 && bridge.lastVoiceTime > 0);
        activity.findViewById(R.id.btn_toggle_audio).performClick();
        AppHost.waitFor(() -> "未开始".equals(text(activity, R.id.studio_phase_pill)));
        // Stopping must reset the bridge state, destroy the user service exactly once and leave
        // none held.
        assertEquals(0, ShellAudioService.STATE);
        assertEquals(1, shizuku.destroyed);
        assertTrue(shizuku.userServices.isEmpty());
    }

    @Test
    public void audioSwitchesMicGainAndChannelsAreKeptAcrossStarts() throws Exception {
        MainActivity first = AppHost.launch();
        // Headset input and speaker output are expected back as inputChannel 2 and outputChannel
        // 1.
        first.findViewById(R.id.chip_mic_headset).performClick();
        first.findViewById(R.id.chip_out_speaker).performClick();
        first.findViewById(R.id.switch_denoise_mode).performClick();
        first.findViewById(R.id.switch_compat_record).performClick();
        first.findViewById(R.id.btn_gain_200).performClick();
        // Runs queued main-looper work before the relaunch; the second activity must read every
        // setting back from storage.
        AppHost.step();
        MainActivity second = AppHost.launch();
        assertTrue(((CompoundButton) second.findViewById(R.id.switch_denoise_mode)).isChecked());
        assertTrue(((CompoundButton) second.findViewById(R.id.switch_compat_record)).isChecked());
        assertEquals(200, second.micGain);
        assertEquals(2, second.inputChannel);
        assertEquals(1, second.outputChannel);
        assertTrue(second.findViewById(R.id.chip_mic_headset).isSelected());
        assertEquals("2.0x (200%)", text(second, R.id.mic_gain_value_label));
    }

    @Test
    public void liveMonitorOnTheSpeakerAsksBeforeItTurnsOn() throws Exception {
        MainActivity activity = AppHost.launch();
        CompoundButton monitor = activity.findViewById(R.id.switch_live_monitor);
        monitor.performClick();
        // The click alone leaves the switch off; the confirmation dialog must be accepted first.
        assertFalse(monitor.isChecked());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.step();
        assertTrue(monitor.isChecked());
        // Accepting both checks the switch and stores live_monitor in AudioInjector's preferences.
        assertTrue(AudioInjector.prefs(activity).getBoolean("live_monitor", false));
    }
}
