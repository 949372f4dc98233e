/*
 * Runs gateway discovery as a started Android service and passes each discovered gateway on to
 * registered listeners. Each start command fetches the discovery manager singleton if none is held
 * yet, then starts it with this service as the callback. Every update is stamped with the current
 * time, then handed to each non-null listener while the listener list's lock is held. Destroying
 * the service stops the manager if it reports itself started. The binder exposes no methods of its
 * own.
 */
package com.quavofen.ecogenie.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.log.AppLog;
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryTask;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.List;

public class NDGatewayDiscoveryService extends Service implements ServiceDiscoveryTask.IServiceDiscoveryCallback<GenericNDGateway> {
	/**
	 * call back for gateway discovered
	 */
	public interface GatewayListener {
		public void onGatewayDiscovered(GenericNDGateway gw);
	}
	
	public class LocalBinder extends Binder {
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * Locked on itself during dispatch, and null entries are skipped rather than called.
	 */
	private final List<GatewayListener> listeners = new ArrayList<GatewayListener>();
	private GenericServiceDiscoveryManager discoveryManager;

	@Override
	public void onServiceDiscoveryUpdate(GenericNDGateway gw) {
		// The wall-clock time in milliseconds is set before any listener sees the gateway, so
		// every listener receives the same discovery time.
		gw.timestamp = System.currentTimeMillis();
		synchronized (this.listeners) {
			for (GatewayListener listener : this.listeners) {
				if (listener != null) {
					listener.onGatewayDiscovered(gw);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onDestroy() {
		if (this.discoveryManager != null && this.discoveryManager.isStarted()) {
			this.discoveryManager.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onServiceDiscoveryStopped() {
        AppLog.info("NDGatewayDiscoveryService", "discovery stopped");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (this.discoveryManager == null) {
			this.discoveryManager = GenericServiceDiscoveryManager.getInstance(this);
		}
        // Runs on every start command, not only the first, so repeated startService calls call
        // start again on the same manager.
        this.discoveryManager.start(this);
        // Asks the system to recreate the service after it is killed, which runs this method again
        // with a null intent and restarts discovery.
        return START_STICKY;
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}
	
}
