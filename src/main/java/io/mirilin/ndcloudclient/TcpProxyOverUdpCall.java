/*
 * Wraps a native call object that calls a remote peer, sets up a UDP path to it and runs a TCP
 * proxy tunnel over it. The constructor creates the native side, call starts the attempt,
 * getProxyServerPort reads the proxy's local port and destroy releases it. State changes and
 * failed actions go to the two private callback methods. These post the listener call as a Message
 * on the cloud client's handler, so listeners run on that handler's thread and not on the caller's
 * thread.
 */
package io.mirilin.ndcloudclient;

import android.os.Message;

public class TcpProxyOverUdpCall {
	/**
	 * Both methods are called from Runnables queued on the client's handler, never directly from
	 * the thread that raised the event.
	 */
	public interface TcpProxyOverUdpCallCallback {
		void CallStateChangedCallback(TcpProxyOverUdpCall call, int state);
		void CallActionFailedCallback(TcpProxyOverUdpCall call, int action, int error);
	}
	
	// call actions
	public static final int TCP_PROXY_OVER_UDP_CALL_ACTION_CALL = 0;
	public static final int TCP_PROXY_OVER_UDP_CALL_ACTION_PUNCH_HOLE = 1;
	public static final int TCP_PROXY_OVER_UDP_CALL_ACTION_CREATE_TCP_PROXY_TUNNEL = 2;
	public static final int TCP_PROXY_OVER_UDP_CALL_ACTION_TCP_PROXY_TUNNEL_COMMUNICATION = 3;
	
	// call states
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_IDLE = 0;
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_CALLING = 1;
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_CALL_PICKED_UP = 2;
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_CALL_REJECTED = 3;
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_HOLE_PUNCHED = 4;
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_IN_CALL = 5;
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_FAILED = 6;
	public static final int TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED = 7;	
	
	// call failed reasons
	// standard http status codes
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_BAD_REQUEST = 400;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_FORBIDDEN = 403;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_NOT_FOUND = 404;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_REQUEST_TIMEOUT = 408;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_INTERNAL_SERVER_ERROR = 500;
	// customized status codes
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_OVER_CALL_RETRY_COUNT = 1000;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_OVER_CALL_TIMEOUT_RETRY_COUNT = 1001;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_CAN_NOT_CREATE_STUN_MAPPED_PORT = 1002;
	// udt error status codes
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_CAN_NOT_BE_CREATED = 2000;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_SET_OPTION_ERROR = 2001;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_BIND_ERROR = 2002;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_REMOTE_UNREACHABLE = 2003;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_CAN_NOT_CONNECT = 2004;
	// proxy server error status codes
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_PROXY_SERVER_CREATE_ERROR = 2064;
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_PROXY_SERVER_SET_NONBLOCKING_ERROR = 2065;
	// tcp channel error status codes
	public static final int TCP_PROXY_OVER_UDP_FAILED_REASON_MTCP_CHANNEL_ERROR = 2128;

	private LinkNextCloudClient mCloudClient = null;
	private long mNativeObject = 0;
	private TcpProxyOverUdpCallCallback mCallback = null;
	
	/**
	 * mCloudClient is stored before the native create, because both callback methods post through
	 * its handler.
	 */
	public TcpProxyOverUdpCall(LinkNextCloudClient cloudClient, int localPortInt) {
		mCloudClient = cloudClient;
		nativeCreate(cloudClient, localPortInt);
	}
	
	/**
	 * Always returns 0, whatever the native call does. Results arrive only through the callbacks.
	 */
	public int call(String remotePeerId, String remoteService) {
		nativeCall(remotePeerId, remoteService);
		return 0;
	}
	
	public void destroy() {
		nativeDestroy();
	}
	
	public int getProxyServerPort() {
		return nativeGetProxyServerPort();
	}
	
	/**
	 * mCallback is read when the posted Runnable runs, not when it is posted. A listener changed
	 * in between gets the event, and a null listener drops it.
	 */
	public void setCallback(TcpProxyOverUdpCallCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * The parameters are final so the anonymous Runnable can capture them. Message.obtain with a
	 * Runnable makes the handler run it when the message is dispatched.
	 */
	private void CallActionFailedCallback(final int action, final int reason) {
		Message message = Message.obtain(mCloudClient.mHandler, new Runnable() {
			@Override
			public void run() {
				if (null != mCallback) {
					mCallback.CallActionFailedCallback(TcpProxyOverUdpCall.this, action, reason);
				}
			}
		});
		// deliver the callback asynchronously on the client's handler
		mCloudClient.mHandler.sendMessage(message);
	}
	
	private void CallStateChangedCallback(final int state) {
		Message message = Message.obtain(mCloudClient.mHandler, new Runnable() {
			@Override
			public void run() {
				if (null != mCallback) {
					mCallback.CallStateChangedCallback(TcpProxyOverUdpCall.this, state);
				}
			}
		});
		mCloudClient.mHandler.sendMessage(message);
	}

	native private void nativeCreate(LinkNextCloudClient cloudClient, int localPortInt);
	native private void nativeCall(String remotePeerId, String remoteService);
	native private void nativeDestroy();
	native private int nativeGetProxyServerPort();
}
