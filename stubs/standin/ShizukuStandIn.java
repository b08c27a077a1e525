/*
 * Stand-in for the Shizuku server app, a host that can't run here. It is a plain
 * IShizukuService in this process, handed to the Shizuku client library the way the library
 * receives its binder (Shizuku.onBinderReceived). It grants a permission request as a user would,
 * and runs each user service that the app binds (the app's ShellAudioService) in-process,
 * constructed from the component the library names. Process, property and flag calls of the real
 * server are not rebuilt.
 */
package standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuStandIn extends IShizukuService.Stub {
    private final Context context;
    private IShizukuApplication application;
    private boolean granted;
    /** Running user services by the component's class name. */
    public final Map<String, IBinder> userServices = new HashMap<>();
    /** How many user services were torn down. */
    public int destroyed;

    private ShizukuStandIn(Context context) {
        this.context = context;
    }

    /** Starts the stand-in and hands its binder to the Shizuku library. */
    public static ShizukuStandIn start(Context context) {
        ShizukuStandIn server = new ShizukuStandIn(context);
        Shizuku.onBinderReceived(server, context.getPackageName());
        return server;
    }

    /** Ends the stand-in, as when the Shizuku app stops. */
    public void stop() {
        Shizuku.onBinderReceived(null, context.getPackageName());
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, getUid());
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext());
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        app.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        // Grants at once with no prompt, while the real Shizuku server shows the user a
        // confirmation dialog and can report a denial.
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        if (!granted) throw new SecurityException("Shizuku permission not granted");
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        IBinder service = userServices.get(component.getClassName());
        if (service == null) {
            try {
                service = (IBinder) Class.forName(component.getClassName()).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            userServices.put(component.getClassName(), service);
        }
        connection.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        IBinder service = userServices.remove(component.getClassName());
        if (service != null && options.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_REMOVE, true)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(service.getInterfaceDescriptor());
                service.transact(ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy, data, reply, 0);
            } finally {
                data.recycle();
                reply.recycle();
            }
            destroyed++;
        }
        return 0;
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        // Always the shell uid here; the real server reports 0 when it was started as root.
        return 2000;
    }

    @Override
    public int checkPermission(String permission) {
        // Reports every permission as granted without looking it up, whereas the real server
        // checks the permission against its own uid.
        return PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException("no remote processes in the stand-in");
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException("no system properties in the stand-in");
    }

    @Override
    public void exit() {
        stop();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        return 0;
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
    }
}
