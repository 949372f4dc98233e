/*
 * Shows two switches for one gateway, debug (ADB) access and Wi-Fi AP mode, and keeps them in step
 * with the gateway. setGateway must be called before the fragment resumes. onResume then refreshes
 * the switches from the gateway's availability and registers for status changes, which onPause
 * undoes. updateState enables or disables the switches and reads their values from the gateway
 * asynchronously. onPreferenceChange sends user changes to the gateway and reverts a switch when
 * the gateway reports failure.
 */
package com.quavofen.ecogenie.eng;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class GatewaySettingsFragment extends PreferenceFragment implements NDGateway.INDGatewayStatusChangeListener, Preference.OnPreferenceChangeListener {
    /**
     * Held as GenericNDGateway because updateState reads its service_address_v4 field; setGateway
     * casts whatever NDGateway it receives.
     */
    private GenericNDGateway gateway;
    private SwitchPreference adbPref;
    private SwitchPreference apModePref;

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {
        // do nothing
    }

    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        // Availability changes re-run the full refresh, so losing the connection greys out both
        // switches and regaining it re-reads their values.
        updateState(availability);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.eng_settings_preference);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gateway != null) {
            // Removing the listener here pairs with the add in onResume, so the gateway holds this
            // fragment as a listener only between onResume and onPause.
            gateway.removeStatusChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the switch's requested state; both handled keys are SwitchPreferences, so it
        // is a Boolean.
        final boolean enabled = (Boolean)newValue;

        switch (preference.getKey()) {
            case "pref_key_device_adb":
                if (gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
                    gateway.setDebugEnabled(enabled, new NDGateway.INDGatewayResultCallback<Void>() {
                        @Override
                        public void onSuccess(NDGateway gateway, Void result) {
                            // do nothing
                        }

                        @Override
                        public void onFailure(NDGateway gateway, Throwable tr) {
                            // The callback can arrive after the fragment is detached, so it
                            // touches the UI only while the fragment is added.
                            if (GatewaySettingsFragment.this.isAdded()) {
                                if (adbPref != null) {
                                    Toast.makeText(getActivity(), "fail to change the adb setting: " + tr.getMessage(), Toast.LENGTH_SHORT).show();
                                    // The listener is detached only around setChecked and then
                                    // restored, so later user taps still reach this method.
                                    adbPref.setOnPreferenceChangeListener(null);
                                    adbPref.setChecked(!enabled);
                                    adbPref.setOnPreferenceChangeListener(GatewaySettingsFragment.this);
                                }
                            }
                        }
                    });
                    // Returning true lets the switch show the new state at once, before the
                    // gateway answers, and a later failure flips it back. For example, turning ADB
                    // on shows the switch on, and a failure sets it off again.
                    return true;
                } else {
                    // When the gateway is not ready the request is not sent, and falling through
                    // to return false keeps the switch unchanged.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "fail to change the adb setting: lost connection", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "pref_key_device_ap_mode":
                if (gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
                    gateway.setWiFiAPMode(enabled, new NDGateway.INDGatewayResultCallback<Void>() {
                        @Override
                        public void onSuccess(NDGateway gateway, Void result) {
                            // do nothing
                        }

                        @Override
                        public void onFailure(NDGateway gateway, Throwable tr) {
                            if (GatewaySettingsFragment.this.isAdded()) {
                                if (apModePref != null) {
                                    Toast.makeText(getActivity(), "fail to change the AP Mode setting: " + tr.getMessage(), Toast.LENGTH_SHORT).show();
                                    apModePref.setOnPreferenceChangeListener(null);
                                    apModePref.setChecked(!enabled);
                                    apModePref.setOnPreferenceChangeListener(GatewaySettingsFragment.this);
                                }
                            }
                        }
                    });
                    return true;
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "fail to change the AP Mode setting: lost connection", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        switch (preference.getKey()) {
            case "pref_key_device_adb":
                break;
            case "pref_key_device_ap_mode":
                break;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gateway != null) {
            updateState(gateway.getAvailability());
            gateway.addStatusChangeListener(this);
        }
    }

    public void setGateway(NDGateway gateway) {
        this.gateway = (GenericNDGateway) gateway;
    }

    private void updateState(NDGateway.Availability availability) {
        adbPref = (SwitchPreference) findPreference("pref_key_device_adb");
        apModePref = (SwitchPreference) findPreference("pref_key_device_ap_mode");

        // The preferences are looked up first, so the fields are refreshed even when the fragment
        // is no longer added and the UI is left alone.
        if (!isAdded()) return;

        if (adbPref != null) {
            if (availability == NDGateway.Availability.READY_TO_USE) {
                adbPref.setEnabled(true);
                // A service address of "localhost" is shown as "remote"; any other address is
                // shown as it is.
                if (gateway.service_address_v4.equalsIgnoreCase("localhost")) {
                    adbPref.setSummary("remote");
                } else {
                    adbPref.setSummary(gateway.service_address_v4);
                }

                // The switch is set from the gateway's reported debug state once the answer
                // arrives; on failure it keeps its current value.
                gateway.getDebugStatus(new NDGateway.INDGatewayResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(NDGateway gateway, Boolean adbStatus) {
                        adbPref.setOnPreferenceChangeListener(null);
                        if (adbStatus) {
                            adbPref.setChecked(true);
                        } else {
                            adbPref.setChecked(false);
                        }
                        adbPref.setOnPreferenceChangeListener(GatewaySettingsFragment.this);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable tr) {

                    }
                });

            } else {
                // Without a ready gateway the switch is disabled and its summary replaced, so the
                // user cannot send a change that would fail.
                adbPref.setEnabled(false);
                adbPref.setSummary("lost connection");
            }
        }

        if (apModePref != null) {
            if (availability == NDGateway.Availability.READY_TO_USE) {
                apModePref.setEnabled(true);

                // This follows the same pattern as the debug status: the AP switch shows the
                // gateway's reported mode, and a failed query leaves it as it was.
                gateway.getWiFiAPMode(new NDGateway.INDGatewayResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(NDGateway gateway, Boolean apModeStatus) {
                        apModePref.setOnPreferenceChangeListener(null);
                        if (apModeStatus) {
                            apModePref.setChecked(true);
                        } else {
                            apModePref.setChecked(false);
                        }
                        apModePref.setOnPreferenceChangeListener(GatewaySettingsFragment.this);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable tr) {

                    }
                });

            } else {
                apModePref.setEnabled(false);
                apModePref.setSummary("lost connection");
            }
        }
    }
}
