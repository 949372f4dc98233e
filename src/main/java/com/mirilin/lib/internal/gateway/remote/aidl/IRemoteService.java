/*
 * Defines a Binder interface of fourteen calls covering cloud discovery, the gateway list and
 * tunnels, together with its Stub and Proxy. A Proxy call writes the interface token and the
 * arguments into a Parcel and sends them under a transaction code. The Stub's onTransact checks
 * the token, reads the arguments in the same order, calls the matching abstract method and writes
 * a no-exception header. Both sides share the TRANSACTION_ codes, so they must agree on each code
 * and on each call's argument order. Only isRegistered returns data, as an int after the header.
 */
package com.mirilin.lib.internal.gateway.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface of RemoteClientService (process :cloudclient), bound by RemoteConnectionManager.
 * Written by hand in the shape the aidl tool generates: Stub on the service side, Proxy on the
 * client side.
 */
public interface IRemoteService extends IInterface {

	boolean isRegistered() throws RemoteException;

	void startCloudDiscovery() throws RemoteException;

	void stopCloudDiscovery() throws RemoteException;

	void setAppUUID(String uuid) throws RemoteException;

	void fetchDeviceStatus() throws RemoteException;

	void setGatewayList(List<String> uuidList, List<String> authList) throws RemoteException;

	void addGateway(String uuid, String auth) throws RemoteException;

	void removeGateway(String uuid) throws RemoteException;

	void setCallback(IRemoteServiceCallback callback) throws RemoteException;

	void hangupTunnel(String gatewayID) throws RemoteException;

	void hangupAllTunnel() throws RemoteException;

	void createTunnel(String gatewayID, String url, int type) throws RemoteException;

	void checkTunnelAlive(String gatewayID) throws RemoteException;

	void tryToPunchRemote(String gatewayID) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteService {
		/**
		 * Written first in every request and checked by enforceInterface; queryLocalInterface also
		 * looks up this string, so both sides must use the same value.
		 */
		private static final String DESCRIPTOR = "com.mirilin.lib.internal.gateway.remote.aidl.IRemoteService";
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact relies on
		 * tryToPunchRemote having the highest one; a new method needs a code after it and a
		 * matching change to the range check.
		 */
		static final int TRANSACTION_isRegistered = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_startCloudDiscovery = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stopCloudDiscovery = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setAppUUID = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_fetchDeviceStatus = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_setGatewayList = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_addGateway = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_removeGateway = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_hangupTunnel = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_hangupAllTunnel = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_createTunnel = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_checkTunnelAlive = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_tryToPunchRemote = IBinder.FIRST_CALL_TRANSACTION + 13;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that asInterface finds it through
			// queryLocalInterface when caller and service share a process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the Stub itself is returned and calls run directly, without
			// parceling; otherwise a Proxy wraps the binder.
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteService) {
				return (IRemoteService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the framework's descriptor query before the range check, because
			// INTERFACE_TRANSACTION lies outside the call codes.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface's range go to Binder's default handling.
			if (code < TRANSACTION_isRegistered || code > TRANSACTION_tryToPunchRemote) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws if the caller's token is not DESCRIPTOR, so a parcel written for another
			// interface is never read as arguments.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_isRegistered:
				boolean registered = isRegistered();
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0, after the header; returning here keeps
				// the header from being written a second time at the end.
				reply.writeInt(registered ? 1 : 0);
				return true;
			case TRANSACTION_startCloudDiscovery:
				startCloudDiscovery();
				break;
			case TRANSACTION_stopCloudDiscovery:
				stopCloudDiscovery();
				break;
			case TRANSACTION_setAppUUID:
				setAppUUID(data.readString());
				break;
			case TRANSACTION_fetchDeviceStatus:
				fetchDeviceStatus();
				break;
			case TRANSACTION_setGatewayList:
				// Reads follow the order in which Proxy.call writes: the id list first, then the
				// auth list.
				List<String> uuids = data.createStringArrayList();
				setGatewayList(uuids, data.createStringArrayList());
				break;
			case TRANSACTION_addGateway:
				String uuid = data.readString();
				addGateway(uuid, data.readString());
				break;
			case TRANSACTION_removeGateway:
				removeGateway(data.readString());
				break;
			case TRANSACTION_setCallback:
				// The binder is wrapped through the callback's own asInterface, which gives either
				// a local object or a Proxy.
				setCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_hangupTunnel:
				hangupTunnel(data.readString());
				break;
			case TRANSACTION_hangupAllTunnel:
				hangupAllTunnel();
				break;
			case TRANSACTION_createTunnel:
				String id = data.readString();
				String url = data.readString();
				createTunnel(id, url, data.readInt());
				break;
			case TRANSACTION_checkTunnelAlive:
				checkTunnelAlive(data.readString());
				break;
			// Only TRANSACTION_tryToPunchRemote reaches default, because the range check above
			// admits no higher code.
			default:
				tryToPunchRemote(data.readString());
				break;
			}
			// Every void call ends here, with nothing after the header.
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IRemoteService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Writes the arguments in order, runs the transaction and returns the reply's int (0 if none). */
			private int call(int code, Object... args) throws RemoteException {
				// Parcels come from a pool and are recycled in finally, even when transact throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					for (Object arg : args) {
						// The argument's type picks the writer: an Integer is written as an int, a
						// List as a string list, the setCallback argument as a binder (null stays
						// null), and any other value, null included, as a string.
						if (arg instanceof Integer) {
							data.writeInt((Integer) arg);
						} else if (arg instanceof List) {
							data.writeStringList((List<String>) arg);
						} else if (code == TRANSACTION_setCallback) {
							data.writeStrongBinder(arg != null ? ((IInterface) arg).asBinder() : null);
						} else {
							data.writeString((String) arg);
						}
					}
					// Flags 0 make this a two-way call that blocks until the Stub replies.
					mRemote.transact(code, data, reply, 0);
					// Rethrows any exception the service side reported in the reply.
					reply.readException();
					// For example, for isRegistered the reply holds 1 after the header, so 1 is
					// returned; void calls leave no data after the header and get 0.
					return reply.dataAvail() > 0 ? reply.readInt() : 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isRegistered() throws RemoteException {
				return call(TRANSACTION_isRegistered) != 0;
			}

			@Override
			public void startCloudDiscovery() throws RemoteException {
				call(TRANSACTION_startCloudDiscovery);
			}

			@Override
			public void stopCloudDiscovery() throws RemoteException {
				call(TRANSACTION_stopCloudDiscovery);
			}

			@Override
			public void setAppUUID(String uuid) throws RemoteException {
				call(TRANSACTION_setAppUUID, uuid);
			}

			@Override
			public void fetchDeviceStatus() throws RemoteException {
				call(TRANSACTION_fetchDeviceStatus);
			}

			@Override
			public void setGatewayList(List<String> uuidList, List<String> authList) throws RemoteException {
				call(TRANSACTION_setGatewayList, uuidList, authList);
			}

			@Override
			public void addGateway(String uuid, String auth) throws RemoteException {
				call(TRANSACTION_addGateway, uuid, auth);
			}

			@Override
			public void removeGateway(String uuid) throws RemoteException {
				call(TRANSACTION_removeGateway, uuid);
			}

			@Override
			public void setCallback(IRemoteServiceCallback callback) throws RemoteException {
				call(TRANSACTION_setCallback, callback);
			}

			@Override
			public void hangupTunnel(String gatewayID) throws RemoteException {
				call(TRANSACTION_hangupTunnel, gatewayID);
			}

			@Override
			public void hangupAllTunnel() throws RemoteException {
				call(TRANSACTION_hangupAllTunnel);
			}

			@Override
			public void createTunnel(String gatewayID, String url, int type) throws RemoteException {
				// The int goes last, matching the Stub's reads of id, then url, then type.
				call(TRANSACTION_createTunnel, gatewayID, url, type);
			}

			@Override
			public void checkTunnelAlive(String gatewayID) throws RemoteException {
				call(TRANSACTION_checkTunnelAlive, gatewayID);
			}

			@Override
			public void tryToPunchRemote(String gatewayID) throws RemoteException {
				call(TRANSACTION_tryToPunchRemote, gatewayID);
			}
		}
	}
}
