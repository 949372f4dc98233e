package com.quavofen.ecogenie.ui.beep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** BeepAirConConfig contains air-conditioner device capabilities and default air-conditioner settings. */
public class BeepAirConConfig {

	/* Capabilities */
	private int index;
	private List<Integer> supportedKeys;

	/* Default Setting */
	private int currentValue;
	private boolean enabled;
	private int extraValue;
	private int defaultValue;

	public BeepAirConConfig(Map<String, Object> map) {
		// Unboxing throws if "index" is missing or is not an Integer.
		index = (Integer) map.get("index");

		// Must run after index is set, since every supports check reads its capability mask from
		// index.
		buildSupportedKeys();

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
					enabled = value > 0;
				} else if (id == 0x130000D) {
					defaultValue = value;
				} else if (id == 0x13000B0) {
					currentValue = value;
				} else if (id == 0x13000A0) {
					extraValue = value;
				}
			}
		}
	}

	/** Test the device capabilities for the supported keys (e.g. Power, Timer, ...)
     *  */
	private void buildSupportedKeys() {
		// The insertion order is the cycling order used by getNextKey: 1, 2, 3, 4, then 0.
		supportedKeys = new ArrayList<Integer>();
		if (supportsTimer()) {
			supportedKeys.add(1);
		}
		if (supportsFan()) {
			supportedKeys.add(2);
		}
		if (supportsSwing()) {
			supportedKeys.add(3);
		}
		if (supportsRemote()) {
			supportedKeys.add(4);
		}
		if (supportsPower()) {
			supportedKeys.add(0);
		}
	}

	/** Returns 26 when the current value is 4, otherwise the configured default value. */
	public int getDefaultValue() {
		if (4 == currentValue) {
			return 26;
		}
		return defaultValue;
	}

	/** BeepDevice Capabilities */
	public int getIndex() {
		return index;
	}

	/** Returns the supported key that follows the current value, wrapping around at the end, or
     *  the current value if it is not a supported key. */
	public int getNextKey() {
		// Example: with supported keys [1, 3, 0], current value 0 gives 1 after wrapping. Current
		// value 2 is not in the list and is returned unchanged. An empty list always returns the
		// current value.
		for (int i = 0; i < supportedKeys.size(); i++) {
			int key = supportedKeys.get(i);
			if (currentValue == key) {
				i++;
				i %= supportedKeys.size();
				key = supportedKeys.get(i);
				return key;
			}
		}
		return currentValue;
	}

	public boolean supportsPower() {
		return BeepCapabilities.isSpecialFlagSet(index);
	}

	public boolean supportsTimer() {
		return BeepCapabilities.isTimerFlagSet(index);
	}
	
	public boolean supportsMode() {
		// Value 4 is rejected before the capability lookup, which also returns false for 4.
		if (4 == currentValue) {
			return false;
		}
		return BeepCapabilities.isCapabilitySupported(index, currentValue);
	}

	public boolean supportsSwing() {
		return BeepCapabilities.isSwingFlagSet(index);
	}

	public boolean supportsTemperature() {
		return BeepCapabilities.isKeySupported(index, currentValue);
	}

	public boolean supportsFan() {
		return BeepCapabilities.isFanFlagSet(index);
	}

	public boolean supportsRemote() {
		return BeepCapabilities.isRemoteFlagSet(index);
	}

	/** Current setting */
	public int getCurrentValue() {
		return currentValue;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getExtraValue() {
		return extraValue;
	}

}
