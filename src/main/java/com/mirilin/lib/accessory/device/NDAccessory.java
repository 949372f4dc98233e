/*
 * Base class for an accessory: it holds identity fields, a ready flag and two listener maps, and
 * delivers events to listeners on per-listener Handlers, defaulting to the main looper. Payloads
 * enter through updateAccessoryWithPayload: a set-name payload marks the accessory ready, stores
 * the name and fires status updates, while any other command is recorded as having a value, handed
 * to onSensorDataReceived and dispatched to each sensor-data listener. Name changes go out to the
 * action handler H. Map access is guarded by LOCK, and each posted runnable re-checks that its
 * listener is still registered.
 */
package com.mirilin.lib.accessory.device;

import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.parser.Result;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * T is the key identifying a sensor-data listener and is passed back to dispatchSensorData; H is
 * the action handler told about listener changes and asked to apply configuration.
 */
public abstract class NDAccessory<T, H extends AccessoryActionHandler>
{
    /**
     * Command key used both for outgoing name changes in setName and to recognize name payloads in
     * updateAccessoryWithPayload.
     */
    public static final String COMMAND_SET_NAME = "command_name";

    public interface INDAccessoryResultCallback extends Result.INDResultCallback<NDAccessory, Void>
    {
    }

    public interface IStatusChangeListener
    {
        void onAccessoryInfoUpdated(NDAccessory accessory);
        void onAccessoryDestroy(NDAccessory accessory);
    }

    private enum UpdateType
    {
        UPDATE,
        DESTROY
    }

    protected final H handler;
    /**
     * Fallback delivery handler on the main looper, used whenever a listener was registered with
     * no Handler of its own.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());

    private final String uuid;
    private String hostId;
    private String serialNumber;
    private String model;
    private String manufacturer;
    private String name = null;

    private boolean isReady = false;
    protected boolean connected = false;

    private final HashMap<T, Handler> sensorDataListenerMap = new HashMap<>();
    private final HashMap<IStatusChangeListener, Handler> statusListenerMap = new HashMap<>();
    protected final Object LOCK = new Object();

    /**
     * Commands for which at least one payload has arrived; notifyDataChanged drops commands not in
     * it, and onDestroy empties it.
     */
    private Set<String> commandHasValueSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    protected NDAccessory(String uuid, String hostID, String serialNumber, String manufacturer, String model, H handler)
    {
        this.uuid = uuid;
        this.hostId = hostID;
        this.serialNumber = serialNumber;
        this.model = model;
        this.manufacturer = manufacturer;
        this.handler = handler;
    }

    private boolean canProvideValue(String command)
    {
        return commandHasValueSet.contains(command);
    }

    protected abstract void onSensorDataReceived(String command, Object data);

    protected abstract void dispatchSensorData(String command, final T id);

    protected abstract void provideRetain(boolean available);

    private void notifyStatusChanged(final IStatusChangeListener listener, final UpdateType type)
    {
        // The listener runs later on its own Handler; the membership check inside skips listeners
        // removed between post and run. DESTROY falls through to default, which only breaks.
        getStatusCallbackHandler(listener).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (LOCK)
                {
                    if (!statusListenerMap.keySet().contains(listener))
                        return;
                }
                switch (type)
                {
                    case UPDATE:
                        listener.onAccessoryInfoUpdated(NDAccessory.this);
                        break;
                    case DESTROY:
                        listener.onAccessoryDestroy(NDAccessory.this);
                    default:
                        break;
                }
            }
        });
    }

    public void addSensorDataListener(T t)
    {
        addSensorDataListener(t, null);
    }

    /**
     * The parameter handler is the delivery Handler, while this.handler is the action handler. A
     * listener already present keeps its first Handler, and the action handler hears only about
     * new listeners.
     */
    public void addSensorDataListener(final T t, Handler handler)
    {
        synchronized (LOCK)
        {
            if (!sensorDataListenerMap.keySet().contains(t))
            {
                sensorDataListenerMap.put(t, handler);
                this.handler.onSensorDataListenerAdded(this);
            }
        }

    }

    public void addStatusChangeListener(IStatusChangeListener listener)
    {
        addStatusChangeListener(listener, null);
    }

    public void addStatusChangeListener(final IStatusChangeListener listener, Handler handler)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (LOCK)
                {
                    if (!statusListenerMap.keySet().contains(listener))
                        return;
                }
                listener.onAccessoryInfoUpdated(NDAccessory.this);
            }
        };
        synchronized (LOCK)
        {
            if (!statusListenerMap.keySet().contains(listener))
            {
                statusListenerMap.put(listener, handler);
                // A listener added after the accessory is ready gets one info-updated call right
                // away, so it sees current state without waiting for the next onUpdate; a
                // duplicate add posts nothing.
                if (isReady())
                {
                    if (handler != null)
                    {
                        handler.post(runnable);
                    }
                    else
                    {
                        callbackHandler.post(runnable);
                    }
                }
            }
        }
    }

    public String getHostID()
    {
        return hostId;
    }

    public String getID()
    {
        return uuid;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getModel()
    {
        return model;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the main-looper handler when t is null, unknown, or registered with a null Handler.
     */
    protected Handler getSensorDataCallbackHandler(T t)
    {
        synchronized (LOCK)
        {
            if (t == null)
            {
                return callbackHandler;
            }
            Handler sensorDataCallbackHandler = sensorDataListenerMap.get(t);
            if (sensorDataCallbackHandler == null)
            {
                return callbackHandler;
            }
            return sensorDataCallbackHandler;
        }

    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    protected Handler getStatusCallbackHandler(IStatusChangeListener listener)
    {
        synchronized (LOCK)
        {
            if (listener == null)
            {
                return callbackHandler;
            }
            Handler changeHandler = statusListenerMap.get(listener);
            if (changeHandler == null)
            {
                return callbackHandler;
            }
            return changeHandler;
        }
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isReady()
    {
        return isReady;
    }

    protected void noteCommandHasValue(String command)
    {
        commandHasValueSet.add(command);
    }

    protected void notifyDataChanged(String command)
    {
        synchronized (LOCK)
        {
            // LOCK is held only while posting; each runnable takes LOCK again when it runs, so
            // dispatch itself happens outside this loop.
            for (Iterator it=sensorDataListenerMap.keySet().iterator(); it.hasNext();)
            {
                T t = (T)it.next();
                notifyDataChanged(command, t);
            }
        }
    }

    protected void notifyDataChanged(final String command, final T t)
    {
        // A command with no recorded payload stops here, so listeners are never asked for a value
        // that was never received.
        if (!canProvideValue(command))
            return;

        getSensorDataCallbackHandler(t).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (LOCK)
                {
                    if (!sensorDataListenerMap.keySet().contains(t))
                        return;
                }
                dispatchSensorData(command, t);
            }
        });
    }

    public void onDestroy()
    {
        synchronized (LOCK)
        {
            // Afterwards sensor notifications stop until new payloads record their commands again;
            // listeners stay registered and each gets one DESTROY callback.
            commandHasValueSet.clear();

            setReady(false);

            for (Iterator it=statusListenerMap.keySet().iterator(); it.hasNext();) {
                IStatusChangeListener listener = (IStatusChangeListener)it.next();
                notifyStatusChanged(listener, UpdateType.DESTROY);
            }
        }
    }

    public void onUpdate()
    {
        // Nothing happens while not ready; when ready, provideRetain gets the current connected
        // flag before every status listener is sent UPDATE.
        if (isReady())
        {
            provideRetain(connected);
            synchronized (LOCK)
            {
                for (Iterator it=statusListenerMap.keySet().iterator(); it.hasNext();) {
                    IStatusChangeListener listener = (IStatusChangeListener)it.next();
                    notifyStatusChanged(listener, UpdateType.UPDATE);
                }
            }
        }
    }

    public void removeSensorDataListener(T t)
    {
        synchronized (LOCK)
        {
            sensorDataListenerMap.remove(t);
            // The second argument is true once the last listener is gone; the handler is told even
            // when t was not registered.
            handler.onSensorDataListenerRemoved(this, sensorDataListenerMap.size() == 0);
        }
    }

    public void removeStatusChangeListener(IStatusChangeListener listener)
    {
        synchronized (LOCK)
        {
            statusListenerMap.remove(listener);
        }
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public void setName(String name, INDAccessoryResultCallback callback)
    {
        if (name.length() == 0)
            throw new AndroidRuntimeException("can't set empty device name");

        // Example: ready with name "Hall", setName("Hall") skips the handler, reports success at
        // once and calls onUpdate; setName("Door"), or any call before ready, goes to
        // configAccessoryWithPayload with the callback.
        if (!name.equals(this.name) || !isReady)
        {
            handler.configAccessoryWithPayload(this, COMMAND_SET_NAME, name, callback);
        }
        else
        {
            if (callback != null)
                callback.onSuccess(this, null);
            onUpdate();
        }
    }

    public void setReady(boolean ready)
    {
        this.isReady = ready;
    }

    public void updateAccessoryWithPayload(String command, Object data)
    {
        int k = -1;
        // Only a command whose hash matches this case and that equals COMMAND_SET_NAME takes the
        // name path; k is never changed from -1, so every other command reaches the sensor-data
        // branch below.
        switch(command.hashCode())
        {
            case 1956063999:
            {
                if (command.equals(COMMAND_SET_NAME))
                {
                    String name = (String)data;

                    // A repeated name on a ready accessory returns without notifying; otherwise
                    // the payload marks the accessory ready, stores the name and sends UPDATE to
                    // status listeners.
                    if (isReady())
                    {
                        if (getName().equals(name))
                            return;
                    }

                    setReady(true);
                    updateName(name);
                    onUpdate();
                    return;
                }
                break;
            }
        }

        if (k != 0)
        {
            // Recording the command first matters: notifyDataChanged would drop it otherwise.
            noteCommandHasValue(command);
            onSensorDataReceived(command, data);
            notifyDataChanged(command);
        }
    }

    public boolean update(NDAccessory newAccessory)
    {
        // Copies host ID, manufacturer, serial number, model and connected flag from an instance
        // with the same ID and returns true if any differed; name and ready are not copied, and a
        // different ID throws.
        if (uuid.equals(newAccessory.getID()))
        {
            boolean ret = false;
            if (!this.hostId.equals(newAccessory.hostId))
            {
                this.hostId = newAccessory.hostId;
                ret = true;
            }
            if (!this.manufacturer.equals(newAccessory.manufacturer))
            {
                this.manufacturer = newAccessory.manufacturer;
                ret = true;
            }
            if (!this.serialNumber.equals(newAccessory.serialNumber))
            {
                this.serialNumber = newAccessory.serialNumber;
                ret = true;
            }
            if (!this.model.equals(newAccessory.model))
            {
                this.model = newAccessory.model;
                ret = true;
            }
            if (this.connected != newAccessory.connected)
            {
                this.connected = newAccessory.connected;
                ret = true;
            }
            return ret;
        }
        else
        {
            throw new AndroidRuntimeException("Can't update accessory with different ID");
        }
    }

    /**
     * Sets the name without notifying anyone; updateAccessoryWithPayload calls onUpdate right
     * after it.
     */
    public void updateName(String name)
    {
        this.name = name;
    }
}
