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
	public NDRatocStyledBeep(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
		super(uuid, hostId, serialNumber, manufacturer, handler);
	}
}
