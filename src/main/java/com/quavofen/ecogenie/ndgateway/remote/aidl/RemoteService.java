/*
 * Carries calls from the app to a service in another process over Binder. A caller wraps the
 * service's IBinder with Stub.asInterface and calls methods on the result. Across processes the
 * result is a Proxy, which writes the interface token and the arguments into a Parcel and sends a
 * numbered transaction. On the service side, a Stub subclass receives the transaction in
 * onTransact, checks the token, reads the arguments back in the same order and calls the matching
 * abstract method. Proxy and Stub share the descriptor string and the numbering 0 to 13 above
 * FIRST_CALL_TRANSACTION, so a method's number and its argument order must be changed on both
 * sides together.
 */
package com.quavofen.ecogenie.ndgateway.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface of RemoteClientService (process :cloudclient), written by hand in the form the aidl
 * tool generates.
 */
public interface RemoteService extends IInterface {
    void registerCallback(RemoteServiceCallback callback) throws RemoteException;

    void addGateway(String id, String auth) throws RemoteException;

    void fetchDeviceStatus() throws RemoteException;

    void hangupAllTunnel() throws RemoteException;

    void hangupTunnel(String gid) throws RemoteException;

    boolean isRegistered() throws RemoteException;

    void removeGateway(String id) throws RemoteException;

    void setAppUUID(String uuid) throws RemoteException;

    void setGatewayList(List<String> idList, List<String> authList) throws RemoteException;

    void startCloudDiscovery() throws RemoteException;

    void stopCloudDiscovery() throws RemoteException;

    void tryToPunchRemote(String gid) throws RemoteException;

    void checkTunnelAlive(String gid) throws RemoteException;

    void createTunnel(String gid, String host, int port) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {
        /**
         * Every request sends this first, and enforceInterface checks it on receipt. It must equal
         * the descriptor on the other side, or the call fails with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.quavofen.ecogenie.ndgateway.remote.aidl.RemoteService";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns it.
            // asInterface in the same process then hands back the Stub itself, and calls skip
            // Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder lives in this
         * process and implements RemoteService. Otherwise returns a new Proxy that marshals every
         * call.
         */
        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteService) {
                return (RemoteService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query for this binder without reading data.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Call codes are numbered from FIRST_CALL_TRANSACTION, so subtracting it gives the
            // case. For example, createTunnel is sent as FIRST_CALL_TRANSACTION + 13, which is 14,
            // and lands in case 13. Each case checks the token first, then reads the arguments in
            // exactly the order the Proxy wrote them, because Parcel reads are positional.
            switch (code - IBinder.FIRST_CALL_TRANSACTION) {
                case 0:
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's callback arrives as a binder. asInterface turns it into a
                    // callback Proxy when it comes from another process, or into null when the
                    // caller sent none.
                    registerCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    // Writes the no-exception marker, which the Proxy's readException consumes
                    // before it reads any result.
                    reply.writeNoException();
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    addGateway(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    fetchDeviceStatus();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    hangupAllTunnel();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    hangupTunnel(data.readString());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result5 = isRegistered();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false. The Proxy reads any
                    // nonzero value as true.
                    reply.writeInt(result5 ? 1 : 0);
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    removeGateway(data.readString());
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    setAppUUID(data.readString());
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    // The two lists are read one after the other, each with its own length. A list
                    // the Proxy wrote as null comes back as null.
                    setGatewayList(data.createStringArrayList(), data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    startCloudDiscovery();
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    stopCloudDiscovery();
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    tryToPunchRemote(data.readString());
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    checkTunnelAlive(data.readString());
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    // Both strings are read before the int, matching the write order gid, host,
                    // port.
                    createTunnel(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not handled here go to Binder's own handling, which covers framework
                    // transactions and returns false for unknown codes.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteService {
            /**
             * Binder of the service in the other process. Every call is sent through it, and
             * asBinder returns it so the proxy can be passed on as a binder.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(RemoteServiceCallback callback) throws RemoteException {
                // Both parcels come from the system pool and go back in the finally block, so they
                // are recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make the call synchronous: this thread waits until the service's
                    // method has returned and the reply is filled.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 0, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply. Otherwise
                    // it skips past the no-exception marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addGateway(String id, String auth) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // id is written before auth, and case 1 reads them back in that order.
                    // Swapping the order on one side only would swap the two values.
                    data.writeString(id);
                    data.writeString(auth);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void fetchDeviceStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void hangupAllTunnel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void hangupTunnel(String gid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(gid);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRegistered() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 5, data, reply, 0);
                    reply.readException();
                    // The value is read inside try, so it is taken before the finally block
                    // recycles the reply.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeGateway(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAppUUID(String uuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uuid);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setGatewayList(List<String> idList, List<String> authList) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(idList);
                    data.writeStringList(authList);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startCloudDiscovery() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopCloudDiscovery() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void tryToPunchRemote(String gid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(gid);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void checkTunnelAlive(String gid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(gid);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void createTunnel(String gid, String host, int port) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(gid);
                    data.writeString(host);
                    data.writeInt(port);
                    // Transaction number 13 is the last one used. A new method would take
                    // FIRST_CALL_TRANSACTION + 14 here and case 14 in onTransact.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
