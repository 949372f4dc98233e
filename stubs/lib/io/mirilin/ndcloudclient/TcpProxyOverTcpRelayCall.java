/*
 * Stand-in for the cloud relay client's TCP-over-relay tunnel (see LinkNextCloudClient and Relay).
 * A call to a gateway registered with the relay opens a proxy port on this machine's loopback
 * address and reports the call in call; each connection to that port is carried, bytes both ways,
 * to the gateway's own service for the port the call was made for (80 HTTP, 8883 MQTT, 8554 camera
 * stream). A call to a peer the relay does not know fails. destroy() closes the port and its
 * connections.
 */
package io.mirilin.ndcloudclient;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TcpProxyOverTcpRelayCall {
	public interface TcpProxyOverTcpRelayCallCallBack {
		void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state);
		void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason);
	}

	// call states the callers switch on
	static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_IN_CALL = 3;
	static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED = 4;

	private final LinkNextCloudClient mCloudClient;
	private final int mPort;
	private TcpProxyOverTcpRelayCallCallBack mCallback;
	private volatile ServerSocket mProxy;
	private final List<Socket> mConnections = new ArrayList<>();

	public TcpProxyOverTcpRelayCall(LinkNextCloudClient cloudClient, int localPort) {
		mCloudClient = cloudClient;
		mPort = localPort;
	}

	public void setCallback(TcpProxyOverTcpRelayCallCallBack callback) {
		mCallback = callback;
	}

	public int call(String remotePeerId, String remoteService) {
		int state = TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED;
		InetSocketAddress service = Relay.service(remotePeerId, mPort);
		if (mCloudClient != null && service != null) {
			try {
				mProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				accept(mProxy, service);
				state = TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_IN_CALL;
			} catch (IOException e) {
				// no proxy port: the call fails
			}
		}
		report(state);
		return 0;
	}

	public int getProxyServerPort() {
		ServerSocket proxy = mProxy;
		return proxy == null ? 0 : proxy.getLocalPort();
	}

	public void destroy() {
		mCallback = null;
		close(mProxy);
		synchronized (mConnections) {
			for (Socket socket : mConnections) {
				close(socket);
			}
			mConnections.clear();
		}
	}

	private void report(final int state) {
		if (mCloudClient != null) {
			mCloudClient.post(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null) {
						mCallback.CallStateChangedCallback(TcpProxyOverTcpRelayCall.this, state);
					}
				}
			});
		}
	}

	/** Takes each connection to the proxy port and connects it through to the service. */
	private void accept(final ServerSocket proxy, final InetSocketAddress service) {
		start(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket phone = proxy.accept();
						Socket gateway = new Socket();
						synchronized (mConnections) {
							mConnections.add(phone);
							mConnections.add(gateway);
						}
						try {
							gateway.connect(service);
							carry(phone, gateway);
							carry(gateway, phone);
						} catch (IOException e) {
							close(phone);
							close(gateway);
						}
					}
				} catch (IOException e) {
					// the proxy port was closed
				}
			}
		});
	}

	/** Copies what one side sends to the other until either side closes; then both are closed. */
	private void carry(final Socket from, final Socket to) {
		start(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int n;
					while ((n = in.read(buffer)) >= 0) {
						out.write(buffer, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// a side closed
				}
				close(from);
				close(to);
				synchronized (mConnections) {
					mConnections.remove(from);
					mConnections.remove(to);
				}
			}
		});
	}

	private void start(Runnable r) {
		Thread thread = new Thread(r, "relay-call-" + mPort);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}
}
