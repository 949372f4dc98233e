/*
 * Callback for handing back data as a string key plus a Bundle.
 */
package app.devicesettings;

import android.os.Bundle;

public interface DeviceSettingsListener {
    void onDataReceived(String key, Bundle args);
}
