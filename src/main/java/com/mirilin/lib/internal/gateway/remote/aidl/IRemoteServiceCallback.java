/*
 * Defines a two-call Binder interface through which the service side reports a gateway's status as
 * a base64 string and a gateway's address and port. A Proxy packs these calls and a Stub unpacks
 * them. Each Proxy method writes the interface token and its arguments, sends a blocking
 * transaction and rethrows any exception reported in the reply. The Stub checks the token, reads
 * the same fields in the same order, calls the method and writes a no-exception reply.
 */
package com.mirilin.lib.internal.gateway.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from RemoteClientService (process :cloudclient) to the app process. Written by hand in
 * the shape the aidl tool generates: Stub on the receiving side, Proxy on the calling side.
 */
public interface IRemoteServiceCallback extends IInterface {

	void onRemoteGatewayInfoUpdate(String statusBase64) throws RemoteException;

	void onRemoteGatewayPortUpdate(String gatewayID, int type, String ipv4, int port) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteServiceCallback {
		private static final String DESCRIPTOR = "com.mirilin.lib.internal.gateway.remote.aidl.IRemoteServiceCallback";
		static final int TRANSACTION_onRemoteGatewayInfoUpdate = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onRemoteGatewayPortUpdate = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteServiceCallback) {
				return (IRemoteServiceCallback) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Unknown codes fall through to Binder's default handling, and the descriptor query is
			// answered without a token check.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onRemoteGatewayInfoUpdate:
				// Rejects a parcel whose token is not this interface's DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				onRemoteGatewayInfoUpdate(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_onRemoteGatewayPortUpdate:
				data.enforceInterface(DESCRIPTOR);
				// The fields are read as id, type, address, port, which is the order the Proxy
				// writes them; swapping two reads would mix up the strings or the ints.
				String id = data.readString();
				int type = data.readInt();
				String ip = data.readString();
				onRemoteGatewayPortUpdate(id, type, ip, data.readInt());
				reply.writeNoException();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IRemoteServiceCallback {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onRemoteGatewayInfoUpdate(String statusBase64) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(statusBase64);
					mRemote.transact(TRANSACTION_onRemoteGatewayInfoUpdate, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels return to the pool even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onRemoteGatewayPortUpdate(String gatewayID, int type, String ipv4, int port) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(gatewayID);
					data.writeInt(type);
					data.writeString(ipv4);
					data.writeInt(port);
					mRemote.transact(TRANSACTION_onRemoteGatewayPortUpdate, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
