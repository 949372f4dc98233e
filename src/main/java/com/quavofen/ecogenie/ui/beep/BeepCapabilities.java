package com.quavofen.ecogenie.ui.beep;

/** Utility methods to query the specified capabilities from the device capabilities.
 *  */
public class BeepCapabilities {

	public static boolean isAutoModeSupported(final int deviceCapabilities) {
		return (deviceCapabilities & 0x8000) == 0x8000;
	}

	/**
	 * Mode values 0 to 3 each test one bit of the mask. 4 is never supported, and any other value
	 * returns false. Example: mask 0x0900 with mode 1 gives true.
	 */
	public static boolean isTemperatureSupported(final int deviceCapabilities, final int mode) {
		boolean isSupported = false;
		if (mode == 1) {
			isSupported = (deviceCapabilities & 0x0800) == 0x0800;
		} else if (mode == 2) {
			isSupported = (deviceCapabilities & 0x0100) == 0x0100;
		} else if (mode == 3) {
			isSupported = (deviceCapabilities & 0x0020) == 0x0020;
		} else if (mode == 4) {
			isSupported = false;
		} else if (mode == 0) {
			isSupported = (deviceCapabilities & 0x4000) == 0x4000;
		}
		return isSupported;
	}

	public static boolean isCoolingModeSupported(final int deviceCapabilities) {
		return (deviceCapabilities & 0x1000) == 0x1000;
	}

	/**
	 * Modes 0 to 4 each test one bit, and any other mode returns false. No two methods in this class
	 * test the same bit.
	 */
	public static boolean isFanLevelSupported(final int deviceCapabilities, final int mode) {
		boolean isSupported = false;
		if (mode == 1) {
			isSupported = (deviceCapabilities & 0x0400) == 0x0400;
		} else if (mode == 2) {
			isSupported = (deviceCapabilities & 0x0080) == 0x0080;
		} else if (mode == 3) {
			isSupported = (deviceCapabilities & 0x0010) == 0x0010;
		} else if (mode == 4) {
			isSupported = (deviceCapabilities & 0x0002) == 0x0002;
		} else if (mode == 0) {
			isSupported = (deviceCapabilities & 0x2000) == 0x2000;
		}
		return isSupported;
	}

	public static boolean isDryModeSupported(final int deviceCapabilities) {
		return (deviceCapabilities & 0x0040) == 0x0040;
	}

	public static boolean isHeatingModeSupported(final int deviceCapabilities) {
		return (deviceCapabilities & 0x0200) == 0x0200;
	}

	public static boolean isWindModeSupported(final int deviceCapabilities) {
		return (deviceCapabilities & 0x0008) == 0x0008;
	}

}
