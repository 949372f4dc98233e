/*
 * Listens for discovery datagrams as an AsyncTask. doInBackground binds the port of the first
 * finder passed to execute, parses each datagram with it, and publishes every non-null device.
 * onProgressUpdate then hands that device to the callback on the UI thread. The loop runs until
 * the task is cancelled, and onCancelled reports onServiceDiscoveryStopped.
 */
package com.mirilin.lib.internal.discovery;

import android.os.AsyncTask;

import com.mirilin.lib.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * AsyncTask listening for UDP discovery packets to discover devices
 */
public class ServiceDiscoveryTask extends AsyncTask<IServiceDiscoveryPacketFinder, Object, Void> {

    private static final String TAG = "ServiceDiscoveryTask";

    /**
     * GenericServiceDiscoveryManager also uses this interface and calls both methods on the main
     * thread.
     */
    public interface IServiceDiscoveryCallback<T> {
        void onServiceDiscoveryUpdate(T device);

        void onServiceDiscoveryStopped();
    }

    private IServiceDiscoveryCallback callBack;

    DatagramSocket socket;      // package-private so it can be closed to abort

    ServiceDiscoveryTask(IServiceDiscoveryCallback callback) {
        callBack = callback;
    }

    @Override
    protected void onCancelled() {
        callBack.onServiceDiscoveryStopped();
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (values[0] != null) {
            callBack.onServiceDiscoveryUpdate(values[0]);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected Void doInBackground(IServiceDiscoveryPacketFinder... finders) {
        try {

            IServiceDiscoveryPacketFinder finder = finders[0];
            final int port = finder.getPort();
            // This binds without address reuse, so it throws if the port is still held, and the
            // outer catch then ends the task.
            socket = new DatagramSocket(port);

            byte[] buf = new byte[finder.getPacketSize()];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            // After a cancel plus a socket close, receive throws a SocketException, which is
            // printed. The loop then sees isCancelled and exits.
            while (! isCancelled()) {
                try {
                    // Reset because receive() shrinks the length to the size of the last datagram.
                    packet.setLength(buf.length);
                    socket.receive(packet);

                    Object device = finder.createDevice(packet.getData());
                    if (device != null) {
                        publishProgress(device);
                    }
                } catch (SocketException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    LogUtil.LOGE(TAG, "Err: " + ex);
                    ex.printStackTrace();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return null;
    }
}
