/*
 * Stand-in for the cloud relay client (native signalling library that can't be had here).
 * There is no relay behind it: start() reports the client disconnected, status queries find no
 * device, so remote access stays off and the callers run their "no relay" paths.
 */
package io.mirilin.ndcloudclient;

import android.os.Handler;

public class LinkNextCloudClient {
	public interface LinkNextCloudClientCallback {
		void ClientActionFailedCallback(LinkNextCloudClient client, int action, int reason);
		void ClientStateChangedCallback(LinkNextCloudClient client, int state);
		void ClientEventCallback(LinkNextCloudClient client, int event, Object data);
	}

	// client state and event codes the callers switch on
	static final int STATE_DISCONNECTED = 0;
	static final int EVENT_DEVICE_STATUS = 6;

	final Handler mHandler;
	private LinkNextCloudClientCallback mCallback;

	public LinkNextCloudClient(String host, int port, Handler handler) {
		mHandler = handler;
	}

	public void setCallback(LinkNextCloudClientCallback callback) {
		mCallback = callback;
	}

	public Handler getCloudClientCallbackHandler() {
		return mHandler;
	}

	/** No relay is reachable: the client never registers and reports itself disconnected. */
	public int start(int type, String peerId) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.ClientStateChangedCallback(LinkNextCloudClient.this, STATE_DISCONNECTED);
				}
			}
		});
		return 0;
	}

	/** Answers each ':'-separated id with "device status not found" (type 0, status code 0). */
	public int getDeviceStatus(String uuids) {
		for (final String uuid : uuids.split(":")) {
			post(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null) {
						DeviceStatus status = new DeviceStatus();
						status.type = 0;
						status.statusCode = 0;
						status.uuid = uuid;
						mCallback.ClientEventCallback(LinkNextCloudClient.this, EVENT_DEVICE_STATUS, status);
					}
				}
			});
		}
		return 0;
	}

	public void destroy() {
		mCallback = null;
	}

	void post(Runnable r) {
		if (mHandler != null) {
			mHandler.post(r);
		}
	}
}
