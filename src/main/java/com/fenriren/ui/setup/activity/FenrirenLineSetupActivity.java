/*
 * Turns an incoming deep link into a setup session: onCreate reads the link's host to pick the
 * setup entry type and copies its query parameters into a FenrirenSetupInfo. The session opens on
 * the sign-in fragment. The parsed setupInfo and setupType are then handed to the gateway
 * selection fragment and the setup wizard. Results for request code 0 drive the rest of the flow:
 * result 201 syncs the associated gateways and shows gateway selection, and a completed wizard
 * opens the dashboard.
 */
package com.fenriren.ui.setup.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import app.ui.base.BaseFragment;
import app.ui.activity.BaseFragmentActivity;
import app.fenriren.signin.FenrirenSignInFragment;
import app.fenriren.signin.FenrirenSelectGatewayFragment;
import app.fenriren.FenrirenApi;
import app.gateway.manager.GatewayManager;
import app.log.DiagnosticsReport;
import app.log.AppLog;
import app.core.client.account.sync.ServiceAreaManager;
import app.analytics.AnalyticsTracker;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.cubechooser.CubeChooserAdapter;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.singup.ForgetPasswordFlowActivity;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.setup.data.FenrirenSetupInfo;
import com.fenriren.ui.setup.data.CustomerServiceStore;
import com.fenriren.ui.wizard.activity.FenrirenSetupWizardActivity;
import com.mirilin.lib.gateway.NDGateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FenrirenLineSetupActivity extends BaseFragmentActivity {
	/**
	 * Stays null until onCreate, which replaces it with an empty instance if parsing throws. Later
	 * steps pass this object on as it is.
	 */
	private FenrirenSetupInfo setupInfo = null;
	private Handler handler = new Handler();
	/**
	 * Keeps this default unless the link host matches one of the three other entries in onCreate;
	 * only this default entry is closed when the link data is incomplete.
	 */
	private FenrirenSetupInfo.SetupEntry setupType = FenrirenSetupInfo.SetupEntry.Fenriren;

	@Override
	public BaseFragment createRootFragment() {
		return new FenrirenSignInFragment();
	}

	public FenrirenSetupInfo.SetupEntry getSetupType() {
		return setupType;
	}

	/**
	 * Only gateways that ServiceAreaManager keeps become candidates, each wrapped with two null
	 * extras. An empty input still shows the selection fragment, with no candidates.
	 */
	public void startWizardWithGateways(List<NDGateway> ngs) {
		ServiceAreaManager svcMan = ServiceAreaManager.getInstance(this);
		List<NDGateway> filteredNDGateways =
			svcMan.filterManagedGateways(ngs);
		List<CubeChooserAdapter.GatewayItem> gateways = new ArrayList<>();
		for (NDGateway ndGateway : filteredNDGateways) {
				gateways.add(new CubeChooserAdapter.GatewayItem(
							ndGateway,
							null,
					null
				));
		}

		FenrirenSelectGatewayFragment fragment = new FenrirenSelectGatewayFragment();
		fragment.setSetupInfo(setupInfo);
		fragment.setCandidates(gateways);
		showFragment(fragment);
	}

	public void openDashboard() {
		Intent intent = new Intent(this, DashboardActivity.class);
		// NEW_TASK together with CLEAR_TASK clears the existing task, so the dashboard becomes the
		// task's root and Back does not return to setup.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
		finish();

		overridePendingTransition(0, 0);
	}

	public void openSetupWizard() {
		// The wizard's third argument is 1 only for the AddSmartMeter entry; every other entry,
		// including the default, passes 0.
		boolean startWithSmartmeter =
			getSetupType().equals(FenrirenSetupInfo.SetupEntry.AddSmartMeter);
		FenrirenSetupWizardActivity.start(this, setupInfo, startWithSmartmeter ? 1 : 0, 0);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	public void openForgotPassword(String preFillEmail) {
		Intent intent = new Intent(this, ForgetPasswordFlowActivity.class);
		intent.putExtra("email", preFillEmail);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			// Result 201 reads the associated gateway list; when it is non-empty, the list is
			// synced first and the synced result fills the selection fragment.
			if (resultCode == 201) {
				List<NDGateway> ngs = GatewayManager.getInstance(this)
						.getAssociatedNDGatewayList();
				if (ngs.size() > 0) {
					FenrirenApi.syncGateways(
						this,
						ngs,
						new FenrirenApi.GatewayCallback<List<NDGateway>>() {
							@Override
							public void onSuccess(List<NDGateway> result) {
								startWizardWithGateways(result);
							}

							@Override
							public void onError(Throwable error, int statusCode) {
							}
						}
					);
				} else {
					// With no associated gateways, the selection fragment is still shown so the
					// flow carries on, just with no candidates.
					DiagnosticsReport.logDebug("FenrirenSetup", "User don't have cube on associate list.");
					AppLog.debugTagged("FenrirenSetup", "User don't have cube on associate list.");
					startWizardWithGateways(Collections.<NDGateway>emptyList());
				}
			} else if (resultCode == FenrirenSetupWizardActivity.RESULT_WIZARD_COMPLETED) {
				openDashboard();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_container_full);
		Intent intent = getIntent();
		Uri data = intent.getData();

		// The host is matched against the enum constants' toString values; a host that matches
		// none leaves setupType as Fenriren.
		if (data.getHost().equals(FenrirenSetupInfo.SetupEntry.AddAccessory.toString())) {
			setupType = FenrirenSetupInfo.SetupEntry.AddAccessory;
		} else if (data.getHost().equals(FenrirenSetupInfo.SetupEntry.AddSmartMeter.toString())) {
			setupType = FenrirenSetupInfo.SetupEntry.AddSmartMeter;
		} else if (data.getHost().equals(FenrirenSetupInfo.SetupEntry.Home.toString())) {
			setupType = FenrirenSetupInfo.SetupEntry.Home;
		}

		// LOG FENRIREN LINK PARAMS
		for (String key : data.getQueryParameterNames()) {
			DiagnosticsReport.logDebug("FenrirenSetup", "Key [" + key + "]   Value [" + data.getQueryParameter(key) + "]");
			AppLog.debugTagged("FenrirenSetup", "Key [" + key + "]   Value [" + data.getQueryParameter(key) + "]");
		}

		setupInfo = new FenrirenSetupInfo();
		// Uri.getQueryParameter returns null for a missing key, so an absent parameter leaves its
		// field null instead of reaching the catch block.
		try {
			setupInfo.userId = data.getQueryParameter("user_id");
			setupInfo.partnerCode = data.getQueryParameter("partner_code");
			setupInfo.confUri1 =  data.getQueryParameter("conf_uri1");
			setupInfo.confUri2 =  data.getQueryParameter("conf_uri2");
			setupInfo.dataUriCode =  data.getQueryParameter("data_uricode");

			DiagnosticsReport.logInfo("FenrirenSetup", "ConfUri1: ["+setupInfo.confUri1+"]");
			DiagnosticsReport.logInfo("FenrirenSetup", "ConfUri2: ["+setupInfo.confUri2+"]");
			DiagnosticsReport.logInfo("FenrirenSetup", "DataUriCode: ["+setupInfo.dataUriCode+"]");

			AppLog.debugTagged("FenrirenSetup", "ConfUri1: ["+setupInfo.confUri1+"]");
			AppLog.debugTagged("FenrirenSetup", "ConfUri2: ["+setupInfo.confUri2+"]");
			AppLog.debugTagged("FenrirenSetup", "DataUriCode: ["+setupInfo.dataUriCode+"]");

		} catch (Exception e) {
			e.printStackTrace();
			DiagnosticsReport.logDebug("FenrirenSetup", "FenrirenSetupInfo parse fail: " + e.getMessage());
			AppLog.debugTagged("FenrirenSetup", "FenrirenSetupInfo parse fail: " + e.getMessage());

			// A fresh empty instance makes sure no half-filled object gets saved below.
			setupInfo = new FenrirenSetupInfo();
		} finally {
			// The finally block runs on both paths. Incomplete info finishes the activity after
			// 100 ms, but only for the Fenriren entry; other entries continue without saving.
			// Complete info is stored under "line_fenriren".
			if (!setupInfo.isComplete()) {
				if (getSetupType().equals(FenrirenSetupInfo.SetupEntry.Fenriren)) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 100);
				}
			} else {
				CustomerServiceStore.saveServiceConfig(this, "line_fenriren", setupInfo.toMap());
			}
		}
		// Both events are sent even when a finish has just been scheduled.
		AnalyticsTracker.getInstance(this).trackEvent("User_Fenriren");
		AnalyticsTracker.getInstance(this).timedEvent("st_launch_by_fenriren_line_ok").send();


	}

	@Override
	public int getContainerId() {
		return com.quavofen.nextenergy.R.id.container;
	}

	@Override
	public int getMenuRes() {
		return 0;
	}
}
