/*
 * Runs UDP discovery as a process-wide singleton. start() spawns one background thread that binds
 * the finder's port, parses each datagram with the finder, and posts every non-null device to the
 * main looper as onServiceDiscoveryUpdate. stop() undoes this: it releases the Wi-Fi multicast
 * lock, closes the thread's socket so its blocking receive returns, and interrupts the thread,
 * which posts onServiceDiscoveryStopped. The started flag and the current thread are shared by the
 * synchronized start() and stop(), so a second start() without a stop() keeps the first thread and
 * its callback.
 */
package com.mirilin.lib.internal.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Manages UDP service discovery running on a background thread.
 */
public class GenericServiceDiscoveryManager {

    private static final String TAG = "ServiceDiscoveryManager";

    /**
     * Allows the app to receive multicast packets while a discovery thread runs. It stays null
     * when no WifiManager is returned, and discovery then runs without it.
     */
    private WifiManager.MulticastLock castLock;

    private Context ctx;

    private boolean started = false;

    /**
     * Its port and packet size set up the socket and buffer. Its createDevice builds a fresh
     * parser for each datagram, so no parsing state carries over between packets.
     */
    private IServiceDiscoveryPacketFinder finder = new ServiceDiscoveryPacketV3();
    private ServiceDiscoveryThread mServiceDiscoveryThread = null;

    /**
     * Created on the first getInstance call. The Context passed on that call is the one used for
     * the lock.
     */
    private static GenericServiceDiscoveryManager mInstance;

    /**
     * These are static, so a value set through setDiscoveryTimeout applies process-wide. The
     * defaults come from NDConfig.
     */
    private static long lanDiscoveryTimeout = NDConfig.DISCOVERY_TIMEOUT;
    private static long remoteDiscoveryTimeout = NDConfig.DISCOVERY_REMOTE_TIMEOUT;

    public enum TimeoutType {LAN, REMOTE}

    private GenericServiceDiscoveryManager(Context ctx) {
        this.ctx = ctx;
        WifiManager wm = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            castLock = wm.createMulticastLock("gateway_lib_lock");
        }
    }

    /**
     * Only the first call constructs the instance. Later calls return it and ignore their ctx.
     */
    public static GenericServiceDiscoveryManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new GenericServiceDiscoveryManager(ctx);
        }

        return mInstance;
    }

    /**
     * Any type other than REMOTE falls to the default branch and sets the LAN timeout. For
     * example, set(REMOTE, 5000) followed by get(REMOTE) returns 5000, while the LAN value is
     * unchanged.
     */
    public static void setDiscoveryTimeout(TimeoutType type, long timeout) {
        switch (type) {
            case REMOTE:
                remoteDiscoveryTimeout = timeout;
                break;
            case LAN:
            default:
                lanDiscoveryTimeout = timeout;
                break;
        }
    }

    public static long getDiscoveryTimeout(TimeoutType type) {
        long ret = lanDiscoveryTimeout;

        switch (type) {
            case REMOTE:
                ret = remoteDiscoveryTimeout;
                break;

            case LAN:
            default:
                break;
        }

        return ret;
    }

    /**
     * The isHeld check keeps at most one acquire outstanding, which matches the single release in
     * stopTask.
     */
    private void startTask(ServiceDiscoveryThread thread) {
        if (castLock != null && ! castLock.isHeld()) {
            castLock.acquire();
        }
        thread.start();
    }

    /**
     * A blocked DatagramSocket.receive is not woken by an interrupt, so closing the socket is what
     * unblocks it. The interrupt then ends the loop and posts the stopped callback.
     */
    private void stopTask(ServiceDiscoveryThread thread) {
        if (castLock != null && castLock.isHeld()) {
            castLock.release();
        }

        if (thread != null) {
            if (thread.socket != null) {
                LogUtil.LOGI(TAG, "invoke stop service discovery");
                thread.socket.close();
            }
            thread.interrupt();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * While started, repeated calls neither create a thread nor replace the callback. started is
     * set to true even if the thread later fails to bind.
     */
    public synchronized void start(ServiceDiscoveryTask.IServiceDiscoveryCallback callback) {
        if (!started) {
            mServiceDiscoveryThread = new ServiceDiscoveryThread(callback);
            startTask(mServiceDiscoveryThread);
        }

        started = true;
    }

    /**
     * Nulling the thread field makes a second stop() do nothing further.
     */
    public synchronized void stop() {
        started = false;
        if (mServiceDiscoveryThread != null) {
            stopTask(mServiceDiscoveryThread);
            mServiceDiscoveryThread = null;
        }
    }

    /**
     * Currently has no effect; the default finder is always used.
     *
     * @param finder ignored
     */
    public void setServiceFinder(IServiceDiscoveryPacketFinder finder) {
    }

    private class ServiceDiscoveryThread extends Thread {

        private ServiceDiscoveryTask.IServiceDiscoveryCallback callback;
        /**
         * This is volatile because stopTask reads and closes it from the caller's thread while
         * run() assigns it.
         */
        private volatile DatagramSocket socket;

        /**
         * Created lazily on the main looper by whichever of interrupt() or the receive loop needs
         * it first, so all callbacks reach the caller on the main thread.
         */
        private Handler callbackHandler;

        ServiceDiscoveryThread(ServiceDiscoveryTask.IServiceDiscoveryCallback callback) {
            this.callback = callback;
        }

        /**
         * The stopped notification is queued before the interrupt flag is set, so it is delivered
         * even if run() has already ended.
         */
        @Override
        public void interrupt() {
            if (callbackHandler == null) {
                callbackHandler = new Handler(Looper.getMainLooper());
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onServiceDiscoveryStopped();
                    }
                }
            });

            super.interrupt();
        }

        @Override
        public void run() {
            serviceDiscoveryRunnable.run();
        }
        private final Runnable serviceDiscoveryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final int port = finder.getPort();
                    // Address reuse lets a restarted discovery bind while the socket of the one
                    // just stopped is still being released. If the port is otherwise bound this
                    // throws, and the outer catch ends run() without any update callback.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(port));

                    byte[] buf = new byte[finder.getPacketSize()];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);

                    while (! Thread.currentThread().isInterrupted()) {
                        try {
                            // receive() shrinks the packet length to each datagram's size.
                            // Resetting it before every call stops a short datagram from capping
                            // all later ones.
                            packet.setLength(buf.length);
                            socket.receive(packet);

                            // The finder returns null for packets it rejects, and those are
                            // dropped without a callback.
                            Object device = finder.createDevice(packet.getData());
                            if (device != null && callback != null) {

                                // A separate runnable per device means a new packet cannot
                                // overwrite one that is still waiting to be delivered.
                                CallbackRunnable deviceRunnable = new CallbackRunnable();
                                deviceRunnable.setDevice(device);
                                if (callbackHandler == null) {
                                    callbackHandler = new Handler(Looper.getMainLooper());
                                }
                                callbackHandler.post(deviceRunnable);
                            }
                        } catch (SocketException ex) {
                            // expected when the socket is closed to stop discovery
                        } catch (Exception ex) {
                            // Any other exception, including one thrown by the finder, is logged
                            // and the loop keeps listening.
                            LogUtil.LOGE(TAG, "Err: " + ex);
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs on every exit, including a failed bind. Closing a socket that
                    // stopTask already closed has no effect.
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        };

        /**
         * A new instance is posted for every packet. The device is cleared after delivery, so a run
         * without a fresh device delivers nothing.
         */
        private class CallbackRunnable implements Runnable {
            private Object device;

            @Override
            public void run() {
                if (device != null && callback != null) {
                    callback.onServiceDiscoveryUpdate(device);
                    device = null;
                }
            }

            public void setDevice(Object device) {
                this.device = device;
            }
        }
    }
}
