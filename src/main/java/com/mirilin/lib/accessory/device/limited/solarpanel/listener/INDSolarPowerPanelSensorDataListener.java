package com.mirilin.lib.accessory.device.limited.solarpanel.listener;

import com.mirilin.lib.accessory.device.limited.solarpanel.NDSolarPowerPanel;

/**
 * Each callback receives the panel that reported the value, so one listener can serve several
 * panels.
 */
public interface INDSolarPowerPanelSensorDataListener {
    //操作状態
    void onOperationStatusUpdated(NDSolarPowerPanel solarPanel, boolean operationStatus);
    //連系タイプ
    void onSystemInterconnectedTypeUpdated(NDSolarPowerPanel solarPanel, NDSolarPowerPanel.SystemInterconnectedType systemInterconnectedType);
    //瞬時発電電力値
    void onInstantElectricEnergyUpdated(NDSolarPowerPanel solarPanel, int instantElectricEnergy);
    //積算発電値
    void onCumulativeElectricEnergyUpdated(NDSolarPowerPanel solarPanel, float cumulativeElectricEnergy, boolean isSold);

    /**
     * Sold electricity limit has no flag; only the cumulative value (isSold) and the rated output
     * setting (isSystemInterconnected) pass one.
     */
    void onSoldElectricityLimitUpdated(NDSolarPowerPanel solarPanel, int soldElectricityLimit);
    //定格発電出力設定値
    void onRatedPowerOutputSettingUpdated(NDSolarPowerPanel solarPanel, int ratedPowerOutputSetting, boolean isSystemInterconnected);
    //発電出力制限値1
    void onPowerGenerationOutputLimit1Updated(NDSolarPowerPanel solarPanel, int powerGenerationOutputLimit1);
    //発電出力制限値2
    void onPowerGenerationOutputLimit2Updated(NDSolarPowerPanel solarPanel, int powerGenerationOutputLimit2);
}
