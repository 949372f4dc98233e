/*
 * Stand-in for the cloud relay client (native signalling library that can't be had here). It signs
 * in to the relay stand-in of this process (Relay) instead of dialling the host it is given:
 * start() reports the client registered, then a keep-alive every 30 s; a status query answers each
 * gateway registered with the relay with its status (type 1, its discovery packet in base64) and
 * any other id with "device status not found" (type 0, status code 0).
 */
package io.mirilin.ndcloudclient;

import android.os.Handler;
import android.util.Base64;

public class LinkNextCloudClient {
	public interface LinkNextCloudClientCallback {
		void ClientActionFailedCallback(LinkNextCloudClient client, int action, int reason);
		void ClientStateChangedCallback(LinkNextCloudClient client, int state);
		void ClientEventCallback(LinkNextCloudClient client, int event, Object data);
	}

	// client state and event codes the callers switch on
	static final int STATE_REGISTERED = 4;
	static final int EVENT_KEEP_ALIVE = 1;
	static final int EVENT_DEVICE_STATUS = 6;
	private static final long KEEP_ALIVE_MILLIS = 30_000;

	final Handler mHandler;
	private LinkNextCloudClientCallback mCallback;

	private final Runnable keepAlive = new Runnable() {
		@Override
		public void run() {
			if (mCallback != null) {
				mCallback.ClientEventCallback(LinkNextCloudClient.this, EVENT_KEEP_ALIVE, null);
				mHandler.postDelayed(this, KEEP_ALIVE_MILLIS);
			}
		}
	};

	public LinkNextCloudClient(String host, int port, Handler handler) {
		mHandler = handler;
	}

	public void setCallback(LinkNextCloudClientCallback callback) {
		mCallback = callback;
	}

	public Handler getCloudClientCallbackHandler() {
		return mHandler;
	}

	/** Registers with the relay: the client reports itself registered and keeps alive. */
	public int start(int type, String peerId) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.ClientStateChangedCallback(LinkNextCloudClient.this, STATE_REGISTERED);
					mHandler.postDelayed(keepAlive, KEEP_ALIVE_MILLIS);
				}
			}
		});
		return 0;
	}

	/** Answers each ':'-separated id with the status its gateway registered with the relay. */
	public int getDeviceStatus(String uuids) {
		for (final String uuid : uuids.split(":")) {
			final byte[] packet = Relay.status(uuid);
			post(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null) {
						DeviceStatus status = new DeviceStatus();
						status.type = packet == null ? 0 : 1;
						status.statusCode = 0;
						status.uuid = uuid;
						status.statusString = packet == null ? null : Base64.encodeToString(packet, Base64.NO_WRAP);
						mCallback.ClientEventCallback(LinkNextCloudClient.this, EVENT_DEVICE_STATUS, status);
					}
				}
			});
		}
		return 0;
	}

	public void destroy() {
		mCallback = null;
		if (mHandler != null) {
			mHandler.removeCallbacks(keepAlive);
		}
	}

	void post(Runnable r) {
		if (mHandler != null) {
			mHandler.post(r);
		}
	}
}
