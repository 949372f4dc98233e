/*
 * Runs a paged setup flow that has the device learn an air conditioner's control codes by matching
 * candidates for one brand. Eight prebuilt pages sit in a ViewPager that ignores touch, so only
 * button handlers and device callbacks move between them, and the pageIndex field tracks the page
 * and drives the step dots. Learning starts with a learn-by-identify command. Callbacks through
 * onCandidateList and onBrandModelList then fill or replace the learnState cursor, and each
 * candidate is sent with a confirm command while the user tests it on the control page. The
 * actionType field picks between identify and by-brand commands, and the failure paths end on the
 * page at index 7 after clearing the bridle setting.
 */
package com.quavofen.ecogenie.ui.beep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.AppLog;
import app.log.DiagnosticsReport;
import app.log.DialogUtil;
import app.log.ToastUtil;
import app.ui.base.BaseFragment;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.beep.feedback.dialog.FeedbackDialog;
import com.quavofen.ecogenie.ui.beep.cursor.ListCursor;
import com.quavofen.ecogenie.ui.beep.widgets.AirConControlCompact;
import com.quavofen.ecogenie.widget.DotViewer;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to the control widget, the device agent and the state dialog, so their callbacks arrive
 * here and change pages and learnState; the host activity supplies the device and feedback
 * interfaces.
 */
public class LearnByMatchFragment extends BaseFragment
		implements View.OnClickListener,
		AirConControlCompact.ControlListener,
		BeepAgent.BeepAgentListener,
		StateDialogBuilder.StateListener
{
	
	private static final String TAG_SERVICE = "LearnByMatch";
	
	/**
	 * Values of actionType: MATCH confirms with confirm-by-identify, BRAND_CANDIDATE with
	 * confirm-by-brand; the value also decides what the negative button on the control page does.
	 */
	private static final String ACT_MATCH = "MATCH";
	private static final String ACT_BRAND_CANDIDATE = "BRAND_CANDIDATE";
	
	// state ids of the learning dialog
	private static final int DIALOG_LEARN_FAILURE = 10;
	private static final int DIALOG_LEARN_ALL = 11;
	
	// page holding the air conditioner control and the candidate labels
	private static final int PAGE_CONTROL_ID = 5;
	
	private Activity activity;
	private BeepController deviceApi = null;
	private FeedbackSender feedbackSender = null;
	private StateDialogBuilder loadingDialog;
	
	private ImageView headerIcon;
	private DotViewer dotViewer;
	private ViewPager viewPager;
	private CandidatePagerAdapter pagerAdapter;
	
	/**
	 * Index of the page shown, set before each setCurrentItem so that updatePageDots,
	 * isLocationRequired and isControlReady read the target page; ranges 0 to 7, with 7 the page
	 * goToManualPage opens.
	 */
	private int pageIndex = 0;
	private String actionType;
	private String brandName;
	
	/**
	 * Candidate cursor: replaced wholesale by doLearnById and onCandidateList, filled by
	 * onBrandCandidateResult. Its key carries the stage reported by the device, and getCurrent
	 * gives the candidate that is sent for confirmation.
	 */
	private ListCursor learnState = new ListCursor();
	
	
	/**
	 * Last instance made by newInstance; it is returned again when the brand is null or empty, so
	 * such a call yields null before any instance exists.
	 */
	private static LearnByMatchFragment instance;
	
	public static LearnByMatchFragment newInstance(String brand)
	{
		if (brand == null || brand.isEmpty())
			return instance;
		
		Bundle args = new Bundle();
		args.putString("brand_name", brand);
		
		instance = new LearnByMatchFragment();
		instance.setArguments(args);
		
		return instance;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// deviceApi and feedbackSender stay null when the activity lacks the interface. The
		// control callbacks and confirmCandidate then send nothing.
		activity = getActivity();
		if (activity instanceof BeepController) {
			deviceApi = (BeepController) activity;
		}
		
		if (activity instanceof FeedbackSender) {
			feedbackSender = (FeedbackSender) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppLog.debug("FragmentLearnByMatch::onCreate()");
		
		super.onCreate(savedInstanceState);
		
		// Expects the arguments set by newInstance; the brand goes into learn-by-identify and the
		// feedback dialog, and the fragment starts in identify mode.
		Bundle args = getArguments();
		brandName = args.getString("brand_name");
		actionType = ACT_MATCH;
		
	}
	
	
	/**
	 * Host activity callback for the feedback report; modelId receives learnState.getCurrent().
	 */
	public interface FeedbackSender {
		void sendFeedback(String actionType, String brand, String model, String remoteId, int modelId);
	}
	
	@Override
	protected void onViewInflated(View view)
	{
		headerIcon = view.findViewById(R.id.header_main_icon);
		dotViewer = view.findViewById(R.id.header_dot_steps);
		
		headerIcon.setImageResource(R.drawable.setup_beep_icon);
		dotViewer.setDots(5);
		dotViewer.setVisibility(View.VISIBLE);
		
		viewPager = view.findViewById(R.id.viewPager);
		// Consuming every touch blocks swiping, so pages change only through goToPage,
		// goToNextPage and goToManualPage.
		viewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		viewPager.addOnPageChangeListener(new PageChangeListener());
		// Pages are built once and reused when the view is inflated again, so their listeners and
		// widget state carry over.
		if (pagerAdapter == null)
			pagerAdapter = new CandidatePagerAdapter(buildPages());
		viewPager.setAdapter(pagerAdapter);
	}
	
	/**
	 * Maps the eight pages onto four dots, e.g. pageIndex 3 selects dot 2 and pageIndex 5 selects
	 * dot 3; pages 6 and 7 hide the indicator and return early, and the next page that maps to a
	 * dot shows it again.
	 */
	private void updatePageDots()
	{
		switch (pageIndex) {
			case 0:
				dotViewer.setSelectedDot(0);
				break;
			case 1:
				dotViewer.setSelectedDot(1);
				break;
			case 2:
			case 3:
				dotViewer.setSelectedDot(2);
				break;
			case 4:
			case 5:
				dotViewer.setSelectedDot(3);
				break;
			default:
				dotViewer.setVisibility(View.INVISIBLE);
				return;
		}
		
		if (!dotViewer.isShown()) {
			dotViewer.setVisibility(View.VISIBLE);
		}
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}
		
		@Override
		public void onPageSelected(int position)
		{
			
			// Reads pageIndex rather than position; it already holds the target because each
			// navigation helper sets it before calling setCurrentItem.
			AppLog.debugTagged("Beep", "onPageSelected()");
			// adjust indicator
			updatePageDots();
		}
		
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	}
	
	
	/**
	 * Serves a fixed list of views instead of fragments; a null list gives an adapter with zero
	 * pages.
	 */
	private class CandidatePagerAdapter extends PagerAdapter
	{
		
		private List<View> pages = null;
		
		public CandidatePagerAdapter(List<View> pageList)
		{
			if (pageList == null) {
				pages = new ArrayList<View>();
			} else {
				pages = pageList;
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Each page is a single prebuilt view that also serves as its key. It is detached from
			// any earlier parent before it is added again.
			View pageView = pages.get(position);
			if (pageView.getParent() instanceof ViewGroup) {
				((ViewGroup) pageView.getParent()).removeView(pageView);
			}
			container.addView(pageView);
			return pageView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			// Only detaches the view; it stays in pages so instantiateItem can add it back later.
			container.removeView((View) view);
		}
		
		@Override
		public int getCount()
		{
			return pages.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
	
	
	@Override
	public String getTitle(Context context)
	{
		return getString(R.string.str_control_beep_pairing_guide_title);
	}
	
	@Override
	public String getServiceName()
	{
		return TAG_SERVICE;
	}
	
	@Override
	public int getLayoutResId()
	{
		return R.layout.fragment_learn_by_match;
	}
	
	@Override
	public void onClick(View v)
	{
		
		// The three candidate labels get this listener in updateCandidateLabel; the
		// negative-button branch does the same as the handler set in buildPages.
		if (v.getId() == R.id.textview_prev) {
			onPrevCandidate();
			
		} else if (v.getId() == R.id.textview_next) {
			onNextCandidate();
			
		} else if (v.getId() == R.id.textview_candidates) {
			// The picker shows 1-based positions, e.g. cursor index 0 of 4 candidates opens the
			// picker at 1.
			showCandidatePicker(learnState.getIndex(), learnState.size());
			
		} else if (v.getId() == R.id.button_next_negative) {
			if (ACT_MATCH.equals(actionType)) {
				showMatchFailureDialog();
				
			} else if (ACT_BRAND_CANDIDATE.equals(actionType)) {
				goToManualPage();
				showFeedbackDialog();
			}
		}
	}
	
	@Override
	public boolean isLocationRequired()
	{
		// Takes one step back and reports whether it moved the pager itself: false on page 0 and
		// on pages 6 and 7, page 1 returns to page 0, and pages 2 to 5 return to page 1. Example:
		// on page 3 with cursor key 2 it clears the bridle setting and goes to page 1; with key 1
		// it interrupts learning instead.
		AppLog.debugTagged(TAG_SERVICE, "onBackPressed(): view index= " + pageIndex);
		
		if (pageIndex <= 0) {// first page
			return false;
			
		} else if (1 >= pageIndex) {
			goToPage(--pageIndex);
			return true;
			
		} else if (5 >= pageIndex) {
			
			if (1 == learnState.getKey()) {// learning stage
				interruptLearnByMatch();
				
			} else {
				clearBridleSetting();
			}
			
			goToPage(1);
			return true;
		}
		
		return false;
	}
	
	//
	// Controller Listener
	//
	
	@Override
	public void onTemperatureSelected(int temperature)
	{
		AppLog.debugTagged("Beep", "FragmentLearnByMatch::onSetTemperature(): " + temperature);
		
		if (deviceApi != null) {
			deviceApi.onCommandSent("air-conditioner-temperature", temperature);
		}
	}
	
	@Override
	public void onModeSelected(int modeId)
	{
		AppLog.debugTagged("Beep", "FragmentLearnByMatch::onSetMode(): " + modeId);
		
		// send to device
		if (deviceApi != null) {
			deviceApi.onCommandSent("air-conditioner-mode", modeId);
		}
	}
	
	@Override
	public void onVolumeSelected(int level)
	{
		AppLog.debugTagged("Beep", "FragmentLearnByMatch::onSetFanVolume(): " + level);
		
		// send to device
		if (deviceApi != null) {
			deviceApi.onCommandSent("air-conditioner-volume", level);
		}
	}
	
	@Override
	public void onSwitchPowerSelected(boolean poweredOn)
	{
		AppLog.debugTagged("Beep", "FragmentLearnByMatch::onTogglePower(): " + poweredOn);
		
		// send to device
		if (deviceApi != null) {
			// Power is sent as 1 for on and 0 for off.
			deviceApi.onCommandSent("air-conditioner-power", (poweredOn ? 0x01 : 0x00));
		}
	}
	
	@Override
	public void onPowerSelected(boolean poweredOn)
	{
		// Lets the user press confirm on the control page only while the control reports the air
		// conditioner as powered on.
		View pageView = pagerAdapter.pages.get(PAGE_CONTROL_ID);
		Button buttonNext = pageView.findViewById(R.id.button_next);
		Button buttonNextNegative = pageView.findViewById(R.id.button_next_negative);
		
		if (poweredOn) {
			buttonNext.setEnabled(true);
		} else {
			buttonNext.setEnabled(false);
		}
	}
	
	//
	// BeepAgent Listener
	//
	
	@Override
	public void onKeyLearned(int statusCode, int keyId)
	{
	}
	
	@Override
	public void onDialogTimeout(StateDialogBuilder builder)
	{
		// Called when the timer set in showLearningDialog runs out; it switches the dialog to the
		// failure state, whose buttons onButtonClick handles.
		builder.showStateImmediately(DIALOG_LEARN_FAILURE);
	}
	
	@Override
	public void onBrandList(int statusCode, List<String> brandList)
	{
	}
	
	@Override
	public void onBrandModelList(int statusCode, String brand, Map<String, Object> deviceData)
	{
		AppLog.debugTagged("LearnByMatch", "onQueryByBrandResult(): state= " + statusCode + "/" + brand);
		
		// Status 3 carries candidate_list, a list of model ids, and a missing or empty list goes
		// straight to page 7; status 65535 shows an error and then goes to page 7; any other
		// status is ignored.
		if (3 == statusCode) {
			
			List<Integer> candidateList = (List<Integer>) deviceData.get("candidate_list");
			if (candidateList == null || candidateList.isEmpty()) {
				goToManualPage();
				
			} else {
				onBrandCandidateResult(candidateList);
			}
			
		} else if (65535 == statusCode) {
			DialogUtil.showMessageDialog(activity, getString(R.string.oops), getString(R.string.str_general_unknow_error), new DialogUtil.OkListener()
			{
				@Override
				public void onOk()
				{
					goToManualPage();
				}
			});
		}
	}
	
	@Override
	public void onBridleChanged(BridleKeyMap bridleMap)
	{
		View pageView = pagerAdapter.pages.get(viewPager.getCurrentItem());
		// Only the control page holds the compact control, so updates that arrive on other pages
		// are dropped.
		if (PAGE_CONTROL_ID == pageIndex) {
			AirConControlCompact controlView = pageView.findViewById(R.id.aircon_control_compact);
			controlView.bindState(bridleMap.getAirConConfig());
		}
	}
	
	@Override
	public void onAirconControlAck(String key, int value)
	{
		// empty
	}
	
	private void doLearnById()
	{
		AppLog.debugTagged("LearnByMatch", "doLearnById(): " + brandName);
		
		// Starts identify mode with an empty cursor so candidates from an earlier run are not
		// confirmed.
		learnState = new ListCursor();
		actionType = ACT_MATCH;
		
		Map<String, Object> map = new HashMap<>();
		map.put("brand_name", this.brandName);
		deviceApi.sendMapCommand("learn-by-identify", map);
	}
	
	private void interruptLearnByMatch()
	{
		Map map = new HashMap();
		// The value 65535 on learn-by-identify is sent from back navigation while the cursor key
		// is 1.
		map.put("value", 65535);
		deviceApi.sendMapCommand("learn-by-identify", map);
		
		AppLog.debugTagged("LearnByMatch", "interruptLearnByMatch(): learn-by-identify/" + map.toString());
	}
	
	private void onBrandCandidateResult(List<Integer> candidateList)
	{
		// The label starts at "1/N". actionType switches to the by-brand action, so
		// confirmCandidate sends the by-brand command.
		actionType = ACT_BRAND_CANDIDATE;
		learnState.setItems(candidateList);
		
		updateCandidateLabel(0, learnState.size());
		
		DiagnosticsReport.logDebug("LearnByMatch", "onBrandCandidateResult(): " + brandName + "/" + learnState.size());
		
		// choose candidate for control page
		if (viewPager.getCurrentItem() == PAGE_CONTROL_ID) {
			bindControlPanel();
			
			confirmCandidate();
			
		} else {
			goToPage(4);
		}
	}
	
	private void clearBridleSetting()
	{
		Map map = new HashMap();
		// Value 65534 with reset 1 on bridle-device-id; sent by back navigation outside key 1 and
		// on every goToManualPage call.
		map.put("value", 65534);
		map.put("reset", 1);
		deviceApi.sendMapCommand("bridle-device-id", map);
		
		AppLog.debugTagged("LearnByMatch", "clearBridleSetting(): bridle-device-id/" + map.toString());
	}
	
	
	private void onPrevCandidate()
	{
		// previous and next return -1 past either end, e.g. previous at index 0; any other
		// returned index is applied with moveTo.
		int prevIndex = learnState.previous();
		if (-1 == prevIndex) {// boundary
			return;
		}
		
		learnState.moveTo(prevIndex);
		updateCandidateLabel(prevIndex, learnState.size());
		
		// Each step powers the control back off and sends the new candidate, so the user tests it
		// starting from off.
		bindControlPanel();
		confirmCandidate();
	}
	
	private void onNextCandidate()
	{
		int nextIndex = learnState.next();
		if (-1 == nextIndex) {// boundary
			return;
		}
		
		learnState.moveTo(nextIndex);
		updateCandidateLabel(nextIndex, learnState.size());
		
		bindControlPanel();
		confirmCandidate();
	}
	
	private void selectCandidate(int index)
	{
		// Ignores out-of-range indexes and the current one, so picking the candidate already shown
		// sends nothing.
		if (index < 0 || learnState.getIndex() == index || index >= learnState.size()) {// boundary
			return;
		}
		
		learnState.moveTo(index);
		updateCandidateLabel(index, learnState.size());
		
		bindControlPanel();
		confirmCandidate();
	}
	
	
	private void updateCandidateLabel(int index, int size)
	{
		View controlView = pagerAdapter.pages.get(PAGE_CONTROL_ID);
		TextView labelPrev = controlView.findViewById(R.id.textview_prev);
		TextView labelNext = controlView.findViewById(R.id.textview_next);
		
		TextView labelCurrent = controlView.findViewById(R.id.textview_candidates);
		
		// Listeners are set again on each call; this is where the candidate labels get wired to
		// onClick.
		labelPrev.setOnClickListener(this);
		labelNext.setOnClickListener(this);
		labelCurrent.setOnClickListener(this);
		
		// show current page
		labelCurrent.setText((index + 1) + "/" + size);
	}
	
	private void showCandidatePicker(int indexCur, final int indexMax)
	{
		final NumberPicker picker = new NumberPicker(activity);
		picker.setMinValue(1);
		picker.setMaxValue(indexMax);
		picker.setValue(indexCur + 1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(picker);
		builder.setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Turns the 1-based picker value back into a cursor index, e.g. 3 becomes index 2
				// and the label then reads 3/N.
				final int targetValue = picker.getValue() - 1;
				selectCandidate(targetValue);
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private boolean isControlReady()
	{
		View pageView = pagerAdapter.pages.get(viewPager.getCurrentItem());
		// True only on the control page once the compact control reports all its checks done; any
		// other page yields false.
		if (pageIndex == PAGE_CONTROL_ID) {
			AirConControlCompact controlView = pageView.findViewById(R.id.aircon_control_compact);
			return controlView.isAllChecked();
		}
		
		return false;
	}
	
	private void bindControlPanel()
	{
		View pageView = pagerAdapter.pages.get(PAGE_CONTROL_ID);
		AirConControlCompact controlView = pageView.findViewById(R.id.aircon_control_compact);
		// Registers this fragment so temperature, mode, fan, power and power-state changes from
		// the widget reach the callbacks above.
		controlView.setControlListener(this);
		
		// reset device to power off stage
		controlView.powerOff();

		Button buttonNext = pageView.findViewById(R.id.button_next);
		Button buttonNextNegative = pageView.findViewById(R.id.button_next_negative);
		
		// show skip button for by-brand candidates or at the last candidate
		if (ACT_BRAND_CANDIDATE.equals(actionType) || (learnState.size() > 0 && learnState.getIndex() == learnState.size() - 1)) {
			// Example: with 4 candidates in identify mode the button appears at index 3; nothing
			// here hides it again once shown.
			buttonNextNegative.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Send the current candidate to the bridle for confirming it
	 */
	private void confirmCandidate()
	{
		if (deviceApi == null) {
			return;
		}
		
		String command;
		if (ACT_MATCH.equals(actionType)) {
			command = "confirm-by-identify";
			
		} else if (ACT_BRAND_CANDIDATE.equals(actionType)) {
			command = "confirm-by-brand";
			
		} else {
			// Any other actionType logs an error and sends nothing.
			AppLog.errorTagged(TAG_SERVICE, "confirmCandidate(): action type undefined. " + actionType);
			return;
		}
		
		AppLog.info(TAG_SERVICE, "confirmCandidate(): " + learnState.getCurrent());
		
		DiagnosticsReport.logDebug(TAG_SERVICE, "confirmCandidate(): " + learnState.getCurrent());
		
		Map<String, Object> map = new HashMap<>();
		// The cursor's current candidate is the value the device is asked to confirm.
		map.put("value", learnState.getCurrent());
		deviceApi.sendMapCommand(command, map);
	}
	
	/**
	 * show failure dialog
	 */
	private void showMatchFailureDialog()
	{
		// Confirm leads to page 7; cancel returns to page 4, resets the cursor, relabels it from 1
		// and rebinds the control, so the user starts the candidates again.
		DialogUtil.showConfirmDialog(activity, "", getString(R.string.str_control_beep_match_retry_alert), getString(R.string.str_general_next_step), getString(R.string.str_beep_setup_loading_fail_ok_btn), new DialogUtil.ConfirmListener()
		{
			@Override
			public void onConfirm()
			{
				goToManualPage();
			}
			
			@Override
			public void onCancel()
			{
				goToPage(4);
				
				// roll back learn state
				learnState.reset();
				updateCandidateLabel(0, learnState.size());
				
				bindControlPanel();
			}
		});
	}
	
	private void showLearningDialog()
	{
		// Closes any earlier loading dialog first so only one is shown.
		dismissLoadingDialog();
		
		try {
			loadingDialog = DialogHelper.createOptionDialog(activity, null, R.string.str_control_on_ir_learning);
			loadingDialog.registerStates(dialogSteps);
			// Auto-dismiss timer of 40000 ms, i.e. 40 s; its expiry arrives in onDialogTimeout.
			loadingDialog.setAutoDismiss(40000L, false);
			loadingDialog.setCancelable(false);
			loadingDialog.setTouchOutsideCancelable(false);
			// Button presses and timeouts come back to this fragment through onButtonClick and
			// onDialogTimeout.
			loadingDialog.setStateListener(this);
			loadingDialog.show();
			
		} catch (DialogHelper.DialogException e) {
			// If the dialog can't be created the error is only printed, no dialog is shown and
			// loadingDialog keeps its earlier value.
			e.printStackTrace();
		}
	}
	
	private void showRetryDialog()
	{
		try {
			// Offers the same choices as the failure state of the learning dialog, for when that
			// dialog is not showing: the first handler goes to page 7, while the second handler
			// and a cancel return to page 1.
			AlertDialog alertDialog = DialogHelper.createDialogWithButtonIds(activity,
					R.string.str_control_beep_match_retry_alert,
					R.string.str_general_next_step, R.string.str_beep_setup_loading_fail_ok_btn,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							goToManualPage();
						}
					}, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							goToPage(1);
						}
					});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					goToPage(1);
				}
			});
			alertDialog.show();
			
		} catch (DialogHelper.DialogException e) {
			e.printStackTrace();
		}
	}
	
	private void goToNextPage()
	{
		// Increments before moving so the dots and back handling see the new page.
		viewPager.setCurrentItem(++pageIndex);
	}
	
	private void goToManualPage()
	{
		// Jumps to page 7 without animation and clears the bridle setting on every call.
		pageIndex = 7;
		viewPager.setCurrentItem(pageIndex, false);
		
		clearBridleSetting();
	}
	
	private void goToPage(int index)
	{
		pageIndex = index;
		viewPager.setCurrentItem(index);
	}
	
	// Learning dialog
	private final StateDialogBuilder.DialogState[] dialogSteps = new StateDialogBuilder.DialogState[2];
	
	{
		// Instance initializer: runs at construction, before any lifecycle method, so the array is
		// filled before a dialog registers it.
		StateDialogBuilder.DialogState state;
		
		// 1. verification
		state = new StateDialogBuilder.DialogState();
		
		state.setId(DIALOG_LEARN_ALL);
		
		state.setMessageRes(R.string.str_control_goto_verify);
		state.setPositiveRes(R.string.str_general_ok);
		state.setCancelable(false);
		
		dialogSteps[0] = state;
		
		// 2. failure notification
		state = new StateDialogBuilder.DialogState();
		
		state.setId(DIALOG_LEARN_FAILURE);
		
		state.setMessageRes(R.string.str_control_beep_match_retry_alert);
		state.setPositiveRes(R.string.str_general_next_step);
		state.setNegativeRes(R.string.str_beep_setup_loading_fail_ok_btn);
		state.setCancelable(false);
		
		dialogSteps[1] = state;
	}
	
	private void updateLearnStatus()
	{
		// Runs when the device reports a final stage. An empty cursor shows the failure state, or
		// the retry dialog when no loading dialog is up; otherwise the label resets to 1/N and an
		// open loading dialog moves to the verify state, whose OK goes to page 4.
		if (learnState.isEmpty()) {
			updateCandidateLabel(0, 0);
			
			if (loadingDialog != null && loadingDialog.isDialogShowing()) {
				loadingDialog.showStateImmediately(DIALOG_LEARN_FAILURE);
				
			} else {
				showRetryDialog();
			}
			return;
			
		} else {//update the candidate display
			updateCandidateLabel(0, learnState.size());
			
			if (loadingDialog != null && loadingDialog.isDialogShowing()) {
				loadingDialog.showStateImmediately(DIALOG_LEARN_ALL);
				return;
			}
		}
	}
	
	@Override
	public void onCandidateList(ListCursor candidateData)
	{
		AppLog.debugTagged("LearnByMatch", "onLearnByIdResult(): " + candidateData.getKey() + ", page: " + pageIndex);
		
		// The device's cursor replaces the local one and its key picks the step: 1 opens page 2, 2
		// opens page 3 with the learning dialog, 3 and 65535 finish through updateLearnStatus, 4
		// returns to page 1 and closes the dialog; other keys change only learnState.
		learnState = candidateData;
		
		if (1 == candidateData.getKey()) {
			goToPage(2);
			
			// Re-enables the button the start click on page 1 disabled.
			Button buttonNext = pagerAdapter.pages.get(2).findViewById(R.id.button_next);
			buttonNext.setEnabled(true);
			
		} else if (2 == candidateData.getKey()) {
			
			// Avoids selecting page 3 again when stage 2 is reported more than once.
			if (3 != pageIndex) {
				goToPage(3);
			}
			
			// show loading dialog
			showLearningDialog();
			
		} else if (3 == candidateData.getKey()) {
			
			updateLearnStatus();
			
		} else if (65535 == candidateData.getKey()) {
			
			updateLearnStatus();
			
		} else if (4 == candidateData.getKey()) {
			if (pageIndex > 1) {
				goToPage(1);
			}
			
			// dismiss loading dialog
			dismissLoadingDialog();
		}
	}
	
	/**
	 * Dismiss loading dialog
	 */
	private void dismissLoadingDialog()
	{
		if (loadingDialog != null && loadingDialog.isDialogShowing()) {
			loadingDialog.dismissNow();
		}
	}
	
	/*
	 * Loading dialog event
	 */
	@Override
	public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType buttonType, int stateId)
	{
		AppLog.debugTagged("LearnByMatch", "onLoadingDialogPost(): " + stateId);
		
		// Positive on the verify state moves to page 4 to step through candidates; on the failure
		// state positive goes to page 7 and negative back to page 1. Other states are ignored.
		switch (stateId) {
			case DIALOG_LEARN_ALL:
				if (StateDialogBuilder.ButtonType.POSITIVE == buttonType) {
					
					goToPage(4);
				}
				break;
			
			case DIALOG_LEARN_FAILURE:
				if (StateDialogBuilder.ButtonType.POSITIVE == buttonType) {
					goToManualPage();
					
				} else if (StateDialogBuilder.ButtonType.NEGATIVE == buttonType) {
					goToPage(1);
				}
				break;
		}
	}
	
	private void showFeedbackDialog()
	{
		// The dialog reports through feedbackSender with actionType and the current candidate as
		// they are when the user sends, not when the dialog opens.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		
		FeedbackDialog feedbackDialog = FeedbackDialog.newInstance(brandName);
		feedbackDialog.setListener(new FeedbackDialog.ReportListener()
		{
			@Override
			public void onReport(String brand, String model, String remoteId)
			{
				AppLog.debugTagged("LearnByMatch", "showFeedbackDialog(), onSendClick()");
				
				feedbackSender.sendFeedback(actionType, brand, model, remoteId, learnState.getCurrent());
			}
		});
		feedbackDialog.show(fragmentTransaction, "dialog_feedback");
	}
	
	//
	// page creation
	//
	
	private List<View> buildPages()
	{
		// Order matters: list positions are the page indexes used throughout, with 5 the control
		// page (PAGE_CONTROL_ID), 6 the finish page and 7 the failure page.
		List<View> pages = new ArrayList<>();
		
		View pageView;
		LayoutInflater inflater = activity.getLayoutInflater();
		
		Button buttonNext;
		
		/*
		 #1 step 1 page
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_step1, null);
		pages.add(pageView);
		
		// 1.1.next button
		buttonNext = pageView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToNextPage();
			}
		});
		
		/*
		 #2 step 2 page
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_step2, null);
		pages.add(pageView);
		
		// 2.1 button to start learning
		buttonNext = pageView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (deviceApi == null) {// no bridle cmd could work
					ToastUtil.showToast(activity, "Beep control not implement");
					return;
				}
				
				// disable the button to avoid multiple clicks
				Button buttonNext = pagerAdapter.pages.get(2).findViewById(R.id.button_next);
				buttonNext.setEnabled(false);
				
				goToNextPage();

				// initial a delayed callback
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs 500 ms after the move to page 2, on the looper of the clicking
						// thread. doLearnById is reached only when deviceApi was non-null at
						// click time.
						doLearnById();
					}
				}, 500L);
			}
		});
		
		/*
		 #3 step 3 page
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_step3, null);
		pages.add(pageView);
		
		// 3.1.next button
		buttonNext = pageView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToNextPage();
			}
		});
		
		/*
		 #4 step 4 page
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_step4, null);
		// Page 3 gets no handler here; the learning dialog and onCandidateList move the flow on
		// from it.
		pages.add(pageView);
		
		/*
		 #5 step 5 page
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_step5, null);
		pages.add(pageView);
		
		// 5.1.next button
		buttonNext = pageView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Binds and confirms the current candidate before showing the control page, so the
				// device already holds it on arrival.
				bindControlPanel();

				confirmCandidate();
				
				// go to control page
				goToNextPage();
			}
		});
		
		/*
		 #6 control page for confirming the selected candidate
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_step6, null);
		pages.add(pageView);
		
		// 6.1.confirmed
		buttonNext = pageView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Moves to the finish page and opens feedback only after the control reports all
				// checks; otherwise a toast asks the user to confirm first.
				if (isControlReady()) {// must confirm
					goToNextPage();
					
					showFeedbackDialog();
					
				} else {
					ToastUtil.showToast(activity, getString(R.string.str_control_guide_beep_confirm));
				}
				
			}
		});
		
		// 6.2.cancelled
		Button buttonNextNegative = pageView.findViewById(R.id.button_next_negative);
		buttonNextNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Identify mode offers a retry through the failure dialog; by-brand mode ends on
				// page 7 and opens feedback.
				if (ACT_MATCH.equals(actionType)) {
					showMatchFailureDialog();
					
				} else if (ACT_BRAND_CANDIDATE.equals(actionType)) {
					// by-brand candidate
					goToManualPage();
					showFeedbackDialog();
				}
			}
		});
		
		
		/*
		 # 7. finish page
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_finish, null);
		pages.add(pageView);
		
		// 7.1.done button
		buttonNext = pageView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both end pages leave through the activity's back handling.
				activity.onBackPressed();
			}
		});
		
		/*
		 # 8. failure page
		 */
		pageView = inflater.inflate(R.layout.view_beep_match_fail, null);
		// Page 7, the target of goToManualPage.
		pages.add(pageView);
		
		// 8.1.done button
		buttonNext = pageView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.onBackPressed();
			}
		});
		
		return pages;
	}
}
