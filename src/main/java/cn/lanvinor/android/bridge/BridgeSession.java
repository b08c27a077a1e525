/*
 * Holds the handles of one bridge connection and tears them down once. release() lets only its
 * first caller proceed, unlinks the death recipient, runs remote cleanup on a daemon thread while
 * the binder is still alive, and finally unbinds the Shizuku user service when both its args and
 * connection are set.
 */
package cn.lanvinor.android.bridge;

import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

import rikka.shizuku.Shizuku;

public final class BridgeSession {
  public final IAudioBridge audioBridge;
  public final IBinder binder;
  public final String token;
  public final Shizuku.UserServiceArgs callback;
  public final ServiceConnection connection;
  public final IBinder.DeathRecipient deathRecipient;
  /**
   * compareAndSet lets exactly one caller win, even when release() is called from several threads
   * at once.
   */
  public final AtomicBoolean released = new AtomicBoolean(false);

  public BridgeSession(IAudioBridge audioBridge, IBinder binder, String token,
      Shizuku.UserServiceArgs callback, UserServiceConnection connection,
      BridgeDeathRecipient deathRecipient) {
    this.audioBridge = audioBridge;
    this.binder = binder;
    this.token = token;
    this.callback = callback;
    this.connection = connection;
    this.deathRecipient = deathRecipient;
  }

  /** Releases this session once; later calls do nothing. */
  public final void release() {
    if (!released.compareAndSet(false, true)) return;

    IBinder targetBinder = binder;
    IBinder.DeathRecipient recipient = deathRecipient;
    if (recipient != null) {
      try {
        // Errors are swallowed so that a binder that is dead or was never linked does not stop the
        // rest of release().
        targetBinder.unlinkToDeath(recipient, 0);
      } catch (Throwable ignored) {
      }
    }

    // Remote cleanup runs on a daemon thread; wait for it at most 1.5 s.
    if (targetBinder != null && targetBinder.isBinderAlive()) {
      Thread cleanup = new Thread(new BridgeTask(this, 1), "shizuku-bridge-cleanup");
      cleanup.setDaemon(true);
      cleanup.start();
      try {
        // If the join times out, release() goes on anyway, and the daemon flag keeps the leftover
        // thread from holding the process open.
        cleanup.join(1500L);
      } catch (InterruptedException ignored) {
        // Restores the interrupt flag that join() cleared, so the caller can still see it.
        Thread.currentThread().interrupt();
      }
    }

    if (callback != null && connection != null) {
      try {
        Shizuku.unbindUserService(callback, connection, true);
      } catch (Throwable ignored) {
      }
    }
  }
}
