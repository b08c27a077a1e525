/*
 * Receives the binder of the bound Shizuku user service and completes the future the binding
 * thread waits on. A disconnect before that completes it with an error.
 */
package cn.lanvinor.android.bridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public final class UserServiceConnection implements ServiceConnection {
    public final CompletableFuture<IBinder> binder;

    public UserServiceConnection(CompletableFuture<IBinder> binder) {
        this.binder = binder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder.complete(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder.completeExceptionally(new IOException("音频桥服务已断开"));
    }
}
