/*
 * Carries calls from the service process back to the app over Binder, in the opposite direction to
 * RemoteService. The app passes a Stub subclass to RemoteService.registerCallback, and the service
 * side receives it wrapped by Stub.asInterface. The resulting Proxy marshals each update into a
 * Parcel, which the app's Stub unpacks in onTransact and hands to the implemented method.
 * Transaction codes are named constants that both Proxy and Stub use, so both sides always send
 * and match the same numbers.
 */
package com.quavofen.ecogenie.ndgateway.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from RemoteClientService (process :cloudclient) to the app process, written by hand in
 * the form the aidl tool generates.
 */
public interface RemoteServiceCallback extends IInterface {

    /** Gateway discovery packet of a remote gateway, Base64 (NO_WRAP). */
    void onRemoteGatewayInfoUpdate(String info) throws RemoteException;

    /** Local proxy port for a remote gateway; type 0 mqtt, 1 http, 2 rtsp. */
    void onRemoteGatewayPortUpdate(String id, int type, String ipv4, int port) throws RemoteException;

    abstract class Stub extends Binder implements RemoteServiceCallback {
        private static final String DESCRIPTOR = "com.quavofen.ecogenie.ndgateway.remote.aidl.RemoteServiceCallback";
        /**
         * The Proxy uses these constants when sending, and onTransact uses them as case labels, so
         * each method's number is defined in one place.
         */
        static final int TRANSACTION_onRemoteGatewayInfoUpdate = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onRemoteGatewayPortUpdate = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when it lives in this process, and
         * otherwise a Proxy that sends each update across processes.
         */
        public static RemoteServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteServiceCallback) {
                return (RemoteServiceCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is a framework code distinct from the call codes, so it
                // can share this switch with them.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onRemoteGatewayInfoUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    onRemoteGatewayInfoUpdate(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRemoteGatewayPortUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads id, type, ipv4 and port in the order the Proxy writes them. A
                    // different order would read an int where a string was written.
                    onRemoteGatewayPortUpdate(data.readString(), data.readInt(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRemoteGatewayInfoUpdate(String info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(info);
                    // Flags 0 make the service-side thread wait until the app's callback method
                    // has returned.
                    remote.transact(TRANSACTION_onRemoteGatewayInfoUpdate, data, reply, 0);
                    // Rethrows an exception that the app side wrote into the reply while handling
                    // the update.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRemoteGatewayPortUpdate(String id, int type, String ipv4, int port) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(type);
                    data.writeString(ipv4);
                    data.writeInt(port);
                    remote.transact(TRANSACTION_onRemoteGatewayPortUpdate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
