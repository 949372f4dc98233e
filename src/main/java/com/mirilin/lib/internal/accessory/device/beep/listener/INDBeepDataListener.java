package com.mirilin.lib.internal.accessory.device.beep.listener;

import com.mirilin.lib.internal.accessory.device.beep.NDBeep;

/**
 * Values are the ones last stored on NDBeep. If sent before any update they are the initial ones:
 * battery -1, temperature -100.0, humidity -1.0.
 */
public interface INDBeepDataListener {
	/**
	 * バッテリー残量を通知します。, {@hide j18n page_guide strings }
	 * Gateway will post the battery level with this method.
	 *
	 * @param accessory バッテリーのターゲットデバイス, {@hide j18n page_guide strings }
	 * the target accessory
	 * @param batteryLevel バッテリー残量, {@hide j18n page_guide strings }
	 * the battery level.
	 */
	void onBatteryLevelChanged(NDBeep accessory, int batteryLevel);

	/**
	 * 温度の変更を報告します。, {@hide j18n page_guide strings }
	 * Gateway will post the temperature with this method.
	 *
	 * @param accessory 温度のターゲットデバイス, {@hide j18n page_guide strings }
	 * the temperature sensor accessory
	 * @param temperature 現在の温度, {@hide j18n page_guide strings }
	 * the temperature number.
	 */
	void onTemperatureUpdated(NDBeep accessory, double temperature);

	/**
	 * 湿度の変更を報告します。, {@hide j18n page_guide strings }
	 * Gateway will post the humidity value with this method.
	 *
	 * @param accessory 湿度のターゲットデバイス, {@hide j18n page_guide strings }
	 * the humidity sensor accessory
	 * @param humidity 現在の湿度, {@hide j18n page_guide strings }
	 * the humidity number.
	 */
	void onHumidityUpdated(NDBeep accessory, double humidity);

}
