package com.quavofen.ecogenie.ui.beep;

/** Utility methods to query the specified capabilities from the device capabilities.
 *  */
public class BeepCapabilities {

	public static boolean isSpecialFlagSet(final int deviceCapabilities) {
		return (deviceCapabilities & 0x8000) == 0x8000;
	}

	/**
	 * Heat values 0 to 3 each test one bit of the mask. 4 is never supported, and any other value
	 * returns false. Example: mask 0x0900 with heat 1 gives true.
	 */
	public static boolean isCapabilitySupported(final int deviceCapabilities, final int heat) {
		boolean isSupported = false;
		if (heat == 1) {
			isSupported = (deviceCapabilities & 0x0800) == 0x0800;
		} else if (heat == 2) {
			isSupported = (deviceCapabilities & 0x0100) == 0x0100;
		} else if (heat == 3) {
			isSupported = (deviceCapabilities & 0x0020) == 0x0020;
		} else if (heat == 4) {
			isSupported = false;
		} else if (heat == 0) {
			isSupported = (deviceCapabilities & 0x4000) == 0x4000;
		}
		return isSupported;
	}

	public static boolean isTimerFlagSet(final int deviceCapabilities) {
		return (deviceCapabilities & 0x1000) == 0x1000;
	}

	/**
	 * Keys 0 to 4 each test one bit, and any other key returns false. No two methods in this class
	 * test the same bit.
	 */
	public static boolean isKeySupported(final int deviceCapabilities, final int key) {
		boolean isSupported = false;
		if (key == 1) {
			isSupported = (deviceCapabilities & 0x0400) == 0x0400;
		} else if (key == 2) {
			isSupported = (deviceCapabilities & 0x0080) == 0x0080;
		} else if (key == 3) {
			isSupported = (deviceCapabilities & 0x0010) == 0x0010;
		} else if (key == 4) {
			isSupported = (deviceCapabilities & 0x0002) == 0x0002;
		} else if (key == 0) {
			isSupported = (deviceCapabilities & 0x2000) == 0x2000;
		}
		return isSupported;
	}

	public static boolean isSwingFlagSet(final int deviceCapabilities) {
		return (deviceCapabilities & 0x0040) == 0x0040;
	}

	public static boolean isFanFlagSet(final int deviceCapabilities) {
		return (deviceCapabilities & 0x0200) == 0x0200;
	}

	public static boolean isRemoteFlagSet(final int deviceCapabilities) {
		return (deviceCapabilities & 0x0008) == 0x0008;
	}

}
