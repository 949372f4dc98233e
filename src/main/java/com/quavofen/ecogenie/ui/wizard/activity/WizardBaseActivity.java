/*
 * Base for setup wizard screens: it inflates a shared layout with a logo and Skip, Next, Finish
 * and Add-accessory buttons, and routes their taps into two abstract hooks. Finish and Skip send
 * an analytics event and call onExitWizard; Next and Add-accessory call onNextAction. The view
 * fields are bound in onCreate, so subclasses must call super.onCreate before touching them or
 * calling the show and logo methods. The flow-activity overrides return zero or null.
 */
package com.quavofen.ecogenie.ui.wizard.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;

import com.quavofen.nextenergy.R;

public abstract class WizardBaseActivity extends BaseFlowActivity
		implements View.OnClickListener {

	ImageView logoImageView;
	TextView skipButton;
	ImageView nextButton;
	TextView finishButton;
	TextView addAccessoryButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide_wizard_base);

		logoImageView = findViewById(R.id.view_guide_wizard_ivLogo);
		skipButton = findViewById(R.id.fragment_flow_wizard_container_btnSkip);
		nextButton = findViewById(R.id.fragment_flow_wizard_container_btnNext);
		finishButton = findViewById(R.id.fragment_flow_wizard_container_btnFinish);
		addAccessoryButton = findViewById(R.id.fragment_flow_wizard_container_btnAddAccessory);

		// All four buttons share this activity as listener, and onClick tells them apart by view
		// id.
		finishButton.setOnClickListener(this);
		addAccessoryButton.setOnClickListener(this);
		skipButton.setOnClickListener(this);

		nextButton.setOnClickListener(this);
	}

	@Override
	public int getDotCount() {
		return 0;
	}

	@Override
	protected BaseFlowFragment createFragment(String comeBy, Bundle extras) {
		return null;
	}

	@Override
	public int getHeaderIconRes() {
		return 0;
	}

	public void setLogoStep2() {
		logoImageView.setImageResource(R.drawable.img_wizard_logo2);
	}

	public void setLogoStep3() {
		logoImageView.setImageResource(R.drawable.img_wizard_logo3);
	}

	/**
	 * Add-accessory takes Next's place, and both call onNextAction, so the tap does the same
	 * thing.
	 */
	public void showAddAccessoryButton() {
		nextButton.setVisibility(View.GONE);
		addAccessoryButton.setVisibility(View.VISIBLE);
		addAccessoryButton.setOnClickListener(this);
	}

	public void showFinishButton() {
		// The listener is removed as well as the button hidden, so Skip can no longer exit the
		// wizard.
		skipButton.setOnClickListener(null);
		skipButton.setVisibility(View.GONE);
		finishButton.setOnClickListener(this);
		finishButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_flow_wizard_container_btnFinish) {
			//Tracking
			AnalyticsTracker.getInstance(this).event("act_step_guide_go_to_dashboard").send();
			onExitWizard();
		} else if (v.getId() == R.id.fragment_flow_wizard_container_btnSkip) {
			//Tracking
			AnalyticsTracker.getInstance(this).event("act_step_guide_skip").send();
			onExitWizard();
		} else if (v.getId() == R.id.fragment_flow_wizard_container_btnNext ||
				v.getId() == R.id.fragment_flow_wizard_container_btnAddAccessory) {
			onNextAction();
		}
	}

	protected abstract void onNextAction();

	protected abstract void onExitWizard();
}
