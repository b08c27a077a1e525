/*
 * The binder interface of the audio bridge that runs as a Shizuku user service (ShellAudioService)
 * in the shell's process. start hands it two pipe ends: it writes the captured microphone into
 * captureOut and reads the changed voice to inject from injectIn. Stub and Proxy marshal the calls
 * the way AIDL does; the Shizuku destroy transaction stops the bridge.
 */
package cn.lanvinor.android.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import rikka.shizuku.ShizukuApiConstants;

/**
 * Ties each bridge call to a fixed transaction code. Stub.asInterface returns the Stub itself when
 * the binder is in the same process and a Proxy around the binder otherwise. Each Proxy method
 * writes the interface token and its arguments, transacts synchronously, rethrows any exception
 * the Stub side recorded and recycles both parcels. Stub.onTransact checks the token, dispatches
 * to the implementation, and writes a result only for getStatus and runCommand; Shizuku's destroy
 * code is handled as stop.
 */
public interface IAudioBridge extends IInterface {
    /**
     * Written by each request, checked by enforceInterface and used by queryLocalInterface, so
     * both sides must use the same text.
     */
    String DESCRIPTOR = "cn.lanvinor.android.bridge.IAudioBridge";

    /**
     * The Proxy sends only the raw descriptors of the two ends.
     */
    void start(ParcelFileDescriptor captureOut, ParcelFileDescriptor injectIn, int inputChannel) throws RemoteException;

    void stop() throws RemoteException;

    void setInputChannel(int channel) throws RemoteException;

    /** The bridge state as JSON text. */
    String getStatus() throws RemoteException;

    /** Runs a shell command with the bridge's (shell) identity. */
    boolean runCommand(String command) throws RemoteException;

    abstract class Stub extends Binder implements IAudioBridge {
        /**
         * Codes follow the method order from FIRST_CALL_TRANSACTION; Stub and Proxy share these
         * constants, so a changed value must hold on both sides of a process boundary.
         */
        static final int START = FIRST_CALL_TRANSACTION;
        static final int STOP = FIRST_CALL_TRANSACTION + 1;
        static final int SET_INPUT_CHANNEL = FIRST_CALL_TRANSACTION + 2;
        static final int GET_STATUS = FIRST_CALL_TRANSACTION + 3;
        static final int RUN_COMMAND = FIRST_CALL_TRANSACTION + 4;
        /** Sent by Shizuku to a user service when it is unbound for good. */
        static final int DESTROY = ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy;

        public Stub() {
            // Lets queryLocalInterface in the same process return this object rather than a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioBridge asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAudioBridge ? (IAudioBridge) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface query is answered with the descriptor before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != START && code != STOP && code != SET_INPUT_CHANNEL && code != GET_STATUS
                    && code != RUN_COMMAND && code != DESTROY) {
                // Codes not listed here get the default Binder handling.
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel with a different interface token throws a SecurityException here.
            data.enforceInterface(DESCRIPTOR);
            String status = null;
            boolean done = false;
            // Descriptors are read in the order the Proxy wrote them, capture first; STOP and
            // DESTROY both fall through to stop.
            if (code == START) start(data.readFileDescriptor(), data.readFileDescriptor(), data.readInt());
            else if (code == SET_INPUT_CHANNEL) setInputChannel(data.readInt());
            else if (code == GET_STATUS) status = getStatus();
            else if (code == RUN_COMMAND) done = runCommand(data.readString());
            else stop();
            // A one-way caller passes no reply parcel, so nothing is written back.
            if (reply != null) {
                reply.writeNoException();
                if (code == GET_STATUS) reply.writeString(status);
                if (code == RUN_COMMAND) reply.writeInt(done ? 1 : 0);
            }
            return true;
        }
    }

    final class Proxy implements IAudioBridge {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /**
         * The caller reads and recycles the returned reply; on failure it is recycled here, and
         * the request is always recycled, so callers must not use data afterwards.
         */
        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                // Rethrows an exception the Stub side wrote into the reply; after writeNoException
                // it returns normally.
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        private static Parcel request() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return data;
        }

        @Override
        public void start(ParcelFileDescriptor captureOut, ParcelFileDescriptor injectIn, int inputChannel) throws RemoteException {
            Parcel data = request();
            // The binder duplicates the descriptors for the receiver, so the caller's ends stay
            // open and remain the caller's to close.
            data.writeFileDescriptor(captureOut.getFileDescriptor());
            data.writeFileDescriptor(injectIn.getFileDescriptor());
            data.writeInt(inputChannel);
            call(Stub.START, data).recycle();
        }

        @Override
        public void stop() throws RemoteException {
            call(Stub.STOP, request()).recycle();
        }

        @Override
        public void setInputChannel(int channel) throws RemoteException {
            Parcel data = request();
            data.writeInt(channel);
            call(Stub.SET_INPUT_CHANNEL, data).recycle();
        }

        @Override
        public String getStatus() throws RemoteException {
            Parcel reply = call(Stub.GET_STATUS, request());
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean runCommand(String command) throws RemoteException {
            Parcel data = request();
            data.writeString(command);
            Parcel reply = call(Stub.RUN_COMMAND, data);
            try {
                // Any nonzero value is true, matching the 1 or 0 the Stub writes.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }
    }
}
