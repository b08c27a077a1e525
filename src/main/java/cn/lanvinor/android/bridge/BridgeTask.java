/*
 * Work on a bridge session off the calling thread. Kind 1 stops the remote bridge before the
 * session is unbound; a dead or failing binder is ignored.
 */
package cn.lanvinor.android.bridge;

public final class BridgeTask implements Runnable {
    public final BridgeSession session;
    public final int kind;

    public BridgeTask(BridgeSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) return;
        try {
            session.audioBridge.stop();
        } catch (Throwable ignored) {
        }
    }
}
