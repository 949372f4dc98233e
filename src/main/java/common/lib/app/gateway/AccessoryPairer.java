/*
 * The constructor registers this object with the gateway and passes a main-looper Handler for
 * delivery. A uuid match in the initial accessory list or in a later pairing event goes through
 * paired. paired reads the listener, then unregisters and clears it before calling it, so a later
 * match or a cancel produces no further call.
 */
package common.lib.app.gateway;

import android.os.Handler;
import android.os.Looper;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

import java.util.List;

/**
 * Waits on a gateway's accessory list until the accessory with the given uuid shows up as paired,
 * then tells the listener once (on the main thread) and stops listening. cancel() stops waiting.
 */
public class AccessoryPairer implements NDGateway.IAccessoriesChangeListener {

    public interface PairingListener {
        void onPaired(NDAccessory accessory);
    }

    private final NDGateway gateway;
    private final String uuid;
    private PairingListener listener;

    public AccessoryPairer(NDGateway gateway, String uuid, PairingListener listener) {
        this.gateway = gateway;
        this.uuid = uuid;
        this.listener = listener;
        // uuid must not be null, since both callbacks call uuid.equals on it.
        gateway.addAccessoriesChangeListener(this, new Handler(Looper.getMainLooper()));
    }

    public void cancel() {
        listener = null;
        gateway.removeAccessoriesChangeListener(this);
    }

    @Override
    public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> list) {
        // A null list has nothing to match; a later pairing event can still complete the wait.
        if (list == null) {
            return;
        }
        for (NDAccessory accessory : list) {
            if (uuid.equals(accessory.getID())) {
                paired(accessory);
                return;
            }
        }
    }

    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) {
        if (accessory != null && uuid.equals(accessory.getID())) {
            paired(accessory);
        }
    }

    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory) {
    }

    private void paired(NDAccessory accessory) {
        // The listener is copied before cancel clears the field, so this call still reaches it
        // while any second match finds null.
        PairingListener current = listener;
        cancel();
        if (current != null) {
            current.onPaired(accessory);
        }
    }
}
