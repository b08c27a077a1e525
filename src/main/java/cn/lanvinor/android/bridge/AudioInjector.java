/*
 * Shared state of the injection bridge: the "shizuku_bridge" preferences (permission mode, mic
 * gain, switches), and the capability checks of the three permission modes. Mode 0 injects
 * through Shizuku once its binder answers and this app holds its permission, mode 1 through root
 * once a `su` probe has answered uid 0, and mode 2 (normal) never injects.
 */
package cn.lanvinor.android.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import cn.lanvinor.android.audio.VoiceService;

import rikka.shizuku.Shizuku;

public final class AudioInjector {
    /** Result of the last checkRootAccess. */
    public static volatile boolean rootGranted;

    private AudioInjector() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("shizuku_bridge", Context.MODE_PRIVATE);
    }

    /** 0 Shizuku, 1 root, 2 normal; anything else stored reads as 0. */
    public static int getPermMode(Context context) {
        int mode = prefs(context).getInt("perm_mode", 0);
        return mode == 1 || mode == 2 ? mode : 0;
    }

    public static int getMicGain(Context context) {
        return AudioRoutingUtils.clampGain(prefs(context).getInt("mic_gain", 100));
    }

    public static void saveMicGain(Context context, int gain) {
        prefs(context).edit().putInt("mic_gain", AudioRoutingUtils.clampGain(gain)).apply();
    }

    /** True when the Shizuku binder answers and this app's permission is granted. */
    public static boolean isShizukuReady() {
        try {
            return Shizuku.pingBinder() && !Shizuku.isPreV11()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean canInject(Context context) {
        switch (getPermMode(context)) {
            case 0: return isShizukuReady();
            case 1: return rootGranted;
            default: return false;
        }
    }

    /** Asks `su` for its id; blocks until it answers, so it runs off the main thread. */
    public static boolean checkRootAccess() {
        boolean granted = false;
        try {
            Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                granted = process.waitFor() == 0 && out.contains("uid=0");
            }
        } catch (Exception e) {
            granted = false;
        }
        rootGranted = granted;
        return granted;
    }

    /** Runs a shell command through the bound Shizuku bridge; false while none is bound. */
    public static boolean runShizukuCommand(String command) {
        VoiceService service = VoiceService.instance;
        BridgeSession session = service == null ? null : service.bridgeSession;
        try {
            return session != null && session.audioBridge.runCommand(command);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Runs a shell command as root; with wait, blocks until it ends and reports success. */
    public static boolean runRootCommand(String command, boolean wait) {
        try {
            Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            return !wait || process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
