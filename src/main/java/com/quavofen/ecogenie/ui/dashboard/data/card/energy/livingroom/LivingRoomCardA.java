/*
 * Smart meter card variant with card id 101 that shows the living-room name string as its gateway
 * display name. Two of these count as the same card when their view types match, and their
 * contents always compare equal with no change payload.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.energy.livingroom;

import android.content.Context;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardA;
import com.quavofen.nextenergy.R;

public class LivingRoomCardA extends SmartMeterCardA {
	private String livingRoomName;

	public LivingRoomCardA(Context context) {
		super(context, 101);

		livingRoomName = context.getString(R.string.str_cube_setup_name_living_room);
	}

	@Override
	public String getGatewayDisplayName() {
		return livingRoomName;
	}

	/**
	 * Identity depends only on the view type, so any two cards of the same type match.
	 */
	@Override
	public boolean isSameCard(SmartMeterCardA c1, SmartMeterCardA c2) {
		return isSameType(c1, c2);
	}

	@Override
	public boolean areContentsTheSame(SmartMeterCardA c1, SmartMeterCardA c2) {
		return true;
	}

	public boolean isSameType(SmartMeterCardA c1, SmartMeterCardA c2) {
		return c1.getViewType() == c2.getViewType();
	}

	@Override
	public Object getChangePayload(SmartMeterCardA c1, SmartMeterCardA c2) {
		return null;
	}
}
