/*
 * Ends the voice service's run with an error when the bridge's process dies.
 */
package cn.lanvinor.android.bridge;

import android.os.IBinder;

import cn.lanvinor.android.audio.VoiceService;

public final class BridgeDeathRecipient implements IBinder.DeathRecipient {
    public final VoiceService service;

    public BridgeDeathRecipient(VoiceService service) {
        this.service = service;
    }

    @Override
    public void binderDied() {
        service.fail("Shizuku 音频桥已断开，请重新开启变声");
    }
}
