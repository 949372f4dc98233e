/*
 * Lets the user pick a gateway for smart meter setup. Only READY_TO_USE gateways respond to a tap.
 * A gateway that already has an accessory of model "SmartMeter" gets a short toast and is not
 * chosen; any other is stored on SmartMeterSetupFlowActivity, and the flow opens its next step.
 */
package com.quavofen.ecogenie.ui.accessorysetup.smartmeter.associate;

import android.widget.Toast;

import com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory.ChooseCubeFragment;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.SmartMeterSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.cubechooser.CubeChooserAdapter;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

public class CubeSelectFragment extends ChooseCubeFragment {

    @Override
    public void onItemClick(CubeChooserAdapter.GatewayItem item, int sourceIndex) {
        NDGateway gatewaySelected = item.getGateway();
        if (gatewaySelected.getAvailability() == NDGateway.Availability.READY_TO_USE) {

            for (NDAccessory accessory : gatewaySelected.getAccessories()) {
                if (accessory.getModel().equals("SmartMeter")) {
                    Toast.makeText(getContext(), "Already pair smart meter", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            ((SmartMeterSetupFlowActivity) this.getActivity()).setGateway(gatewaySelected);
            ((SmartMeterSetupFlowActivity) this.getActivity()).openNext(this, null);
        }
    }
}
