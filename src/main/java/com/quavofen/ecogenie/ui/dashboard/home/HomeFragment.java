/*
 * Home tab listing dashboard cards in a RecyclerView whose adapter and scroll handling come from
 * the shared HomeCardsManager, and routing card clicks to detail screens. onViewInflated binds the
 * list and makes this fragment the adapter's click listener. onResume attaches a singleton layout
 * manager, connects to a background thread through LiveData, sets the adapter and sends an
 * analytics screen event. The observer attaches the cards manager to this fragment's lifecycle
 * using the thread's handler. onPause stops observing and releases the layout manager singleton.
 * onItemAction dispatches first on the card's view type and then on the clicked view's id or tag.
 */
package com.quavofen.ecogenie.ui.dashboard.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.threads.BackgroundThread;
import app.threads.BackgroundViewModel;
import app.ui.base.AccessoryFragment;
import app.ui.base.BaseFragment;
import app.ui.base.CardFragment;
import app.ui.base.HistoryDetailFragment;
import app.log.AppPrefs;

import com.quavofen.ecogenie.ui.cardedit.CardEditActivity;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.adapter.CardListAdapter;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.ConsumptionDataCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.SaleEnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronEnvCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronRbtCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetChartFragment;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.ConsumptionFragment;
import com.quavofen.ecogenie.ui.dashboard.omron.OmronEnvFragment;
import com.quavofen.ecogenie.ui.dashboard.omron.OmronRbtFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.ConsumptionReverseFragment;
import com.quavofen.ecogenie.ui.dashboard.spacing.GridSpacingDecoration;
import com.quavofen.ecogenie.ui.dashboard.demo.DemoFlowFragment;
import com.quavofen.ecogenie.widget.listener.ItemListener;
import com.quavofen.ecogenie.widget.recyclerview.layoutmanager.NDLinearLayoutManager;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;

public class HomeFragment extends BaseFragment implements ItemListener<BaseCardData> {
	@Override
	protected void registerService() {
		super.registerService();

		// Sends the screen name "sv_tab_home_info_main"; because onResume calls registerService,
		// this happens on every resume.
		AnalyticsTracker.getInstance(getContext()).setScreenName("sv_" + getServiceName()).send();
	}

	@Override public int getTitleResId() {
		return R.string.homepage_tab;
	}



	@Override public String getServiceName() {
		return "tab_home_info_main";
	}


	private RecyclerView recyclerView;
	@Override public int getLayoutResId() {
		return R.layout.fragment_dashboard_single_recyclerview;
	}

	@Override protected void onViewInflated(View rootView) {
		recyclerView = rootView.findViewById(R.id.fragment_dashboard_recycler_view);

		// The cast assumes the manager's adapter is a CardListAdapter and throws otherwise.
		HomeCardsManager.getInstance(getContext()).addScrollListener(recyclerView);
		((CardListAdapter) HomeCardsManager.getInstance(getContext()).getAdapter()).setItemClickListener(this);
	}

	/**
	 * Process-wide singleton. savedState is static and release does not clear it, so a new
	 * instance made after release reports the same saved state.
	 */
	static class HomeLayoutManager extends NDLinearLayoutManager {
		private static Parcelable savedState = null;
		@SuppressLint("StaticFieldLeak") private static HomeLayoutManager instance = null;

		HomeLayoutManager(Context context) {
			super(context);
		}

		/**
		 * The first caller's context is kept; later contexts are ignored until release clears the
		 * instance.
		 */
		public static HomeLayoutManager getInstance(Context context) {
			if (instance == null) {
				instance = new HomeLayoutManager(context);
			}
			return instance;
		}

		@Override
		public Parcelable getSavedState() {
			return savedState;
		}

		/**
		 * Only drops the instance reference; the saved state stays.
		 */
		void release() {
			instance = null;
		}

		@Override
		public void setSavedState(Parcelable state) {
			savedState = state;
		}

		@Override
		public void onAttach(LifecycleOwner owner, RecyclerView recyclerView) {
			super.onAttach(owner, recyclerView);

			// The count check keeps repeated attaches, one per resume, from stacking spacing
			// decorations on the same list.
			if (recyclerView.getItemDecorationCount() == 0) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(16, 1));
			}
		}
	}

	LiveData<BackgroundThread> cardsLiveData;

	/**
	 * Stops observing the background thread and releases the shared layout manager.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// cardsLiveData is assigned in onResume, so this relies on onResume having run first.
		cardsLiveData.removeObservers(this);
		// Obtaining the instance only to release it means the next resume's getInstance builds a
		// new manager with that resume's context.
		HomeLayoutManager.getInstance(getContext()).release();
	}

	@Override public void onResume() {
		super.onResume();

		// The layout manager is attached before the adapter is set, and the live data observed, on
		// each resume.
		HomeLayoutManager.getInstance(getContext()).onAttach(this, recyclerView);

		cardsLiveData = ViewModelProviders.of(this).get(BackgroundViewModel.class).connect("dashboard_home_fragment", true);
		cardsLiveData.observe(this, cardsObserver);

		recyclerView.setAdapter(HomeCardsManager.getInstance(getContext()).getAdapter());
		registerService();
	}

	/**
	 * No state is saved into the bundle.
	 * @param outState Not used.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {}

	/**
	 * Starts the cards on the handler of the observed background thread.
	 */
	Observer<BackgroundThread> cardsObserver = new Observer<BackgroundThread>() {
		@Override
		public void onChanged(BackgroundThread backgroundThread) {
			// Null emissions are ignored; each thread emission re-attaches the cards manager with
			// that thread's handler.
			if (backgroundThread != null) {
				HomeCardsManager homeCardsManager = HomeCardsManager.getInstance(getContext());

				homeCardsManager.attachLifecycle(HomeFragment.this, backgroundThread.getHandler());
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.dashboard_menu_tips) {
			// The first-time tip flag is cleared before the link opens.
			AppPrefs.setDashboardOptionTipFirstTime(getContext(), false);
			openUrl(getString(R.string.hyperlink_saving_electricity));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public int[] getMenuItemIds() {
		return new int[] {R.id.dashboard_menu_tips};
	}

	@Override public void onItemAction(int cardPosition, BaseCardData cardData, View view) {
		// Handle common card data from BaseCardData to deal with card actions.
		int cardDataType = cardData.getViewType();
		int viewId = view.getId();

		// The cast assumes the host is DashboardActivity.
		DashboardActivity activity = (DashboardActivity)getActivity();

		// Disconnect view can be clicked for any card data type, open relative FAQ url.
		if (viewId == R.id.dashboard_card_disconnect_check_reason_textview
				|| viewId == R.id.dashboard_card_disconnect) {
			// These ids win over any card type, so the type switch below is never reached for
			// them.
			openUrl(getString(R.string.hyperlink_card_faq));
			return;
		}

		// Types not listed here fall through the switch and the click does nothing.
		switch (cardDataType) {
			// CardData object for edit card op button.
			case -1: {
				activity.startActivity(new Intent(activity, CardEditActivity.class));

				break;
			}
			// Budget, electricity consumption and sale energy cards.
			case 0:
			case 1:
			case 4:
			case 12:
			case 13:
			case 14: {
				// Types 4 and 14 react only to the sale-energy detail button; the break leaves the
				// outer switch, so the budget handling below runs only for types 0 and 13.
				if (cardDataType == 4 || cardDataType == 14) {
					if (viewId == R.id.dashboard_card_sale_energy_detail_button) {
						Class fragmentClass = ConsumptionReverseFragment.class;
						activity.showFragment(CardFragment.create(fragmentClass, (SaleEnergyCardData)cardData, null));
					}
					break;
				} else if (cardDataType == 1 || cardDataType == 12) {
					if (viewId == R.id.dashboard_card_consump_detail_button) {
						ConsumptionDataCard consumptionDataCard = (ConsumptionDataCard)cardData;
						// The consumption detail opens only for a connected card.
						if (consumptionDataCard.getConnectionState().isConnected()) {

							Class fragmentClass = ConsumptionFragment.class;

							Bundle args = new Bundle();
							// Use the current time period to bring into the Fragment.
							args.putString("range", consumptionDataCard.getPeriod().toString());
							// The card's current period travels as its string form under the key
							// "range".
							activity.showFragment(CardFragment.create(fragmentClass, consumptionDataCard, args));
						}
					}
					break;
				}

				// CardData object for budget view cards.
				switch (viewId) {
					// Clicking on budget card detail opens the budget chart.
					case R.id.dashboard_card_budget_detail_button: {
						// Other view ids on budget cards are ignored.
						Class fragmentClass = BudgetChartFragment.class;
						activity.showFragment(CardFragment.create(fragmentClass, (EnergyCardData)cardData, null));
						break;
					}

					// CardData object for budget edit card op button.
					case R.id.dashboard_card_budget_edit_button: {
						Class fragmentClass = BudgetSettingFragment.class;
						activity.showFragment(CardFragment.create(fragmentClass, (EnergyCardData)cardData, null));
						break;
					}
				}
				break;
			}
			// Opens the sale energy detail when the card is connected.
			case 11: {
				// Unlike types 4 and 14, type 11 opens the detail for a click on any view once
				// connected.
				if (((BaseCardData)cardData).getConnectionState().isConnected()) {
					activity.showFragment(CardFragment.create(ConsumptionReverseFragment.class, (SaleEnergyCardData)cardData, null));
				}
				break;
			}
			// Check if the view is specific view and process the action.
			case 3: {
				if (view.getId() == R.id.dashboard_card_omron_env_detail_button) {
					OmronEnvCard envCard = (OmronEnvCard)cardData;

					activity.showFragment(
							AccessoryFragment.createWithAccessory(OmronEnvFragment.class,
									(NDOmronEnvSensor)envCard.getAccessory(), null));
				}
				break;
			}
			// Check if the view is specific view and process the action.
			case 7: {
				// Type 7 checks the same view id as type 3, but opens the robot-sensor screen.
				if (view.getId() == R.id.dashboard_card_omron_env_detail_button) {
					OmronRbtCard rbtCard = (OmronRbtCard)cardData;
					AccessoryFragment omronRbtFragment = AccessoryFragment.createWithAccessory(
							OmronRbtFragment.class, (NDOmronRbtSensor)rbtCard.getAccessory(), null);

					activity.showFragment(omronRbtFragment);
				}
				break;
			}
			// Check if the view is specific view and process the action.
			case 8: {
				ThermoPixiCard pixiCard = (ThermoPixiCard) cardData;
				// Dispatch uses the view tag rather than the id; "11" goes with the temperature
				// tag and "10" with the humidity tag, as passed to HistoryDetailFragment.
				if (view.getTag().equals("temperature_more")) {
					// Open temperature
					HistoryDetailFragment historyDetailFragment = HistoryDetailFragment.newInstance(((NDThermoPixi) pixiCard.getAccessory()), "11");
					activity.showFragment(historyDetailFragment);
				} else if (view.getTag().equals("humidity_more")) {
					// Open humidity
					HistoryDetailFragment historyDetailFragment = HistoryDetailFragment.newInstance(((NDThermoPixi) pixiCard.getAccessory()), "10");
					activity.showFragment(historyDetailFragment);
				}
				break;
			}
			// Types 100 and 101 open the demo flow for the consumption and budget cards
			// respectively.
			case 100: {
				// Open demo fragment
				DemoFlowFragment demoFlowFragment = DemoFlowFragment.newInstance(DemoFlowFragment.DemoFlowType.ConsumpCard);
				activity.showFragment(demoFlowFragment);
				break;
			}
			case 101: {
				// Open demo fragment
				DemoFlowFragment demoFlowFragment = DemoFlowFragment.newInstance(DemoFlowFragment.DemoFlowType.BudgetCard);
				activity.showFragment(demoFlowFragment);
				break;
			}
		}
	}
}
