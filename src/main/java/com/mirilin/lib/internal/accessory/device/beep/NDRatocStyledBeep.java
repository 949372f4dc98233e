package com.mirilin.lib.internal.accessory.device.beep;

import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * 互換性保持のためのクラスです。, {@hide j18n page_guide }
 * For compatibility keeping use.
 *
 * @deprecated use {@link NDBeep}, {@hide j18n page_guide }
 */
@Deprecated
public class NDRatocStyledBeep extends NDBeep {

	/**
	 * Adds no behaviour; every call goes to NDBeep.
	 */
	public NDRatocStyledBeep(String hostID, String deviceID, String name, String parentID, AccessoryActionHandler handler) {
		super(hostID, deviceID, name, parentID, handler);
	}
}
