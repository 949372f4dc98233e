/*
 * Stand-in for the cloud relay client's TCP-over-relay tunnel (see LinkNextCloudClient).
 * With no relay behind it every call fails: the callback gets the failed state and no proxy port.
 */
package io.mirilin.ndcloudclient;

public class TcpProxyOverTcpRelayCall {
	public interface TcpProxyOverTcpRelayCallCallBack {
		void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state);
		void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason);
	}

	// call state the callers treat as "relay failed"
	static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED = 4;

	private final LinkNextCloudClient mCloudClient;
	private TcpProxyOverTcpRelayCallCallBack mCallback;

	public TcpProxyOverTcpRelayCall(LinkNextCloudClient cloudClient, int localPort) {
		mCloudClient = cloudClient;
	}

	public void setCallback(TcpProxyOverTcpRelayCallCallBack callback) {
		mCallback = callback;
	}

	public int call(String remotePeerId, String remoteService) {
		if (mCloudClient != null) {
			mCloudClient.post(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null) {
						mCallback.CallStateChangedCallback(TcpProxyOverTcpRelayCall.this, TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED);
					}
				}
			});
		}
		return 0;
	}

	public int getProxyServerPort() {
		return 0;
	}

	public void destroy() {
		mCallback = null;
	}
}
