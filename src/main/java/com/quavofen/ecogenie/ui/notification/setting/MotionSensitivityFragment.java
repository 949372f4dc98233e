/*
 * Lets the user pick a high, medium or low motion sensitivity for one accessory and sends that
 * pick to the device. The arguments give the gateway and accessory ids. onResume listens for the
 * gateway's accessory list, and onInitAccessoryList finds the matching NDMotionPixi and subscribes
 * to its data. onSensitivityUpdated then records the value the device reports and highlights the
 * pending pick. Tapping an option changes only selectedSensitivity and the highlight; ok sends the
 * pick through setSensitivity behind a blocking progress dialog, or just closes the activity when
 * the pick equals the reported value.
 */
package com.quavofen.ecogenie.ui.notification.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import app.gateway.manager.GatewayManager;
import app.ui.base.BaseFragment;
import app.util.DialogHelper;

import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi.Sensitivity;
import com.mirilin.lib.accessory.device.pixi.listener.INDMotionPixiDataListener;
import com.mirilin.lib.gateway.NDGateway;

import java.util.List;

public class MotionSensitivityFragment extends BaseFragment implements
		INDMotionPixiDataListener, NDGateway.IAccessoriesChangeListener,
		View.OnClickListener {
	private NDGateway gateway;
	private NDMotionPixi motionPixi;
	private String gatewayId;
	private String accessoryId;
	private StateDialogBuilder progressDialog;
	/**
	 * The user's pending pick; null until a tap, or until the first device report seeds it.
	 */
	private Sensitivity selectedSensitivity = null;
	/**
	 * Last value reported by the device, null until onSensitivityUpdated runs; ok compares it with
	 * selectedSensitivity to decide whether anything is sent.
	 */
	private Sensitivity reportedSensitivity;
	private TextView highView;
	private TextView mediumView;
	private TextView lowView;
	private TextView okView;

	@Override
	protected void onViewInflated(View view) {
		highView = view.findViewById(R.id.high);
		mediumView = view.findViewById(R.id.medium);
		lowView = view.findViewById(R.id.low);
		okView = view.findViewById(R.id.ok);

		// Without arguments, gateway stays null and no accessory is ever found, so ok either
		// closes the screen (nothing picked) or shows the failure dialog (something picked).
		if (getArguments() != null) {
			gatewayId = getArguments().getString("gateway_id");
			accessoryId = getArguments().getString("accessory_id");
			gateway = GatewayManager.getInstance(getActivity()).getNDGateway(
					gatewayId);
		}

		// All options start unselected until the device reports its current sensitivity.
		setOptionState(highView, false);
		setOptionState(mediumView, false);
		setOptionState(lowView, false);

		highView.setOnClickListener(this);
		mediumView.setOnClickListener(this);
		lowView.setOnClickListener(this);
		okView.setOnClickListener(this);


		// One progress dialog is built here and reused for every send; it is non-cancelable so it
		// cannot be dismissed while a request is pending. If creation throws, progressDialog stays
		// null, and every later use is guarded for that.
		try {
			progressDialog = DialogHelper.createOptionDialog(getActivity(),
					null, -1);
			progressDialog.setTouchOutsideCancelable(false);
			progressDialog.setCancelable(false);
		} catch (DialogHelper.DialogException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getServiceName() {
		return "MotionSensitivitySettingFragment";
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_motion_sensitivity_settings;
	}

	@Override
	public int getTitleResId() {
		return R.string.str_notification_setting_motion_detect;
	}

	/**
	 * Clears all three options, then marks the tapped view; the cast relies on the view being one
	 * of the three option TextViews.
	 */
	private void highlightSelected(View selectedView) {
		setOptionState(highView, false);
		setOptionState(mediumView, false);
		setOptionState(lowView, false);
		setOptionState((TextView) selectedView, true);
	}

	/**
	 * Selected options get the select background with black text; unselected ones get the plain
	 * background and the set_cube_name_options colour, read through Activity.getColor on API 23+
	 * and Resources.getColor below that.
	 */
	private void setOptionState(TextView optionView, boolean selected) {
		if (selected) {
			optionView.setBackgroundResource(R.drawable.bg_set_cube_name_select);
			optionView.setTextColor(Color.BLACK);
		} else {
			optionView.setBackgroundResource(R.drawable.bg_set_cube_name);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				optionView.setTextColor(getActivity().getColor(
						R.color.set_cube_name_options));
			} else {
				optionView.setTextColor(getResources().getColor(
						R.color.set_cube_name_options));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.high:
			selectedSensitivity = Sensitivity.HIGH;
			highlightSelected(v);
			break;
		case R.id.medium:
			selectedSensitivity = Sensitivity.MEDIUM;
			highlightSelected(v);
			break;
		case R.id.low:
			selectedSensitivity = Sensitivity.LOW;
			highlightSelected(v);
			break;
		case R.id.ok:
			// Enum identity comparison. Example: the device reports MEDIUM and the user taps
			// MEDIUM, so nothing is sent and the activity finishes. With no tap, the pick was
			// seeded from the report, so it also just finishes.
			if (selectedSensitivity != reportedSensitivity) {
				if (motionPixi != null) {
					if (progressDialog != null) {
						progressDialog.show();
					}

					motionPixi.setSensitivity(selectedSensitivity,
							new NDAccessory.INDAccessoryResultCallback() {
								@Override
								public void onSuccess(NDAccessory accessory,
										Void data) {
									// The result can arrive after the fragment is detached, so the
									// confirmation dialog is shown only while attached; its button
									// finishes the activity.
									if (isAdded() && getActivity() != null) {
										try {
											if (progressDialog != null) {
												progressDialog
														.dismissNow();
											}
											DialogHelper.createDialogFromResIds(
													getActivity(),
													R.string.str_notification_setting_config_changed,
													-1,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialogInterface,
																int which) {
															if (getActivity() != null) {
																getActivity()
																		.finish();
															}
														}
													}).show();
										} catch (DialogHelper.DialogException e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onFailure(NDAccessory accessory,
										Throwable error) {
									// The screen stays open after a failure, with the pick still
									// selected, so ok can be pressed again.
									if (progressDialog != null) {
										progressDialog.dismissNow();
									}

									showConfigFailedToast();
								}
							});
				} else {
					// The accessory has not been found in the gateway's list yet, so there is
					// nothing to send to.
					showConfigFailedToast();
				}
			} else {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
			break;
		}
	}

	/**
	 * Shows the config-failed message as a dialog with no click listener; a DialogException is
	 * only printed.
	 */
	private void showConfigFailedToast() {
		try {
			DialogHelper.createDialogFromResIds(getActivity(),
					R.string.str_notification_setting_config_failed, -1, null)
					.show();
		} catch (DialogHelper.DialogException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInitAccessoryList(NDGateway gateway,
			List<NDAccessory> accessories) {
		// Matches by id and by type, and stops at the first match. Registering as a data listener
		// is what makes onSensitivityUpdated run; the paired and removed callbacks are empty, so
		// only the initial list is searched.
		for (NDAccessory accessory : accessories) {
			if (accessory.getID().equals(accessoryId)
					&& accessory instanceof NDMotionPixi) {
				motionPixi = (NDMotionPixi) accessory;
				motionPixi.addSensorDataListener(this);
				break;
			}
		}
	}

	@Override
	public void onAccessoryPaired(NDGateway ndGateway,
			NDAccessory ndAccessory) {
	}

	@Override
	public void onAccessoryRemoved(NDGateway ndGateway,
			NDAccessory ndAccessory) {
	}

	/**
	 * Removes both listeners, whereas onResume re-adds only one: the sensor listener once the
	 * accessory is known, otherwise the accessory-list listener.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (motionPixi != null) {
			motionPixi.removeSensorDataListener(this);
		}

		if (gateway != null) {
			gateway.removeAccessoriesChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (motionPixi != null) {
			motionPixi.addSensorDataListener(this);
		} else if (gateway != null) {
			gateway.addAccessoriesChangeListener(this);
		}
	}

	/**
	 * Button, motion and battery events do not affect this screen.
	 */
	@Override
	public void onButtonClicked(NDMotionPixi motionPixi, long timestamp) {
	}

	@Override
	public void onMotionDetected(NDMotionPixi motionPixi, long timestamp) {
	}

	@Override
	public void onBatteryLevelChanged(NDMotionPixi motionPixi, int batteryLevel) {
	}

	@Override
	public void onSensitivityUpdated(NDMotionPixi motionPixi,
			Sensitivity sensitivity) {
		reportedSensitivity = sensitivity;
		// A device report seeds the pick only when nothing has been chosen, so it never overwrites
		// a tap.
		if (selectedSensitivity == null) {
			selectedSensitivity = reportedSensitivity;
		}

		// The highlight follows selectedSensitivity, so a report arriving after a tap keeps the
		// pending pick highlighted.
		setOptionState(highView, false);
		setOptionState(mediumView, false);
		setOptionState(lowView, false);

		// selectedSensitivity was seeded just above if it was null, so the switch reads either the
		// user's pick or the reported value.
		switch (selectedSensitivity) {
		case HIGH:
			setOptionState(highView, true);
			break;
		case MEDIUM:
			setOptionState(mediumView, true);
			break;
		case LOW:
			setOptionState(lowView, true);
			break;
		}
	}
}
