/*
 * Binds an electric water-heater card with three status lines: automatic heating, heating and
 * hot-water supply. Automatic heating and supply also switch between a plain and a green text
 * style. refreshFull redraws all three lines after the base refresh. refreshWithPayload redraws
 * the single line that a payload code picks and logs every code it receives. The title comes from
 * the device name, and the gateway line comes from a format resource.
 */
package com.quavofen.ecogenie.ui.dashboard.card.waterheater;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.AppLog;
import app.log.DeviceInfo;

import com.quavofen.ecogenie.ui.dashboard.data.card.waterheater.WaterHeaterCardData;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;

public class WaterHeaterCardHolder extends CardHolder<WaterHeaterCardData> {

    private TextView autoHeatingStatusTv;
    private TextView heatingStatusTv;
    private TextView supplyStatusTv;
    private TextView titleTv;
    private TextView connectedToTv;

    public WaterHeaterCardHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);

        autoHeatingStatusTv = itemView.findViewById(R.id.dashboard_wheater_auto_heating_status_tv);
        heatingStatusTv = itemView.findViewById(R.id.dashboard_wheater_heating_status_tv);
        supplyStatusTv = itemView.findViewById(R.id.dashboard_wheater_supply_status_tv);
        titleTv = itemView.findViewById(R.id.dashboard_card_accessory_title);
        connectedToTv = itemView.findViewById(R.id.dashboard_water_heater_connected_to_tv);
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_ecocute_offline_error;
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    @Override
    public void onBindCard() {

    }

    /**
     * TargetApi silences the lint API-level warning for the one-argument setTextAppearance call,
     * which is guarded by the version check below.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void showAutoHeatingStatus() {
        // A null status returns before any text or style is touched, so the line keeps its
        // previous look.
        NDElecWaterHeater.AutoWaterHeatingStatus autoHeatingStatus = getData().getAutoWaterHeatingStatus();
        if (autoHeatingStatus == null) {
            return;
        }
        // The plain Title3 style is the default. Only AUTO_HEATING_USED switches it to green;
        // every other branch, including the "--" fallback, keeps it plain.
        int styleId = R.style.Title3;
        switch (autoHeatingStatus) {
            case AUTO_HEATING_USED:
                styleId = R.style.Title3_Green;
                autoHeatingStatusTv.setText(R.string.str_ecocute_auto_water_heating_on);
                break;
            case NON_AUTO_HEATING_USED:
                autoHeatingStatusTv.setText(R.string.str_ecocute_auto_water_heating_manually);
                break;
            case NON_AUTO_HEATING_STOPPED:
                autoHeatingStatusTv.setText(R.string.str_ecocute_auto_water_heating_off);
                break;
            default:
                autoHeatingStatusTv.setText("--");
                break;
        }
        // setTextAppearance(int) exists only from API 23, so older devices use the overload that
        // takes a Context.
        if (DeviceInfo.isMarshmallowOrLater()) {
            autoHeatingStatusTv.setTextAppearance(styleId);
        } else {
            autoHeatingStatusTv.setTextAppearance(getContext(), styleId);
        }
    }

    /**
     * Chooses the heating or not-heating label from getWaterHeatingStatus. The text style is never
     * changed here.
     */
    private void showHeatingStatus() {
        boolean isHeating = getData().getWaterHeatingStatus();
        if (isHeating) {
            heatingStatusTv.setText(R.string.str_ecocute_water_heater_status_heating);
        } else {
            heatingStatusTv.setText(R.string.str_ecocute_water_heater_status_not_heating);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showSupplyStatus() {
        // True selects the green style and the "supplying" label; false selects plain Title3 and
        // the "not supplying" label.
        boolean status = getData().getHotWaterSupplyStatus();
        int styleId;
        if (status) {
            styleId = R.style.Title3_Green;
            supplyStatusTv.setText(R.string.str_ecocute_hot_water_supply_status_supplying);
        } else {
            styleId = R.style.Title3;
            supplyStatusTv.setText(R.string.str_ecocute_hot_water_supply_status_not_supplying);
        }
        // The style is applied with the same version split used for automatic heating.
        if (DeviceInfo.isMarshmallowOrLater()) {
            supplyStatusTv.setTextAppearance(styleId);
        } else {
            supplyStatusTv.setTextAppearance(getContext(), styleId);
        }
    }

    @Override
    public void refreshFull() {
        super.refreshFull();
        showAutoHeatingStatus();
        showHeatingStatus();
        showSupplyStatus();
    }

    @Override
    public void refreshGatewayText() {
        // The device name is used as the title as it stands, with no escaping or null handling.
        String name = getData().getDeviceName();
        titleTv.setText(name);

        String formatString = getContext().getResources().getString(R.string.str_dashboard_card_linked_gateway);
        String gateway = String.format(formatString, getData().getGatewayDisplayName());
        connectedToTv.setText(gateway);
    }

    @Override
    public void refreshWithPayload(int payload) {
        // Every incoming code is logged before dispatch, including codes that fall to the default
        // branch.
        AppLog.debugTagged("WaterHeaterItemHolder", "refreshWithPayload(): " + payload);
        super.refreshWithPayload(payload);

        switch (payload) {
            // Codes 901, 902 and 903 each redraw one line; any other code does nothing here.
            case 901:
                showAutoHeatingStatus();
                break;
            case 902:
                showHeatingStatus();
                break;
            case 903:
                showSupplyStatus();
                break;
            default:
                break;
        }
    }
}
