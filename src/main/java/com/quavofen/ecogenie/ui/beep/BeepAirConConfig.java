package com.quavofen.ecogenie.ui.beep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** BeepAirConConfig contains air-conditioner device capabilities and default air-conditioner settings. */
public class BeepAirConConfig {

	/* Capabilities */
	private int capabilities;
	private List<Integer> supportedModes;

	/* Default Setting */
	private int mode;
	private boolean powerOn;
	private int fanLevel;
	private int temperature;

	public BeepAirConConfig(Map<String, Object> map) {
		// Unboxing throws if "index" is missing or is not an Integer.
		capabilities = (Integer) map.get("index");

		// Must run after capabilities is set, since every supports check reads its capability mask
		// from capabilities.
		buildSupportedModes();

		String description = (String) map.get("description");
		// Without an ac_config list, all settings stay at 0 and false.
		List acConfigs = (List) map.get("ac_config");
		if (acConfigs != null) {
			for (int i = 0; i < acConfigs.size(); i++) {
				Map<String, Object> item = (Map<String, Object>) acConfigs.get(i);
				// Each entry needs Integer "id" and "value" fields, or unboxing throws.
				int id = (Integer) item.get("id");
				int value = (Integer) item.get("value");
				// Unrecognized ids are ignored. If an id repeats, the last entry wins.
				if (id == 0x1300025) {
					powerOn = value > 0;
				} else if (id == 0x130000D) {
					temperature = value;
				} else if (id == 0x13000B0) {
					mode = value;
				} else if (id == 0x13000A0) {
					fanLevel = value;
				}
			}
		}
	}

	/** Test the device capabilities for the supported modes (e.g. Cooling, Heating, ...)
     *  */
	private void buildSupportedModes() {
		// The insertion order is the cycling order used by getNextMode: 1, 2, 3, 4, then 0.
		supportedModes = new ArrayList<Integer>();
		if (supportsCoolingMode()) {
			supportedModes.add(1);
		}
		if (supportsHeatingMode()) {
			supportedModes.add(2);
		}
		if (supportsDryMode()) {
			supportedModes.add(3);
		}
		if (supportsWindMode()) {
			supportedModes.add(4);
		}
		if (supportsAutoMode()) {
			supportedModes.add(0);
		}
	}

	/** Returns 26 when the mode is 4, otherwise the configured temperature. */
	public int getTemperature() {
		if (4 == mode) {
			return 26;
		}
		return temperature;
	}

	/** BeepDevice Capabilities */
	public int getCapabilities() {
		return capabilities;
	}

	/** Returns the supported mode that follows the current mode, wrapping around at the end, or
     *  the current mode if it is not a supported mode. */
	public int getNextMode() {
		// Example: with supported modes [1, 3, 0], current mode 0 gives 1 after wrapping. Current
		// mode 2 is not in the list and is returned unchanged. An empty list always returns the
		// current mode.
		for (int i = 0; i < supportedModes.size(); i++) {
			int key = supportedModes.get(i);
			if (mode == key) {
				i++;
				i %= supportedModes.size();
				key = supportedModes.get(i);
				return key;
			}
		}
		return mode;
	}

	public boolean supportsAutoMode() {
		return BeepCapabilities.isAutoModeSupported(capabilities);
	}

	public boolean supportsCoolingMode() {
		return BeepCapabilities.isCoolingModeSupported(capabilities);
	}
	
	public boolean supportsTemperature() {
		// Value 4 is rejected before the capability lookup, which also returns false for 4.
		if (4 == mode) {
			return false;
		}
		return BeepCapabilities.isTemperatureSupported(capabilities, mode);
	}

	public boolean supportsDryMode() {
		return BeepCapabilities.isDryModeSupported(capabilities);
	}

	public boolean supportsFanLevel() {
		return BeepCapabilities.isFanLevelSupported(capabilities, mode);
	}

	public boolean supportsHeatingMode() {
		return BeepCapabilities.isHeatingModeSupported(capabilities);
	}

	public boolean supportsWindMode() {
		return BeepCapabilities.isWindModeSupported(capabilities);
	}

	/** Current setting */
	public int getMode() {
		return mode;
	}

	public boolean isPowerOn() {
		return powerOn;
	}

	public int getFanLevel() {
		return fanLevel;
	}

}
