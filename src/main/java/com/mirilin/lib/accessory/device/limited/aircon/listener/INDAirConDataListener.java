/*
 * Declares the callbacks through which an air conditioner accessory reports each of its settings
 * and states to a listener, one method per property. Every method takes the NDAirCon that sent the
 * update first. The new value follows as an enum nested in NDAirCon, a primitive, or a flag paired
 * with a value.
 */
package com.mirilin.lib.accessory.device.limited.aircon.listener;

import com.mirilin.lib.accessory.device.limited.aircon.NDAirCon;

public interface INDAirConDataListener
{
    /**
     * As with any Java interface, an implementation must define every one of these methods,
     * including callbacks it has no use for.
     */
    void onAirconOperationModeSettingUpdated(NDAirCon acc, NDAirCon.OperationMode mode);
    void onSpecialFunctionModeUpdated(NDAirCon acc, NDAirCon.SpecialFunction func);
    void onSpecialStateUpdated(NDAirCon acc, NDAirCon.SpecialState state);
    void onOperationStatusUpdated(NDAirCon acc, boolean status);
    void onTemperatureUpdated(NDAirCon acc, NDAirCon.AirConFuncType type, int temperature);
    void onReservationONTimerModeUpdated(NDAirCon acc, NDAirCon.ReservationTimeMode mode);
    /**
     * ON and OFF timers follow the same layout: a reservation mode callback, then hour-and-minute
     * callbacks for a clock time and for a relative time.
     */
    void onTimeTimerONSettingUpdated(NDAirCon acc, int hour, int minute);
    void onRelativeTimeONTimerSettingUpdated(NDAirCon acc, int hour, int minute);
    void onWorkingOperationModeSettingUpdated(NDAirCon acc, NDAirCon.WorkingOperationMode mode);
    void onReservationOFFTimerModeUpdated(NDAirCon acc, NDAirCon.ReservationTimeMode mode);
    void onTimeTimerOFFSettingUpdated(NDAirCon acc, int hour, int minute);
    void onRelativeTimeOFFTimerSettingUpdated(NDAirCon acc, int hour, int minute);
    /**
     * Flow rates come as an isAuto flag paired with an int rate, with separate calls for normal
     * and ventilation air flow.
     */
    void onAirFlowRateUpdated(NDAirCon acc, boolean isAuto, int rate);
    void onVentilationAirFlowRateUpdated(NDAirCon acc, boolean isAuto, int rate);
    void onPowerSavingOperationSettingUpdated(NDAirCon acc, NDAirCon.PowerSavingMode mode);
    void onAirFlowDirectionModeUpdated(NDAirCon acc, NDAirCon.AirFlowDirectionMode mode);
    void onAirFlowDirectionVerticalModeUpdated(NDAirCon acc, NDAirCon.AirFlowDirectionVerticalMode mode);
    void onAirFlowAutoSwingModeUpdated(NDAirCon acc, NDAirCon.AirFlowSwingMode mode);
    void onAirFlowDirectionHorizontalModeUpdated(NDAirCon acc, NDAirCon.AirFlowDirectionHorizontalMode mode);
    void onAutoTemperatureControlSettingUpdated(NDAirCon acc, NDAirCon.AutomaticTemperatureCtrlMode mode);
    void onUserRemoteControlTemperatureUpdated(NDAirCon acc, int temperature);
    void onCurrentTemperatureUpdated(NDAirCon acc, int temperature);
    void onCurrentRelativeHumidityUpdated(NDAirCon acc, int humidity);
    void onOutdoorAirTemperatureUpdated(NDAirCon acc, int temperature);
    void onHumidifierModeUpdated(NDAirCon acc, boolean isActive);
    void onVentilationModeUpdated(NDAirCon acc, NDAirCon.VentilationFunctionMode mode);
    /**
     * This setting callback, the purifier one and the self-cleaning and components ones below all
     * pass two flags with a boolean array whose length and meaning this interface does not define.
     */
    void onAirRefresherSettingUpdated(NDAirCon acc, boolean isActive, boolean setSupported, boolean[] vals);
    void onAirPurificationModeUpdated(NDAirCon acc, boolean isActive);
    /**
     * Unlike the int temperatures above, the relative temperature setting and the current
     * consumption arrive as float.
     */
    void onRelativeTemperatureSettingUpdated(NDAirCon acc, float offset);
    void onAirPurifierSettingUpdated(NDAirCon acc, boolean isActive, boolean settingSupport, boolean[] vals);
    void onCurrentConsumptionUpdated(NDAirCon acc, float value);
    void onHumidificationDegreeUpdated(NDAirCon acc, boolean isAuto, int level);
    void onNonPriorityStateUpdated(NDAirCon acc, NDAirCon.NonPriorityState state);
    void onRelativeHumidityInDehumidifyingUpdated(NDAirCon acc, int humidity);
    void onThermostatSettingOverrideModeUpdated(NDAirCon acc, NDAirCon.ThermostatOverrideMode mode);
    void onCoolingThresholdUpdated(NDAirCon acc, int value);
    void onCooledAirTemperatureUpdated(NDAirCon acc, int value);
    void onMountedAirCleaningStateUpdated(NDAirCon acc, NDAirCon.MountedAirCleaningState state);
    void onMountedAirRefreshStateUpdated(NDAirCon acc, NDAirCon.MountedAirRefreshState state);
    void onMountedSelfCleaningStateUpdated(NDAirCon acc, NDAirCon.MountedSelfCleaningState state);
    void onSelfCleaningSettingUpdated(NDAirCon acc, boolean isActive, boolean autoClean, boolean[] vals);
    void onComponentsOperationStatusUpdated(NDAirCon acc, boolean isActive, boolean fuelCellsAutoClean, boolean[] vals);
    /**
     * The four values are the rated consumption in cooling, heating, dehumidifying and blast mode.
     */
    void onRatedPowerConsumptionUpdated(NDAirCon airCon, int cooling, int heating, int dehumidifying, int blast);
}
