/*
 * Shows the control and schedule pages for one sensor's remote device in a two-page ViewPager,
 * switched only by two header buttons. A key map given through setKeyMap decides which control
 * view is built on page 0 and whether page 1 is a schedule table. Schedules passed to
 * setScheduleList are filtered by this fragment's sensor id and grouped on each resume.
 * Temperature and humidity updates go into a shared Measurement that a holder shows with a
 * discomfort level. User actions are forwarded to the hosting activity through the two listener
 * interfaces.
 */
package com.quavofen.ecogenie.ui.beep;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quavofen.ecogenie.ui.beep.widgets.AirConControlView;
import com.quavofen.ecogenie.ui.beep.widgets.BeepKeyListView;
import com.quavofen.ecogenie.ui.beep.widgets.RemoteControllerView;
import com.quavofen.ecogenie.ui.beep.widgets.ScheduleTableView;
import com.quavofen.ecogenie.ui.beep.widgets.SchedulerControllerNoneView;
import com.quavofen.nextenergy.R;
import com.mirilin.scheduler.NDSchedule;

import app.log.AppLog;
import app.log.DialogUtil;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeepFragment extends BaseFragment implements
	RemoteControllerView.RemoteControllerListener,
	AirConControlView.AirConControlListener,
	ScheduleTableView.ScheduleTableListener
{
	/**
	 * Implemented by the hosting activity. If it is not, controlListener stays null and commands,
	 * add and reset requests are dropped.
	 */
	public interface ControlListener {
		void onCommandSent(String command, int value);
		void onAddRequested();
		void onResetRequested();
	}

	public interface NavigationListener {
		void onSensorSelected(String sensorId);
		void onRemoteShown();
	}

	/**
	 * The id stored under "sensor_id" is read back in onCreate, then used to filter schedules and
	 * to look up the accessory name for the title.
	 */
	public static BeepFragment newInstance(String device) {
		BeepFragment fragment = new BeepFragment();
		Bundle args = new Bundle();
		args.putString("sensor_id", device);
		fragment.setArguments(args);
		return fragment;
	}

	private TextView remoteButton;
	private TextView scheduleButton;

	private ViewPager viewPager;
	private BeepPagerAdapter pagerAdapter;
	/**
	 * Both lists are rebuilt by updateControlViews: index 0 is the control page and index 1 the
	 * schedule page.
	 */
	private List<BeepPagerAdapter.PagerItem> menuItems;
	private List<View> pageViews;

	private ScheduleAdapter scheduleAdapter;

	/**
	 * The same Measurement object is handed to every DiscomfortIndexHolder, so the setters here
	 * change what the holder shows on its next refresh.
	 */
	private Measurement sensorData = new Measurement();

	private String sensorId;

	private Activity activity;
	private List<NDSchedule> scheduleList = new ArrayList<>();
	private List<ScheduleGroup> scheduleGroups = new ArrayList<>();

	private BridleKeyMap keyMap;
	/**
	 * Device id of the key map the current control view was built for; 0 means no key map.
	 */
	private int keyMapId = 0;

	private View controlView;
	private View scheduleView;

	private ControlListener controlListener = null;
	private NavigationListener navigationListener = null;

	private DiscomfortIndexHolder discomfortHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		setHasOptionsMenu(true);

		// Without arguments sensorId stays null.
		if (getArguments() != null) {
			sensorId = getArguments().getString("sensor_id", "");
		}

		AppLog.debugTagged("FragmentBeep", "onCreate()");
		if (activity instanceof ControlListener) {
			controlListener = (ControlListener)getActivity();
		}
		if (activity instanceof NavigationListener) {
			navigationListener = (NavigationListener)activity;
		}
		if (activity instanceof BeepController) {
			BeepController controller = (BeepController)activity;
		}

		// The schedule adapter wraps the scheduleGroups list itself, so refreshScheduleList must
		// change that list in place rather than replace it.
		pagerAdapter = new BeepPagerAdapter(activity);

		scheduleAdapter = new ScheduleAdapter(activity, scheduleGroups);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The selected item's id is also used to find the view the popup menu is anchored to.
		showPopupMenu(activity.findViewById(item.getItemId()));
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Regroups the stored schedules each time the fragment comes back to the foreground.
		refreshScheduleList();
	}

	/**
	 * Keeps only schedules whose action's "sensor_id" matches this fragment, groups them by the
	 * "group_id" extra, sorts the groups and refreshes the adapter. For example, A and B with
	 * group "g1" and C with no group id and schedule id "c" give two groups: g1 holding A and B,
	 * and c holding C.
	 */
	public void refreshScheduleList() {
		Map<String, ScheduleGroup> groupMap = new HashMap<>();

		if (scheduleList != null) {
			for (NDSchedule schedule : scheduleList) {
				// filter by sensor id
				String scheduleSensor = String.valueOf(schedule.getAction().getParam("sensor_id"));
				if (sensorId.equals(scheduleSensor)) {
					String groupId = schedule.getExtraInfo("group_id") == null ? "" : String.valueOf(schedule.getExtraInfo("group_id"));
					AppLog.debugTagged("FragmentBeep", "refreshScheduleListUI(): group id= " + groupId);
					if (!TextUtils.isEmpty(groupId)) {
						if (groupMap.get(groupId) != null) {
							groupMap.get(groupId).addSchedule(schedule);
						} else {
							ScheduleGroup group = new ScheduleGroup();
							group.addSchedule(schedule);
							groupMap.put(groupId, group);
						}
					} else {
						// A schedule without a group id is keyed by its own id, so it forms a
						// group of one.
						String scheduleId = schedule.getId();
						ScheduleGroup group = new ScheduleGroup();
						group.addSchedule(schedule);
						groupMap.put(scheduleId, group);
					}
				}
			}

			// Cleared and refilled rather than reassigned, because the adapter holds this exact
			// list.
			scheduleGroups.clear();
			for (ScheduleGroup group : groupMap.values()) {
				if (group != null) {
					scheduleGroups.add(group);
				}
			}
			// Requires ScheduleGroup to be Comparable; the order comes from its compareTo.
			Collections.sort(scheduleGroups);
			scheduleAdapter.notifyDataSetChanged();

			if (pageViews.size() < 1) return;

			// Page 1 is a ScheduleTableView only when the key map has keys; otherwise it is the
			// placeholder view and is left untouched.
			if (scheduleGroups.size() == 0) {
				if (pageViews.get(1) instanceof ScheduleTableView) {
					((ScheduleTableView) pageViews.get(1)).setNoneScheduleLayoutVisible(View.VISIBLE);
				}
			} else {
				if (pageViews.get(1) instanceof ScheduleTableView) {
					((ScheduleTableView) pageViews.get(1)).setNoneScheduleLayoutVisible(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onViewInflated(View view) {

		remoteButton = view.findViewById(R.id.btnRemote);
		scheduleButton = view.findViewById(R.id.btnSchedule);

		// Matches the pager's starting page 0.
		remoteButton.setSelected(true);
		scheduleButton.setVisibility(View.VISIBLE);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicking the button that is already selected does nothing, so the pager is not
				// reset to the same page.
				if (view.isSelected()) return;
				if (view.equals(remoteButton)) {
					remoteButton.setSelected(true);
					scheduleButton.setSelected(false);
					viewPager.setCurrentItem(0);
				} else {
					remoteButton.setSelected(false);
					scheduleButton.setSelected(true);
					viewPager.setCurrentItem(1);
				}
			}
		};
		remoteButton.setOnClickListener(clickListener);
		scheduleButton.setOnClickListener(clickListener);

		viewPager = view.findViewById(R.id.viewPager);
		// swallow touches so pages change only through the buttons
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The reset options menu exists only on the control page; the activity then
				// rebuilds the title through getTitle, which also depends on the current page.
				setHasOptionsMenu(position == 0);
				((BaseFragmentActivity)getActivity()).updateTitle();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		viewPager.setAdapter(pagerAdapter);

		// At this point keyMap may still be null, which builds a loading remote view until
		// setKeyMap arrives.
		updateControlViews();

		updateDiscomfortIndex();
	}

	/**
	 * Reuses the current control view only when the map has keys, has the same device id as before
	 * and the view type fits (key list for special devices, air-con view otherwise). For example,
	 * a second map for device 5 while an AirConControlView is shown only refreshes its table. Any
	 * other change records the new id and rebuilds both pages.
	 */
	public void setKeyMap(BridleKeyMap bridleKeyMap) {
		AppLog.debugTagged("Beep", "FragmentBeep::updateKeyMap()");
		keyMap = bridleKeyMap;
		if (keyMap == null) {
			keyMapId = 0;
			updateControlViews();
		} else if (!keyMap.hasNoKeys() && keyMap.getBridleDeviceId() == keyMapId
				&& (keyMap.isSpecialDevice() ? controlView instanceof BeepKeyListView : controlView instanceof AirConControlView)) {
			if (keyMap.isSpecialDevice()) {
				((BeepKeyListView)controlView).updateTable(keyMap.buildKeyList());
			} else if (keyMap.isUnknownDevice()) {
				((AirConControlView)controlView).updateTable(keyMap);
			}
		} else {
			keyMapId = keyMap.getBridleDeviceId();
			updateControlViews();
		}
	}

	/**
	 * Replaces both pages and hands them to the adapter. Null map: loading remote view with no
	 * schedules. Unknown device without keys: plain remote view with no schedules. Unknown device
	 * with keys: air-con control plus schedule table. A new DiscomfortIndexHolder is bound to each
	 * new control view.
	 */
	private void updateControlViews() {
		AppLog.debugTagged("Beep", "updateControlViews()");

		menuItems = new ArrayList<>();
		pageViews = new ArrayList<>();
		menuItems.add(new BeepPagerAdapter.PagerItem(R.drawable.ic_remote_control, getString(R.string.str_control_remote_control)));
		menuItems.add(new BeepPagerAdapter.PagerItem(R.drawable.ic_clock, getString(R.string.str_control_beep_scheduler)));

		if (keyMap != null) {
			if (keyMap.isUnknownDevice()) {
				// Already empty here, since pageViews was just created above.
				pageViews.clear();
				if (keyMap.hasNoKeys()) {
					controlView = new RemoteControllerView(activity, this);
					discomfortHolder = new DiscomfortIndexHolder(controlView, sensorData);
					pageViews.add(controlView);
					pageViews.add(new SchedulerControllerNoneView(activity));
				} else {
					controlView = new AirConControlView(activity, this);
					discomfortHolder = new DiscomfortIndexHolder(controlView, sensorData);
					((AirConControlView) controlView).updateTable(keyMap);
					pageViews.add(controlView);
					scheduleView = new ScheduleTableView(activity, this);
					((ScheduleTableView) scheduleView).setAdapter(scheduleAdapter);
					pageViews.add(scheduleView);
				}
			}
		} else {
			controlView = new RemoteControllerView(activity, this);
			((RemoteControllerView) controlView).setOnLoadingView(true);
			discomfortHolder = new DiscomfortIndexHolder(controlView, sensorData);
			pageViews.add(controlView);
			pageViews.add(new SchedulerControllerNoneView(activity));
		}

		// With a non-null map that is not an unknown device, no branch adds pages, so the adapter
		// receives an empty page list.
		pagerAdapter.setPages(menuItems, pageViews);
	}

	private void updateDiscomfortIndex() {
		if (discomfortHolder != null) discomfortHolder.refresh();
	}

	/**
	 * Takes effect on screen only if the current control view holds the temperature, humidity and
	 * discomfort text views.
	 */
	public void setTemperature(double temp) {
		sensorData.setTemperature(temp);
		updateDiscomfortIndex();
	}

	public void setHumidity(double humidity) {
		sensorData.setHumidity(humidity);
		updateDiscomfortIndex();
	}

	/**
	 * Only stores the list; grouping happens on the next refreshScheduleList. A null argument
	 * empties the list currently held.
	 */
	public void setScheduleList(List<NDSchedule> scheduleList) {
		AppLog.debugTagged("FragmentBeep", "setScheduleList(): " + scheduleList);
		if (scheduleList == null) {
			this.scheduleList.clear();
		} else {
			AppLog.debugTagged("FragmentBeep", "setScheduleList(): size= " + scheduleList.size());
			this.scheduleList = scheduleList;
		}
	}

	/**
	 * On the schedule page it returns to the control page, resyncs the buttons and returns true;
	 * on the control page it returns false and changes nothing.
	 */
	@Override
	public boolean isLocationRequired() {
		if (viewPager.getCurrentItem() > 0) {
			remoteButton.setSelected(true);
			scheduleButton.setSelected(false);
			viewPager.setCurrentItem(0, true);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onAddScheduleClick() {
		if (navigationListener != null) navigationListener.onRemoteShown();
	}

	/**
	 * Moves to the schedule page with animation; the header buttons are not reselected here.
	 */
	@Override
	public void onScheduleClick() {
		viewPager.setCurrentItem(1, true);
	}

	@Override
	public void onScheduleClick(String scheduleId) {
		if (navigationListener != null) navigationListener.onSensorSelected(scheduleId);
	}

	@Override
	public void onAddRequested() {
		if (controlListener != null) controlListener.onAddRequested();
	}

	/**
	 * Passes each control change to the activity, which decides how to send the command.
	 */
	@Override
	public void onSettingChanged(String command, int value) {
		AppLog.debugTagged("Beep", "FragmentBeep::onSendAirConControl(): " + command + "/" + value);
		if (controlListener != null) controlListener.onCommandSent(command, value);
	}

	@Override
	public int[] getMenuItemIds() {
		return new int[] {R.id.reset_bridle};
	}

	/**
	 * Inflates the IR control menu at the anchor; its reset item asks for confirmation, and only
	 * OK calls onResetRequested.
	 */
	private void showPopupMenu(View anchor) {
		PopupMenu popup  = new PopupMenu(activity, anchor);
		MenuInflater menuInflater = popup.getMenuInflater();
		menuInflater.inflate(R.menu.menu_ir_control, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.reset_bridle:
						DialogUtil.showConfirmDialog(activity, "", getString(R.string.str_control_reset_beep_setting),
								getString(R.string.str_general_ok), getString(R.string.str_general_cancel),
								new DialogUtil.ConfirmListener() {
									@Override
									public void onConfirm() {
										if (controlListener != null) controlListener.onResetRequested();
									}

									@Override
									public void onCancel() {

									}
								});
						break;
				}
				// Returns false for every item, reset included.
				return false;
			}
		});

		popup.show();
	}

	@Override
	public String getTitle(Context context) {
		// Page 0 shows the accessory's name, or "Beep" if the gateway has no accessory with this
		// sensor id; page 1 shows the scheduler title.
		if (viewPager.getCurrentItem() == 0) {
			Accessory accessory = GatewayManager.getInstance(getActivity()).findAccessory(sensorId);
			return accessory != null ? accessory.getName() : "Beep";
		} else {
			return getString(R.string.str_control_beep_scheduler);
		}
	}

	@Override
	public String getServiceName() {
		return "FragmentBeep";
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_beep;
	}

	/**
	 * Binds one control view's temperature, humidity and discomfort text views to the shared
	 * Measurement and recomputes the discomfort level from them.
	 */
	private static class DiscomfortIndexHolder {

		private Measurement data;
		private TextView temperatureView;
		private TextView humidityView;
		private TextView discomfortView;

		/**
		 * Views are looked up inside the given control view; if any id is missing there, refresh
		 * does nothing for this holder.
		 */
		public DiscomfortIndexHolder(View view, Measurement measurement) {
			data = measurement;
			temperatureView = view.findViewById(R.id.textview_value_temp);
			humidityView = view.findViewById(R.id.textview_value_humidity);
			discomfortView = view.findViewById(R.id.textview_discomfort);
			refresh();
		}

		private void refresh() {
			if (temperatureView == null || humidityView == null || discomfortView == null) return;

			// A NaN reading leaves the previous text in place, so the index is computed from the
			// last value shown.
			if (!Double.isNaN(data.getTemperature())) {
				if (temperatureView != null) {
					temperatureView.setText(data.formatTemperature());
				}
			}

			if (!Double.isNaN(data.getHumidity())) {
				if (humidityView != null) {
					humidityView.setText(data.formatHumidity());
				}
			}

			updateDiscomfortIndex();
		}

		/**
		 * Parses the displayed temperature and humidity text back into numbers, so any text that
		 * Double.valueOf rejects ends in the "--" state below.
		 */
		private void updateDiscomfortIndex() {
			String temperature = temperatureView.getText().toString();
			String humidity = humidityView.getText().toString();
			double indexValue;

			try {
				AppLog.debugTagged("FragmentBeep", "updateDiscomfortIndex(): " + temperature + "/" + humidity);
				double temp = Double.valueOf(temperature);
				double humi = Double.valueOf(humidity);

				// temperature-humidity discomfort index
				indexValue = 0.81 * temp + 0.01 * humi * (0.99 * temp - 14.3) + 46.3;
				// Below 65 is low, 76 or more is high, and anything between is medium. For
				// example, 30 and 60 give 24.3 + 9.24 + 46.3 = 79.84, which is high; 20 and 50
				// give 16.2 + 2.75 + 46.3 = 65.25, which is medium.
				if (indexValue < 65.0) {
					discomfortView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_env_comfort_low, 0, 0);
					discomfortView.setText(R.string.str_control_discomfort_low);
				} else if (indexValue >= 76.0) {
					discomfortView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_env_comfort_high, 0, 0);
					discomfortView.setText(R.string.str_control_discomfort_high);
				} else {
					discomfortView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_env_comfort, 0, 0);
					discomfortView.setText(R.string.str_control_discomfort_medium);
				}

				AppLog.debugTagged("FragmentBeep", "updateDiscomfortIndex(): " + indexValue);
			} catch (NumberFormatException e) {
				// Unparseable text shows the neutral icon with "--" instead of a level.
				discomfortView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_env_comfort, 0, 0);
				discomfortView.setText("--");
				e.printStackTrace();
			}
		}

	}
}
