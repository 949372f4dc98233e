/*
 * Stand-in for the cloud relay server that LinkNextCloudClient signs in to (a server that connects
 * phones to gateways; it can't be had here). It runs in this process, so the app's client stand-in
 * and the gateway stand-in share it: a gateway registers its id, its status (the discovery packet
 * it announces) and the address of each service by the port a call names, and leaves when it
 * stops; the client reads a gateway's status here, and a relay call (TcpProxyOverTcpRelayCall)
 * carries its connections to the address of the service it names.
 */
package io.mirilin.ndcloudclient;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class Relay {
	private static final Map<String, Supplier<byte[]>> statuses = new ConcurrentHashMap<>();
	private static final Map<String, Map<Integer, InetSocketAddress>> services = new ConcurrentHashMap<>();

	private Relay() {
	}

	/** A gateway registers: its id, its status as it is when asked, its service addresses by port. */
	public static void register(String id, Supplier<byte[]> status, Map<Integer, InetSocketAddress> serviceAddresses) {
		services.put(id, serviceAddresses);
		statuses.put(id, status);
	}

	public static void leave(String id) {
		statuses.remove(id);
		services.remove(id);
	}

	/** The registered gateway's status, or null for an id the relay does not know. */
	static byte[] status(String id) {
		Supplier<byte[]> status = statuses.get(id);
		return status == null ? null : status.get();
	}

	/** Where the registered gateway serves the port a call names, or null. */
	static InetSocketAddress service(String id, int port) {
		Map<Integer, InetSocketAddress> addresses = services.get(id);
		return addresses == null ? null : addresses.get(port);
	}
}
