/*
 * Binds a storage-battery card's data into its dashboard card views. The constructor looks up the
 * views once. refreshFull runs the base refresh and then redraws the operation mode, stored energy
 * and charge percentage. refreshWithPayload redraws just the one field that a payload code
 * selects. refreshGatewayText fills the title and linked-gateway lines on their own. Each show
 * method reads getData() at call time, so a card must be bound before any refresh runs.
 */
package com.quavofen.ecogenie.ui.dashboard.card.battery;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.data.card.home.storagebattery.StorageBatteryCard;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.ecogenie.ui.dashboard.widget.BatteryRemainedView;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;

public class BatteryCardHolder extends CardHolder<StorageBatteryCard> {

    private BatteryRemainedView batteryIcon;
    private TextView remainingPercentTv;
    private TextView remainingStoredTv;
    private TextView optionModeTv;
    private TextView titleTv;
    private TextView connectedToTv;

    public BatteryCardHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);

        remainingStoredTv = itemView.findViewById(R.id.dashboard_card_remaining_stored_tv);
        remainingPercentTv = itemView.findViewById(R.id.dashboard_card_remaining_percent_tv);
        optionModeTv = itemView.findViewById(R.id.dashboard_card_option_mode_tv);
        batteryIcon = itemView.findViewById(R.id.battery_iv);
        titleTv = itemView.findViewById(R.id.dashboard_card_accessory_title);
        connectedToTv = itemView.findViewById(R.id.dashboard_water_heater_connected_to_tv);
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        // String resource this card type returns as its offline-error text.
        return R.string.str_homepage_battery_offline_error;
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    @Override
    public void onBindCard() {

    }

    /**
     * Maps the battery's operation mode to a label. A null mode returns early and leaves the
     * view's current text in place. Only an enum value not listed in the switch falls through to
     * "--".
     */
    private void showOperationMode() {
        NDStorageBattery.OperationMode operationMode = getData().getOperationMode();
        if (operationMode == null) {
            return;
        }
        switch (operationMode) {
            case RAPID_CHARGING:
                optionModeTv.setText(R.string.str_battery_operation_mode_rapid_charge);
                break;
            case CHARGING:
                optionModeTv.setText(R.string.str_battery_operation_mode_charge);
                break;
            case DISCHARGING:
                optionModeTv.setText(R.string.str_battery_operation_mode_discharge);
                break;
            case STANDBY:
                optionModeTv.setText(R.string.str_battery_operation_mode_standby);
                break;
            case TEST:
                optionModeTv.setText(R.string.str_battery_operation_mode_test);
                break;
            case AUTO:
                optionModeTv.setText(R.string.str_battery_operation_mode_auto);
                break;
            case RESTART:
                optionModeTv.setText(R.string.str_battery_operation_mode_restart);
                break;
            case ECRP:
                optionModeTv.setText(R.string.str_battery_operation_mode_efcapacity);
                break;
            case OTHERS:
                optionModeTv.setText(R.string.str_battery_operation_mode_other);
                break;
            default:
                optionModeTv.setText("--");
                break;
        }
    }

    /**
     * Only 0 to 100 inclusive counts as a valid percentage. For example, 57 fills the icon to 57
     * and shows "57%", because the doubled percent sign prints one literal %. A reading of -1 or
     * 120 empties the icon to 0 and shows "--".
     */
    private void showRemainedPercent() {
        int percent = getData().getRemainingStoredElectricity3();
        if (percent >= 0 && percent <= 100) {
            batteryIcon.setRemainedValue(percent);
            remainingPercentTv.setText(String.format("%d%%", percent));
        } else {
            batteryIcon.setRemainedValue(0);
            remainingPercentTv.setText("--");
        }
    }

    /**
     * Any non-negative reading is shown in watt-hours, so 0 gives "0 Wh" and 1500 gives "1500 Wh".
     * Only a negative value keeps the "--" placeholder.
     */
    private void showStoredWh() {
        int stored = getData().getRemainingStoredElectricity1();
        String text = "--";
        if (stored >= 0) {
            text = String.format("%d Wh", stored);
        }

        remainingStoredTv.setText(text);
    }

    @Override
    public void refreshFull() {
        // The base refresh runs first, then all three fields are redrawn from the current data.
        super.refreshFull();
        showOperationMode();
        showStoredWh();
        showRemainedPercent();
    }

    @Override
    public void refreshGatewayText() {
        String name = getData().getCardTitle();
        titleTv.setText(name);

        // The linked-gateway resource is a format string, and its placeholder receives the gateway
        // display name.
        String formatString = getContext().getResources().getString(R.string.str_dashboard_card_linked_gateway);
        String gateway = String.format(formatString, getData().getGatewayDisplayName());
        connectedToTv.setText(gateway);
    }

    @Override
    public void refreshWithPayload(int payload) {
        // The base handling runs for every code. After it, 1101, 1102 and 1103 each redraw a
        // single field, and any other code changes nothing here.
        super.refreshWithPayload(payload);

        switch (payload) {
            case 1101:
                showOperationMode();
                break;
            case 1102:
                showStoredWh();
                break;
            case 1103:
                showRemainedPercent();
                break;
            default:
                break;
        }
    }
}
