/*
 * Edits one air-conditioner "situation" schedule for the activity's sensor: either a power-on
 * schedule with time, climate settings, auto-close and repeat, or a power-off schedule with time
 * and repeat. Either constructor ends in initView, which builds the cells and registers a gateway
 * change listener, with existing schedules preloading the cells in edit mode. Saving or deleting
 * changes the schedule manager and synchronizes it with the gateway. saveSchedule and the change
 * listener then share a Handler and three runnables: a reload, a dismissal and a timeout. Together
 * they wait until the gateway's list reflects the change, or finish the activity after the delays
 * run out.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.log.AppLog;
import app.log.DialogUtil;

import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.ecogenie.ui.beep.scheduler.model.OptionList;
import com.quavofen.ecogenie.ui.beep.scheduler.model.ScheduleMaker;
import com.quavofen.ecogenie.ui.beep.scheduler.model.WeekdaySelection;
import com.quavofen.ecogenie.ui.beep.scheduler.model.factory.OptionListFactory;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.ComponentPage;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.Page;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.PageNavigator;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.ButtonComponent;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.InputComponent;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.PickerDialog;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.RepeatComponent;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.ScheduleComponent;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.SliderComponent;
import com.quavofen.nextenergy.R;
import com.mirilin.scheduler.NDSchedule;
import com.mirilin.scheduler.ScheduleManagerV2;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;

/**
 * Serves as the page, its top-bar save handler, its click handler and the listener for the detail
 * settings page it opens.
 */
public class SituationConfigPresenter extends  ComponentPage
                                implements Page.PageListener, View.OnClickListener, HTIRScheduleActivityV2.TopBar.OnFuncClickListener{

	public static String TAG = "scheduler";
	/**
	 * Capability value read from the activity; passed to the mode option list and to the detail
	 * settings page.
	 */
	private int deviceCapability;

	public enum SituationType {
		OPEN_AC, CLOSE_AC 
	}

	private EditMode editMode;
	private ScheduleManagerV2 scheduleManager;

	private HTIRScheduleActivityV2.TopBar titleBar;
	private ScheduleManagerV2.ScheduleChangeListener changeListener;
	private Handler handler;
	/**
	 * Created in saveSchedule and shared with the change listener, which cancels the timeout and
	 * dismisses the progress dialog when the gateway reports a change.
	 */
	private Runnable dismissRunnable, timeoutRunnable, reloadRunnable;

	private FrameLayout titleCard;
	private LinearLayout componentLayout;
	private Button deleteButton;
	private SituationType situationType;

	/**
	 * existingSchedules holds the master schedule at index 0 followed by its slaves; tempSchedules
	 * holds the schedules last added by onFuncClick.
	 */
	private ArrayList<NDSchedule> existingSchedules, tempSchedules;


	private boolean hasExistingSchedule = false;

	/**
	 * Used both for the wait before reloading from the gateway and for the wait before the timeout
	 * finishes the activity.
	 */
	private int reloadDelayMillis = 5000;
			
	
	/**
	 * New-schedule constructor: existingSchedules is left unset, and hasExistingSchedule stays
	 * false so buildCells never reads it.
	 */
	public SituationConfigPresenter(HTIRScheduleActivityV2 activity, View view, SituationType type) {
		super(activity, view);
		hasExistingSchedule = false;
		tempSchedules = new ArrayList<NDSchedule>();
		deviceCapability = activity.getCapability();
		editMode = EditMode.New;
		scheduleManager = ScheduleManagerV2.getInstance();
		initView(type);
	}

	/**
	 * Edit constructor: gathers every schedule on the gateway whose group_id equals scheduleId and
	 * picks the situation type from the master's power parameter.
	 */
	public SituationConfigPresenter(HTIRScheduleActivityV2 activity, View view, String scheduleId) {
		super(activity, view);
		existingSchedules = new ArrayList<NDSchedule>();
		deviceCapability = activity.getCapability();

		scheduleManager = ScheduleManagerV2.getInstance();
		List<NDSchedule> schedules = scheduleManager.getScheduleList(getActivity().getGatewayId());

		// add Master and Slave Schedule
		for (NDSchedule pair : schedules) {
			// The master is the schedule whose own id is also the group id; putting it at index 0
			// lets the rest of the class read it as existingSchedules.get(0).
			if (pair.getId().equals(scheduleId) && scheduleId.equals(String.valueOf(pair.getExtraInfo("group_id")))) {
				existingSchedules.add(0, pair);
			} else if (scheduleId.equals(String.valueOf(pair.getExtraInfo("group_id")))) {
				existingSchedules.add(pair);
			}
		}

		if (existingSchedules.size() > 0) {
			hasExistingSchedule = true;
			editMode = EditMode.Edit;
		}

		// A power value of "1" means the saved schedule turns the unit on, so it opens in the
		// OPEN_AC layout; any other value opens CLOSE_AC.
		if (existingSchedules.get(0).getAction().getParams().get("power").toString().equals("1")) {
			initView(SituationType.OPEN_AC);
		} else {
			initView(SituationType.CLOSE_AC);
		}
	}

	/**
	 * situationType and the view references must be set before buildCells, which reads them; the
	 * listener is registered after the cells exist.
	 */
	private void initView(SituationType type) {

		handler = new Handler();
		titleBar = getActivity().getTopBar();
		// The save button in the top bar calls back into onFuncClick.
		titleBar.setFuncButton(getContext().getResources().getString(R.string.save), true, this);

		situationType = type;
		titleCard = getView().findViewById(R.id.view_beep_config_scheduler_title_card);
		componentLayout = getView().findViewById(R.id.view_beep_config_scheduler_componentLayout);
		deleteButton = getView().findViewById(R.id.view_beep_config_schedule_btnDelete);

		AppLog.debugTagged(TAG, "Schedule Situation ConfigView regist Change Listener");
		// Started here and stopped in onHide with the same gateway.
		scheduleManager.start(getActivity().getGateway());

		buildCells();
		registerScheduleListener();
	}

	private void registerScheduleListener() {
		// Each gateway change cancels the pending timeout and dismisses the progress dialog, then
		// decides by editMode whether the saved change is now visible.
		changeListener = new ScheduleManagerV2.ScheduleChangeListener() {
			@Override
			public void onScheduleChanged(String gatewayId) {
				handler.removeCallbacks(timeoutRunnable);
				handler.post(dismissRunnable);
				AppLog.debugTagged(TAG, "FinishState: " + editMode);
				boolean finishState = false;
				switch (editMode) {
					case Edit:
						// isUnchangedSchedule returns true only when none of the old ids remain
						// for this sensor, meaning the removal has taken effect; while any remain,
						// keep waiting.
						boolean isUnchanged = isUnchangedSchedule(gatewayId);
						if (!isUnchanged) {
							break;
						}
						// When the old ids are gone and tempSchedules is set, control falls
						// through to New and waits for the added schedules to appear.
						if (tempSchedules == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_dialog_has_change));
							builder.setCancelable(false);
							builder.setPositiveButton(getContext().getResources().getString(
									R.string.str_general_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getActivity().finishOk();
								}
							});
							builder.show();
							finishState = true;
							break;
						}
						// old schedules are gone, go on to check the newly added ones

					case New:
						boolean isSuccess = checkTempSchedulesMatch(gatewayId);
						if (isSuccess) {
							getActivity().finishOk();
							finishState = true;
						}
						break;

					case Delete:
						// For a delete, finishing needs only the old ids to be absent from the
						// gateway list.
						boolean isDelete = isUnchangedSchedule(gatewayId);
						if (isDelete) {
							getActivity().finishOk();
							finishState = true;
						}
						break;

					default:
						finishState = true;
						break;
				}

				// Once finished, the listener removes itself; otherwise a fresh timeout is queued
				// so the activity still finishes if no further change arrives.
				if (finishState) {
					scheduleManager.removeChangeListener(changeListener);
					changeListener = null;
					AppLog.debugTagged(TAG, "remove Schedule Change Listener");
				} else if (timeoutRunnable != null) {
					handler.postDelayed(timeoutRunnable, reloadDelayMillis);
				}
			}
		};
		scheduleManager.registerChangeListener(changeListener);
	}

	/**
	 * Returns false as soon as any of this sensor's schedules on the gateway shares an id with an
	 * entry in existingSchedules, and true otherwise, including when the sensor has no schedules.
	 */
	private boolean isUnchangedSchedule(String gatewayId) {
		boolean isUnchanged = true;
		for (NDSchedule pair : getSensorSchedules(gatewayId)) {
			for (NDSchedule existPair : existingSchedules) {
				if (pair.getId().equals(existPair.getId())) {
					isUnchanged = false;
					break;
				}
			}
			if (!isUnchanged) {
				break;
			}
		}
		return isUnchanged;
	}

	/**
	 * Counts id matches between this sensor's gateway schedules and tempSchedules and succeeds
	 * once the count reaches tempSchedules.size(); an open plus auto-close save needs 2 matches.
	 */
	private boolean checkTempSchedulesMatch(String gatewayId) {
		ArrayList<NDSchedule> compareSchedules = getSensorSchedules(gatewayId);
		int finishSize = tempSchedules.size();
		int currentSize = 0;
		boolean isSuccess = false;

		for (NDSchedule ndGroup : compareSchedules) {
			for (NDSchedule tmpPair : tempSchedules) {
				AppLog.debugTagged(TAG, "From Gateway Schedule: " + ndGroup.getId() + "  < == >  Temp Schedule: " + tmpPair.getId());
				if (ndGroup.getId().equals(tmpPair.getId())) {
					currentSize++;
					AppLog.debugTagged(TAG, "Find Match id");
					// With an empty tempSchedules the inner loop never runs, so the result stays
					// false.
					if (currentSize >= finishSize) {
						isSuccess = true;
						break;
					}
				}
			}

			if (isSuccess) {
				break;
			}
		}
		// Dismisses the progress dialog whatever the result; the caller decides whether to finish.
		handler.post(dismissRunnable);
		return isSuccess;
	}

	/**
	 * Keeps only schedules whose action's sensor_id, compared as a string, equals the activity's
	 * current sensor.
	 */
	private ArrayList<NDSchedule> getSensorSchedules(String gatewayId) {
		List<NDSchedule> schedules = scheduleManager.getScheduleList(gatewayId);
		ArrayList<NDSchedule> result = new ArrayList<>();
		String currentSensor = getActivity().getSensorId();

		for (NDSchedule pair : schedules) {
			Object sensorId = pair.getAction().getParam("sensor_id");
			if (sensorId.toString().equals(currentSensor)) {
				result.add(pair);
			}
		}
		return result;
	}

	/**
	 * Pushes pending adds and removes to the gateway, shows the progress dialog, and queues a
	 * reload after reloadDelayMillis, which in turn queues the timeout. With 5000 ms, the reload
	 * runs at about 5 s and the activity finishes at about 10 s unless the change listener ends it
	 * first. If synchronize throws, the exception is printed, no dialog is shown and no runnables
	 * are created.
	 */
	private void saveSchedule() {
		try {
			scheduleManager.synchronize(getContext(), getActivity().getGatewayId(), null);
			ProgressDialog saveDialog = DialogUtil.createProgressDialog(getContext(), getContext().getResources().getString(
					R.string.str_general_saving), getContext().getResources().getString(R.string.str_control_beep_schedule_situation_dialog_msg), false,
					false, new DialogUtil.CancelCallback() {
						@Override
						public void onCancelled() {
						}
					});
			saveDialog.show();

			// Removing reloadRunnable here means a change that arrives early skips the manual
			// reload.
			dismissRunnable = new Runnable() {
				@Override
				public void run() {
					handler.removeCallbacks(reloadRunnable);
					saveDialog.dismiss();
				}
			};

			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					saveDialog.dismiss();
					getActivity().finishOk();
				}
			};

			// Asks the gateway for its schedules again in case no change notification came, then
			// arms the timeout.
			reloadRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						scheduleManager.reloadSchedule(getContext(), getActivity().getGatewayId());
					} catch (MqttException e) {
						e.printStackTrace();
					}
					handler.postDelayed(timeoutRunnable, reloadDelayMillis);
				}
			};
			handler.postDelayed(reloadRunnable, reloadDelayMillis);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHide() {
		if (changeListener != null)
			scheduleManager.removeChangeListener(changeListener);
		AppLog.debugTagged(TAG, "remove schedule change listener");
		scheduleManager.stop(getActivity().getGateway());

	}


	@Override
	public void onShow() {
		titleBar.setTitle(getContext().getResources().getString(R.string.str_control_beep_schedule_title_ctrlsetting));
		titleBar.setFuncVisibility(View.VISIBLE);
	}


	@Override
	public void onClick(View sender) {

		PageNavigator.disableClicksBriefly(sender);
		switch ((Integer) sender.getTag()) {
		case 2:
			// The picker is seeded with the time cell's hour and minute lists, and on confirm the
			// picker values are written back as selected indices, so a value and its index are the
			// same.
			PickerDialog pickerDialog = new PickerDialog(getContext(),
					PickerDialog.PickerType.Time, getComponent(2).getItem(0),
					getComponent(2).getItem(1));
			pickerDialog.setTitle(getComponent(2).getTitle());

			pickerDialog
					.setConfirmListener(new PickerDialog.DialogCallback() {
						public void onDialogResult(PickerDialog dialog) {
							OptionList hours = getComponent(2).getItem(0);
							OptionList minutes = getComponent(2).getItem(1);
							NumberPicker picker1 = dialog.getPickers()[0];
							NumberPicker picker2 = dialog.getPickers()[1];
							hours.setSelectedIndex(picker1.getValue());
							minutes.setSelectedIndex(picker2.getValue());
							getComponent(2).refresh();
						}
					});

			pickerDialog.show();
			break;

		case 4:
			// Skipped while a page transition is animating.
			if (!getActivity().getNavigator().isAnimating()) {
				DetailSettingView detailSetting = new DetailSettingView(getActivity(),
						PageNavigator.inflateView(getContext(), R.layout.view_beep_config_scheduling_situation_detail_control),
						7, deviceCapability);
				// Detail page components 1, 2 and 4 receive the temperature, mode and fan lists;
				// onPageChanged reads them back by the same ids.
				detailSetting.setConfigItems(1, getComponent(4).getItem(0));
				detailSetting.setConfigItems(2, getComponent(4).getItem(1));
				detailSetting.setConfigItems(4, getComponent(4).getItem(2));

				detailSetting.setListener(this);
				try {
					getActivity().getNavigator()
							.navigateTo(detailSetting, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

			case 6:
				// Delete mode tells the change listener to finish once every old id has left the
				// gateway list.
				editMode = EditMode.Delete;
				ArrayList<String> deleteId = new ArrayList<String>();

				for (NDSchedule pair : existingSchedules) {
					deleteId.add(pair.getId());
				}

				// Removes the master and all slaves by id, then synchronizes through saveSchedule.
				scheduleManager.removeSchedule(getActivity().getGatewayId(), deleteId.toArray(new String[0]));
				deleteId.clear();
				saveSchedule();
				break;

			default:
				break;
		}
	}

	
	/**
	 * Auto-close slider, component 3; its selected index is read in onFuncClick as the number of
	 * hours before closing, and 0 means no close schedule.
	 */
	private void addAutoCloseCell(int id) {
		final SliderComponent autoCloseCell = new SliderComponent(getContext(), id);
		// numbers
		autoCloseCell.addItem(OptionListFactory.getInstance().twelveHourOptions(5));

		// text display
		autoCloseCell
				.setText(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_display_format_autoclose));
		autoCloseCell.setValuesProvider(new ScheduleComponent.ValuesProvider() {
			@Override
			public String[] get() {
				// Shows the first string of the selected entry.
				return new String[]{autoCloseCell.getItem(0).getEntry(autoCloseCell.getItem(0).getSelectedIndex())[0]};
			}
		});
		autoCloseCell.refresh();
		autoCloseCell.setTitle(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_autoclose_title));

		// insert to list
		addComponent(autoCloseCell, componentLayout);
	}

	/**
	 * Control cell, component 4, with temperature, mode and fan lists as items 0, 1 and 2; opening
	 * it leads to the detail settings page.
	 */
	private void addControlCell(int id) {
		final ButtonComponent controlCell = new ButtonComponent(getContext(),
				id);
		controlCell
				.setTitle(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_control_title));
		// numbers
		OptionList temperatureOptions = OptionListFactory.getInstance()
				.rangeOptions(16, 30, 10);
		// Temperature index 0 stands for 16 degrees; onFuncClick adds 16 and updateControlSettings
		// subtracts it, so index 10 means 26.
		OptionList modeOptions = OptionListFactory.getInstance().airconModeOptions(getContext(), 0, deviceCapability);
		OptionList fanOptions = OptionListFactory.getInstance().fanLevelOptions(getContext(),  0);
		controlCell.addItem(temperatureOptions);
		controlCell.addItem(modeOptions);
		controlCell.addItem(fanOptions);

		// text display
		controlCell
				.setText(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_display_format_control));
		controlCell.setValuesProvider(new ScheduleComponent.ValuesProvider() {
			@Override
			public String[] get() {
				// The second value is the degree sign placed between temperature and mode in the
				// display format.
				return new String[] {
						controlCell.getItem(0).getSelectedKey(),
						Character.toString((char) 0x00B0),
						controlCell.getItem(1).getSelectedKey(),
						controlCell.getItem(2).getSelectedKey()
				};
			}
		});
		controlCell.refresh();
		controlCell.setClickListener(this);

		// insert to list
		addComponent(controlCell, componentLayout);
	}

	/**
	 * Time cell, component 2, with hour and minute lists; onFuncClick takes the selected indices
	 * directly as hour and minute.
	 */
	private void addTimeCell(int id, int titleID) {
		final ButtonComponent timeCell = new ButtonComponent(getContext(), id);
		timeCell.setTitle(getContext().getResources().getString(titleID));
		timeCell.setClickListener(this);
		
		// numbers
		OptionList[] hourMinuteOptions = OptionListFactory.getInstance().hourMinuteOptions(18, 0);
		timeCell.addItem(hourMinuteOptions[0]);
		timeCell.addItem(hourMinuteOptions[1]);
		
		// text display
		timeCell.setText("%s:%s");
		timeCell.setValuesProvider(new ScheduleComponent.ValuesProvider() {
			@Override
			public String[] get() {
				return new String[]{
						timeCell.getItem(0).getEntry(timeCell.getItem(0).getSelectedIndex())[0],
						timeCell.getItem(1).getEntry(timeCell.getItem(1).getSelectedIndex())[0]
				};
			}
		});
		timeCell.refresh();
		// insert to list
		addComponent(timeCell, componentLayout);
	}

	/**
	 * Repeat cell, component 5; its WeekdaySelection item gives the weekday bitmask.
	 */
	private void addRepeatCell(int id) {
		final RepeatComponent repeatCell = new RepeatComponent(getContext(), id);
		repeatCell.setTitle(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_repeat_title));
		repeatCell.addItem(new WeekdaySelection());
		addComponent(repeatCell, componentLayout);
	}

	/**
	 * Adds cells by component id: 1 for the name and 2 for the time in both types, while only
	 * OPEN_AC adds 3 for auto-close and 4 for control, plus 5 for repeat. In edit mode each cell
	 * is then filled from the master schedule.
	 */
	private void buildCells() {

		final InputComponent nameCell = new InputComponent(getContext(), 1);
		nameCell.setTitle(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_name_title));
		addComponent(nameCell, componentLayout);

		switch (situationType) {
			case OPEN_AC:

				titleCard.addView(PageNavigator.inflateView(getContext(), R.layout.view_beep_scheduler_situation_title_open_ac));

				addTimeCell(2, R.string.str_control_beep_schedule_situation_config_cell_execute_title);
				addControlCell(4);
				addAutoCloseCell(3);
				addRepeatCell(5);

				nameCell.setHint(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_name_input_hint_open));

				if (hasExistingSchedule) {
					nameCell.setInputText(existingSchedules.get(0).getExtra().get("title").toString());

					AppLog.debugTagged(TAG, "Mode: " + existingSchedules.get(0).getAction().getParams().get("mode").toString());
					// Control selections are restored first and the cell is refreshed afterwards
					// so its text shows the restored values.
					updateControlSettings();
					refreshControlCell();

					ButtonComponent timeCell = (ButtonComponent) getComponent(2);
					// Hour and minute strings are parsed and used as indices, matching how
					// onFuncClick saves them.
					timeCell.getItem(0).setSelectedIndex(Integer.parseInt(existingSchedules.get(0).getSchedule().getHour()));
					timeCell.getItem(1).setSelectedIndex(Integer.parseInt(existingSchedules.get(0).getSchedule().getMinute()));
					timeCell.refresh();

					SliderComponent autocloseCell = (SliderComponent) getComponent(3);
					// A slave schedule is the auto-close; its hour offset from the master becomes
					// the slider index.
					if (existingSchedules.size() > 1) {
						AppLog.debugTagged(TAG, "edit mode has slave schedule");
						int selectIndex = 0;
						// When the slave falls on a later day the hours wrap past midnight: a
						// master at 22 and a slave at 3 next day give (3 + 24) - 22 = 5.
						if (Integer.parseInt(existingSchedules.get(1).getSchedule().getDay().toString())
								> Integer.parseInt(existingSchedules.get(0).getSchedule().getDay().toString())){
							selectIndex = (Integer.parseInt(existingSchedules.get(1).getSchedule().getHour().toString()) + 24)
									- Integer.parseInt(existingSchedules.get(0).getSchedule().getHour().toString());
						}else {
							// On the same day the difference is used and capped at 12: a master at
							// 8 and a slave at 14 give 6.
							selectIndex = Integer.parseInt(existingSchedules.get(1).getSchedule().getHour().toString())
									- Integer.parseInt(existingSchedules.get(0).getSchedule().getHour().toString());
							if (selectIndex > 12)
								selectIndex = 12;
						}
						autocloseCell.getItem(0).setSelectedIndex(selectIndex);
					} else {
						AppLog.debugTagged(TAG, "edit mode has not slave schedule");
						autocloseCell.getItem(0).setSelectedIndex(0);
					}
					autocloseCell.refresh();
					RepeatComponent repeatCell = (RepeatComponent) getComponent(5);
					int workSet = existingSchedules.get(0).getSchedule().getWorkingDayRepeating();
					// A working-day value of 0 means no repeat, so the switch is turned off; any
					// other value is used as the day mask.
					if (workSet == 0) {
						repeatCell.setSwitchChecked(false);
					} else {
						repeatCell.setSwitchChecked(true);
						repeatCell.setDaysMask(existingSchedules.get(0).getSchedule().getWorkingDayRepeating());
					}
				}
				break;

			case CLOSE_AC:

				titleCard.addView(PageNavigator.inflateView(getContext(), R.layout.view_beep_scheduler_situation_title_close_ac));

				addTimeCell(2, R.string.str_control_beep_schedule_situation_config_cell_close_time_title);
				addRepeatCell(5);

				nameCell.setHint(getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_name_input_hint_close));

				if (hasExistingSchedule) {
					nameCell.setInputText(existingSchedules.get(0).getExtra().get("title").toString());
					ButtonComponent timeCell = (ButtonComponent) getComponent(2);
					timeCell.getItem(0).setSelectedIndex(
							Integer.parseInt(existingSchedules.get(0).getSchedule().getHour()));
					timeCell.getItem(1).setSelectedIndex(
							Integer.parseInt(existingSchedules.get(0).getSchedule().getMinute()));
					timeCell.refresh();
					RepeatComponent repeatCell = (RepeatComponent) getComponent(5);
					int workSet = existingSchedules.get(0).getSchedule().getWorkingDayRepeating();
					if (workSet == 0) {
						repeatCell.setSwitchChecked(false);
					} else {
						repeatCell.setSwitchChecked(true);
						repeatCell.setDaysMask(workSet);
					}
				}
				break;
		}

		if (hasExistingSchedule) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		// Tag 6 routes the delete button to the delete branch of onClick.
		deleteButton.setTag(6);
		deleteButton.setOnClickListener(this);
	}

	@Override
	public void onFuncClick() {

		// check empty name
		if (((InputComponent) getComponent(1)).getInputText().isEmpty()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setMessage(getContext().getResources()
					.getString(R.string.str_control_beep_schedule_situation_config_cell_name_input_none));
			dialog.setPositiveButton(getContext().getString(
					R.string.str_general_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.create().show();
			return;
		}
		// check repeatable
		if (((RepeatComponent) getComponent(5)).isDayListVisible()) {
			if (((WeekdaySelection) getComponent(5).getItems().get(0))
					.toBitmask() == 0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						getContext());
				dialog.setMessage(getContext()
						.getResources()
						.getString(R.string.str_control_beep_schedule_situation_config_cell_repeat_notselect));
				dialog.setPositiveButton(getContext().getString(
						R.string.str_general_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.create().show();
				return;
			}
		}

		// save process
		if (hasExistingSchedule) {
			editMode = EditMode.Edit;
			ArrayList<String> deleteId = new ArrayList<String>();

			for (NDSchedule pair : existingSchedules) {
				deleteId.add(pair.getId());
			}
			scheduleManager.removeSchedule(getActivity().getGatewayId(), deleteId.toArray(new String[0]));
			deleteId.clear();
		} else {
			editMode = EditMode.New;
		}

		NDSchedule schedule_open = null;
		NDSchedule schedule_close = null;

		boolean poweron = false;
		int autoclose = 0;
		// These defaults stay in place for CLOSE_AC, which has no control or auto-close cell, so a
		// close schedule saves temperature 16, mode 0, fan 0 and no auto-close; 127 has the seven
		// low bits set.
		int temp = 16, mode = 0, fan = 0, daymask = 127, time_hour = 0, time_min = 0;
		String schedule_name = "";

		if (situationType == SituationType.OPEN_AC) {
			poweron = true;
		}

		for (ScheduleComponent component : getComponents().values()) {
			switch (component.id) {
				case 1:
					InputComponent inputCell = (InputComponent) component;
					schedule_name = inputCell.getInputText();
					AppLog.debugTagged(TAG, "Situation Name: " + schedule_name);
					break;

				case 2:
					ButtonComponent timeCell = (ButtonComponent) component;
					time_hour = timeCell.getItem(0).getSelectedIndex();
					time_min = timeCell.getItem(1).getSelectedIndex();
					AppLog.debugTagged(TAG, "ExecuteTime: " + time_hour + ":" + time_min);
					break;

				case 3:
					SliderComponent autocloseCell = (SliderComponent) component;
					autoclose = autocloseCell.getItem(0).getSelectedIndex();
					AppLog.debugTagged(TAG, "Close After: " + autoclose + " hour");
					break;

				case 4:
					ButtonComponent controlCell = (ButtonComponent) component;
					// Mode and fan come from the second string of the selected entry, parsed as an
					// integer, while temperature is the index plus 16.
					temp = controlCell.getItem(0).getSelectedIndex() + 16;
					mode = Integer.parseInt(controlCell.getItem(1).getEntry(controlCell
							.getItem(1).getSelectedIndex())[1]);
					fan = Integer.parseInt(controlCell.getItem(2).getEntry(controlCell
							.getItem(2).getSelectedIndex())[1]);
					break;

				case 5:
					RepeatComponent repeatCell = (RepeatComponent) component;
					if (repeatCell.isDayListVisible()) {
						daymask = ((WeekdaySelection) repeatCell.getItems()
								.get(0)).toBitmask();
					} else {
						daymask = 0;
					}

					AppLog.debugTagged(TAG, "Repeatable: " + repeatCell.isDayListVisible() + " Working set: " + daymask);
					break;
				default:
					break;
			}
		}

		schedule_open = ScheduleMaker.makeSchedule(
				schedule_name,
				getActivity().getSensorId(),
				poweron, temp, mode, fan,
				time_hour, time_min, daymask);

		// The close schedule gets the open schedule's timestamp and id along with the auto-close
		// hours, so it is built as part of the open one's group.
		if (autoclose > 0) {
			schedule_close = ScheduleMaker
					.buildSchedule(
							schedule_open.getSchedule().getTimestamp(),
							schedule_open.getId(),
							schedule_name,
							getActivity().getSensorId(),
							false, temp, mode, fan, time_hour,
							autoclose, time_min, daymask);
		}

		// A new tempSchedules list is made on each save so that checkTempSchedulesMatch waits for
		// exactly these one or two ids.
		tempSchedules = new ArrayList<>();
		tempSchedules.add(schedule_open);
		if (schedule_close != null)
			tempSchedules.add(schedule_close);
		scheduleManager.addSchedule(getActivity().getGatewayId(), tempSchedules.toArray(new NDSchedule[0]));
		
		saveSchedule();
	}

	private void refreshControlCell() {
		ButtonComponent controlCell = (ButtonComponent) getComponent(4);
		controlCell.refresh();
	}

	/**
	 * Restores the control cell from the master's action params: temperature as an Integer offset
	 * by 16, mode by label, and fan by the label in the "volume" param.
	 */
	private void updateControlSettings() {
		AppLog
				.debugTagged(
						TAG,
						"updateCurrentControlSettings(): temperature= "
								+ existingSchedules.get(0).getAction().getParams()
										.get("temperature"));
		ButtonComponent controlCell = (ButtonComponent) getComponent(4);
		controlCell.getItem(0).setSelectedIndex(
				(Integer) existingSchedules.get(0).getAction().getParams().get("temperature") - 16);
		controlCell.getItem(1).selectByLabel(
				String.valueOf(existingSchedules.get(0).getAction().getParams().get("mode")));
		controlCell.getItem(2).selectByLabel(
				String.valueOf(existingSchedules.get(0).getAction().getParams().get("volume")));

	}

	@Override
	public void onPageChanged(Page newPage) {
		if (newPage instanceof DetailSettingView) {
			int temp = 0, mode = 0, fan = 0;
			for (ScheduleComponent component : ((ComponentPage) newPage)
					.getComponents().values()) {
				int index = component.getItem(0).getSelectedIndex();
				switch (component.id) {
				case 1:
					temp = index;
					break;

				case 2:
					mode = index;
					break;

				case 4:
					fan = index;
					break;

				default:
					break;
				}
			}
			ButtonComponent controlCell = (ButtonComponent) getComponent(4);
			controlCell.getItem(0).setSelectedIndex(temp);
			controlCell.getItem(1).setSelectedIndex(mode);
			controlCell.getItem(2).setSelectedIndex(fan);
			controlCell.refresh();
		}

	}

	/**
	 * Set by onFuncClick or the delete click, and read by the change listener to choose its finish
	 * condition.
	 */
	enum EditMode {Delete, Edit, New}
}
