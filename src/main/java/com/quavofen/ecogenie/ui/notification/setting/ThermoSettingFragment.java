/*
 * Edits an outside-range alarm threshold for one accessory using a GradientView range slider:
 * temperature when settings_type is 0, humidity otherwise. Initial min and max come from the
 * arguments. They are replaced by bounds parsed from the gateway's rules whenever RulesManager
 * reports an update for this gateway. Temperature thresholds are read and sent in Celsius but
 * shown in the unit stored in TemperaturePrefs. The changed flag tracks unsaved edits: ok saves
 * only when it is set and the gateway is ready, and isLocationRequired shows a save-or-discard
 * dialog while it is set.
 */
package com.quavofen.ecogenie.ui.notification.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.gateway.manager.GatewayManager;
import app.ui.base.BaseFragment;
import app.util.DialogHelper;
import app.util.HtmlUtil;
import app.util.TemperatureConverter;
import app.log.AppLog;
import app.log.TemperaturePrefs;

import com.quavofen.ecogenie.ui.notification.view.GradientView;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.rulesengine.RulesManager;
import com.mirilin.rulesengine.RulesUtil;
import com.mirilin.rulesengine.SingleRule;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermoSettingFragment extends BaseFragment implements
		GradientView.SelectionChangeListener, View.OnClickListener,
		RulesManager.RulesChangeListener, NDGateway.INDGatewayStatusChangeListener {

	private static final String TAG = "ThermoSetting";

	// temperature in the selected unit, humidity in percent
	private int minValue;
	private int maxValue;
	/**
	 * 0 selects temperature and 1 humidity; it defaults to 0 when the argument is absent.
	 */
	private int settingsType;
	private String gatewayId;
	private String accessoryId;
	private NDGateway gateway;

	private TextView titleView;
	private TextView subtitleView;
	private TextView minView;
	private TextView maxView;
	private TextView okView;
	private TextView celsiusView;
	private TextView fahrenheitView;
	private GradientView gradientView;
	private RulesManager rulesManager;
	private RulesUtil.ThermoThreshold thermoThreshold;
	/**
	 * Set only by onAvailabilityChanged, so it stays null until the gateway reports, and
	 * confirmSave fails until it reports READY_TO_USE.
	 */
	private NDGateway.Availability availability;
	private StateDialogBuilder progressDialog;

	/**
	 * Set when the slider is released, the unit is toggled, or an argument fell outside the axis
	 * and a default range replaced it; cleared only after a successful save.
	 */
	private boolean changed = false;
	/**
	 * Set by the leave dialog's cancel button so that the next isLocationRequired call lets the
	 * screen close.
	 */
	private boolean discardRequested = false;

	@Override
	protected void onViewInflated(View view) {
		rulesManager = RulesManager.getInstance();
		titleView = view.findViewById(R.id.title);
		subtitleView = view.findViewById(R.id.subtitle);
		minView = view.findViewById(R.id.min);
		maxView = view.findViewById(R.id.max);

		okView = view.findViewById(R.id.ok);
		okView.setOnClickListener(this);
		gradientView = view.findViewById(R.id.gradient_view);
		celsiusView = view.findViewById(R.id.celsius);
		fahrenheitView = view.findViewById(R.id.fahrenheit);
		celsiusView.setOnClickListener(this);
		fahrenheitView.setOnClickListener(this);
		if (getArguments() != null) {
			gatewayId = getArguments().getString("gateway_id");
			accessoryId = getArguments().getString("accessory_id");
			settingsType = getArguments().getInt("settings_type", 0);

			// The MIN_VALUE/MAX_VALUE defaults lie outside every axis, so missing bounds fall back
			// to the default range and mark the screen changed.
			minValue = getArguments().getInt("min", Integer.MIN_VALUE);
			maxValue = getArguments().getInt("max", Integer.MAX_VALUE);

			AppLog.info(TAG, "get arguments max: " + maxValue);
			AppLog.info(TAG, "get arguments min: " + minValue);

			gateway = GatewayManager.getInstance(getActivity()).getNDGateway(
					gatewayId);
		}

		if (settingsType == 0) {
			titleView.setText(R.string.str_notification_thermo_setting_temperature_title);
			subtitleView.setText(R.string.str_notification_thermo_setting_temperature_subtitle);
			maxView.setText(R.string.str_notification_thermo_setting_temperature_max);
			minView.setText(R.string.str_notification_thermo_setting_temperature_min);

			// Unit 0 is Celsius and 1 Fahrenheit; convert is false because the argument values are
			// taken as already in the shown unit.
			if (TemperaturePrefs.getTemperatureUnit(getActivity()) == 0) {
				showCelsiusUnit(false);
			} else {
				showFahrenheitUnit(false);
			}
		} else {
			titleView.setText(R.string.str_notification_thermo_setting_humidity_title);
			subtitleView.setText(R.string.str_notification_thermo_setting_humidity_subtitle);
			maxView.setText(R.string.str_notification_thermo_setting_humidity_max);
			minView.setText(R.string.str_notification_thermo_setting_humidity_min);

			// Bounds inside 0–100 are used as given; otherwise 60–80 % is shown and changed is
			// set, so the default must be saved or discarded.
			if (maxValue <= 100 && minValue >= 0) {
				gradientView.setupAxis(0, 100, 25, 1, maxValue, minValue, GradientView.HUMIDITY_UNIT);
			} else {
				changed = true;
				gradientView.setupAxis(0, 100, 25, 1, 80, 60, GradientView.HUMIDITY_UNIT);
			}
		}

		gradientView.setSelectionChangeListener(this);
	}

	/**
	 * convert is true only on a unit toggle, turning the current Fahrenheit values into rounded
	 * Celsius, e.g. 95 → 35 and 68 → 20. Values still outside the -10..40 axis are replaced by
	 * 20–35 °C and marked changed.
	 */
	private void showCelsiusUnit(boolean convert) {
		celsiusView.setBackgroundResource(R.drawable.bg_setting_temperature_unit_celsius_selected);
		celsiusView.setTextColor(Color.WHITE);
		fahrenheitView
				.setBackgroundResource(R.drawable.bg_setting_temperature_unit_fahrenheit_unselected);
		fahrenheitView.setTextColor(Color.parseColor("#6d6d6d"));

		if (convert) {
			maxValue = TemperatureConverter.fahrenheitToCelsiusRounded(maxValue);
			minValue = TemperatureConverter.fahrenheitToCelsiusRounded(minValue);
		}
		if (maxValue <= 40 && minValue >= -10) {
			gradientView.setupAxis(-10, 40, 8, maxValue, minValue, TemperatureConverter.celsiusUnit);
		} else {
			changed = true;
			gradientView.setupAxis(-10, 40, 8, 35, 20, TemperatureConverter.celsiusUnit);
		}
	}

	private void showFahrenheitUnit(boolean convert) {
		fahrenheitView
				.setBackgroundResource(R.drawable.bg_setting_temperature_unit_fahrenheit_selected);
		fahrenheitView.setTextColor(Color.WHITE);
		celsiusView.setBackgroundResource(R.drawable.bg_setting_temperature_unit_celsius_unselected);
		celsiusView.setTextColor(Color.parseColor("#6d6d6d"));

		if (convert) {
			maxValue = TemperatureConverter.celsiusToFahrenheitRounded(maxValue);
			minValue = TemperatureConverter.celsiusToFahrenheitRounded(minValue);
		}
		// The Fahrenheit axis is -4..116. The fallback 68–95 °F equals 20–35 °C, and this branch
		// marks changed.
		if (maxValue <= 116 && minValue >= -4) {
			gradientView.setupAxis(-4, 116, 15, maxValue, minValue, "\u2109");
		} else {
			changed = true;
			gradientView.setupAxis(-4, 116, 15, 95, 68, "\u2109");
		}
	}

	@Override
	public String getServiceName() {
		return "ThermoSettingFragment";
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_thermo_settings;
	}

	@Override
	public int getTitleResId() {
		if (settingsType == 0) {
			return R.string.str_notification_setting_temperature_detect;
		} else {
			return R.string.str_notification_setting_humidity_detect;
		}
	}

	/**
	 * Returns true to hold the screen open while edits are unsaved, showing the leave dialog;
	 * returns false once discard was chosen.
	 */
	@Override
	public boolean isLocationRequired() {
		if (discardRequested) {
			return false;
		}

		if (changed) {
			showLeaveDialog();
			return true;
		} else {
			return super.isLocationRequired();
		}
	}

	@Override
	public void onGatewayInfoUpdated(NDGateway ndGateway) {
	}

	@Override
	public void onAvailabilityChanged(NDGateway ndGateway,
									  NDGateway.Availability availability) {
		this.availability = availability;
	}

	@Override
	public void onClick(View v) {
		// The preference is written before the conversion so the label and save code, which read
		// it again, use the new unit. Tapping the unit already in use does nothing.
		int temperatureUnit = TemperaturePrefs.getTemperatureUnit(getActivity());
		switch (v.getId()) {
			case R.id.celsius:
				if (temperatureUnit != 0) {
					TemperaturePrefs.setTemperatureUnit(getActivity(), 0);
					changed = true;
					showCelsiusUnit(true);
				}
				break;
			case R.id.fahrenheit:
				if (temperatureUnit != 1) {
					TemperaturePrefs.setTemperatureUnit(getActivity(), 1);
					changed = true;
					showFahrenheitUnit(true);
				}
				break;
			case R.id.ok:
				confirmSave();
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (rulesManager != null) {
			rulesManager.unregisterListener(this);
		}

		if (gateway != null) {
			gateway.removeStatusChangeListener(this);
			((GenericNDGateway) gateway).removeRawMessageHandler(rulesManager);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rulesManager != null) {
			rulesManager.registerListener(this);
		}

		// Raw messages on the gateway's "<id>/rules" topic go to rulesManager; onPause removes the
		// same handler.
		if (gateway != null) {
			gateway.addStatusChangeListener(this);
			((GenericNDGateway) gateway).addRawMessageHandler(rulesManager,
					new UndefinedAccessorySupportGatewayImpl.RawMessageTopicFilter(
							gateway.getID() + "/rules"));
		}
	}

	/**
	 * Ignores other gateways. Rules are looked up under "ff01" with message id "10" for humidity
	 * or "11" for temperature. When none exist, the last known threshold is reapplied, so a rules
	 * update resets the slider to the stored bounds.
	 */
	@Override
	public void onRulesUpdated(String someGatewayId) {
		if (someGatewayId.equals(gatewayId)) {
			List<SingleRule> rules;
			if (settingsType == 1) { //humidity
				rules = rulesManager.getRules(gatewayId, accessoryId,
						"ff01",
						"10");
			} else {
				rules = rulesManager.getRules(gatewayId, accessoryId,
						"ff01",
						"11");
			}

			if (rules.size() > 0) {
				loadBoundsFromRules(rules);
			} else {
				applyBounds();
			}
		}
	}

	/**
	 * Only the release marks changed; onRangeChanged fires during a drag and just refreshes the
	 * fields and labels.
	 */
	@Override
	public void onRangeChangeFinished(int from, int to) {
		updateMax(to);
		updateMin(from);
		changed = true;
	}

	@Override
	public void onRangeChanged(int from, int to) {
		updateMax(to);
		updateMin(from);
	}

	/**
	 * The field is always updated. The HTML label (caption, value, unit) is rebuilt only while the
	 * fragment is attached.
	 */
	private void updateMax(int max) {
		maxValue = max;
		if (isAdded() && getContext() != null) {
			// The label suffix follows the current unit preference. Humidity uses
			// GradientView.HUMIDITY_UNIT.
			String maxText = (settingsType == 0) ? (TemperaturePrefs.getTemperatureUnit(getActivity()) == 0) ?
					String.format(getContext().getString(R.string.cdata_notification_thermo_settings_content),
							String.format(getContext().getString(R.string.str_notification_thermo_setting_temperature_max)),
							String.valueOf(max), TemperatureConverter.celsiusUnit) :
					String.format(getContext().getString(R.string.cdata_notification_thermo_settings_content),
							String.format(getContext().getString(R.string.str_notification_thermo_setting_temperature_max)),
							String.valueOf(max), "\u2109") :
					String.format(getContext().getString(R.string.cdata_notification_thermo_settings_content),
							String.format(getContext().getString(R.string.str_notification_thermo_setting_humidity_max)),
							String.valueOf(max), GradientView.HUMIDITY_UNIT);
			maxView.setText(HtmlUtil.fromHtml(maxText));
		}
	}

	private void updateMin(int min) {
		minValue = min;
		if (isAdded() && getContext() != null) {
			String minText = (settingsType == 0) ? (TemperaturePrefs.getTemperatureUnit(getActivity()) == 0) ?
					String.format(getContext().getString(R.string.cdata_notification_thermo_settings_content),
							String.format(getContext().getString(R.string.str_notification_thermo_setting_temperature_min)),
							String.valueOf(min), TemperatureConverter.celsiusUnit) :
					String.format(getContext().getString(R.string.cdata_notification_thermo_settings_content),
							String.format(getContext().getString(R.string.str_notification_thermo_setting_temperature_min)),
							String.valueOf(min), "\u2109") :
					String.format(getContext().getString(R.string.cdata_notification_thermo_settings_content),
							String.format(getContext().getString(R.string.str_notification_thermo_setting_humidity_min)),
							String.valueOf(min), GradientView.HUMIDITY_UNIT);
			minView.setText(HtmlUtil.fromHtml(minText));
		}
	}

	/**
	 * With no edits, ok just goes back. With edits, the threshold is added to rulesManager and
	 * then the whole rule set is sent. If the gateway was never reported ready, only the failure
	 * dialog is shown and the edits stay.
	 */
	private void confirmSave() {
		if (changed) {
			if (availability == NDGateway.Availability.READY_TO_USE) {

				if (settingsType == 1) { //humidity
					// Humidity bounds are sent as percentages unchanged.
					rulesManager.addhumidityThresholdOutSide(gatewayId, accessoryId, minValue, maxValue);
				} else {
					int unit = TemperaturePrefs.getTemperatureUnit(getActivity());
					// thresholds are stored in Celsius
					int min = minValue;
					int max = maxValue;
					if (unit == 1) {
						// The fields keep the displayed unit; only the sent values are Celsius.
						// Example: 95 °F is stored as 35.
						min = TemperatureConverter.fahrenheitToCelsiusRounded(minValue);
						max = TemperatureConverter.fahrenheitToCelsiusRounded(maxValue);
					}
					AppLog.info(TAG, "min: " + min);
					AppLog.info(TAG, "max: " + max);
					AppLog.info(TAG, "unit: " + unit);
					rulesManager.addTempThresholdOutSide(gatewayId, accessoryId, min, max);
				}
				saveRules();
			} else {
				showConfigFailedToast();
			}
		} else {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		}
	}

	/**
	 * Sends {"type":"set rules","rules":…} holding all rules for this gateway, behind a new
	 * non-cancelable progress dialog. The gateway's own availability is checked again, separately
	 * from the cached field.
	 */
	private void saveRules() {
		try {
			progressDialog = DialogHelper.createOptionDialog(getActivity(),
					null, -1);
			progressDialog.setCancelable(false);
			progressDialog.setTouchOutsideCancelable(false);
			progressDialog.show();

			JSONObject content = new JSONObject();
			content.put("type", "set rules");
			content.put("rules", rulesManager.getSetRuleContent(gatewayId));
			AppLog.warn(TAG, "set rules:" + content.toString());

			if (gateway != null
					&& gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
				((GenericNDGateway) gateway).setRules(content.toString(),
						new NDGateway.INDGatewayResultCallback<Void>() {
							@Override
							public void onSuccess(NDGateway ndGateway,
												  Void v) {
								// Cleared before onBackPressed so isLocationRequired does not show
								// the leave dialog again.
								changed = false;
								if (isAdded() && getActivity() != null) {
									progressDialog.dismissNow();
									getActivity().onBackPressed();
								}
							}

							@Override
							public void onFailure(NDGateway ndGateway,
												  Throwable e) {
								// The screen stays open and changed stays true, so a later leave
								// still asks.
								progressDialog.dismissNow();
								showConfigFailedToast();
							}
						});
			}
		} catch (JSONException | DialogHelper.DialogException e) {
			if (progressDialog != null) {
				progressDialog.dismissNow();
			}
			showConfigFailedToast();
			e.printStackTrace();
		}
	}

	private void showConfigFailedToast() {
		try {
			DialogHelper.createDialogFromResIds(getActivity(),
					R.string.str_notification_setting_config_failed, -1, null)
					.show();
		} catch (DialogHelper.DialogException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save reruns confirmSave, which on failure keeps the screen open. discardRequested is reset
	 * so each dialog starts undecided.
	 */
	private void showLeaveDialog() {
		discardRequested = false;
		try {
			DialogHelper.createDialogWithButtonIds(getActivity(),
					R.string.str_notification_thermo_setting_save_cancel,
					R.string.save, R.string.str_general_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmSave();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Must be set before onBackPressed so isLocationRequired returns false
							// and the screen closes.
							discardRequested = true;
							if (getActivity() != null) {
								getActivity().onBackPressed();
							}
						}
					}).show();
		} catch (DialogHelper.DialogException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Expects bounds as [min, max] in Celsius and converts them for a Fahrenheit display, e.g.
	 * [20, 35] → 68, 95. A missing threshold, a null array or any other length is only logged.
	 */
	private void applyBounds() {
		if (thermoThreshold == null) {
			AppLog.warn(TAG, "setting is null");
			return;
		}

		int[] bound = thermoThreshold.getBounds();

		if (bound != null) {
			if (bound.length == 1) {
				AppLog.warn(TAG, "bound length == 1");
			} else if (bound.length == 2) {
				int min = bound[0];
				int max = bound[1];
				if (settingsType == 0 && TemperaturePrefs
						.getTemperatureUnit(getActivity()) == 1) {
					min = TemperatureConverter.celsiusToFahrenheitRounded(min);
					max = TemperatureConverter.celsiusToFahrenheitRounded(max);
				}
				gradientView.setSelectedRange(min, max);
			} else {
				AppLog.warn(TAG, "bound length: " + thermoThreshold.bounds.length);
			}
		} else {
			AppLog.warn(TAG, "bound is null");
		}
	}

	/**
	 * A null parse result keeps the previous threshold, and nothing is applied.
	 */
	private void loadBoundsFromRules(List<SingleRule> rules) {
		RulesUtil.ThermoThreshold threshold = RulesUtil.getThermoOutSideBounds(rules);
		if (threshold != null) {
			thermoThreshold = threshold;
			applyBounds();
		}
	}
}
