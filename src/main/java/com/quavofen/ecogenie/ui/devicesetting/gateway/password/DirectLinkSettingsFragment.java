/*
 * Reads and toggles the gateway's Wi-Fi AP mode and changes the AP-mode password. onViewInflated
 * binds the views, attaches validation rules and listeners, then calls loadApModeState. The
 * asynchronous gateway callbacks write apModeEnabled and redraw the switch and password area from
 * it. Every redraw sets the switch to the inverse of apModeEnabled, and the password form is
 * visible only while AP mode is off. A password is submitted only after all three fields pass
 * their rules and the two new entries are equal.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.util.DialogHelper;
import app.util.KeyboardUtils;

import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

@Deprecated
public class DirectLinkSettingsFragment extends SettingsBaseFragment implements View.OnClickListener,RegexEditText.OnRegexEditorActionListener {
	/**
	 * Switch that enables or disables WiFi AP function.
	 */
	private SwitchCompat apModeSwitch;

	/**
	 * The current state of WiFi AP function.
	 */
	private boolean apModeEnabled;
	
	/**
	 * Holds the current admin password, which is sent to the gateway together with the new one.
	 */
	private RegexEditText adminPassword;

	/**
	 * The edit field for user to type new password.
	 */
	private RegexEditText newPassword;

	/**
	 * The edit field for user to confirm new password.
	 */
	private RegexEditText confirmPassword;

	/**
	 * This view containes all the input views that can be scrolled.
	 */
	private ScrollView passwordScrollView;

	/**
	 * Clicking this view calls submitPassword through onClick.
	 */
	private TextView okButton;

	/**
	 * Changes WiFi AP mode for the current Cube.
	 * 
	 * @param enabled
	 *            #TRUE turns on WiFi AP mode, otherwise #FALSE.
	 */
	private void setApMode(boolean enabled) {
		NDGateway gateway = this.getGateway();
		if (gateway == null) {
			return;
		}

		((GenericNDGateway) gateway).setWiFiAPMode(enabled, new NDGateway.INDGatewayResultCallback<Void>() {

			@Override
			public void onSuccess(NDGateway gateway, Void result) {
				// Update UI element states.
				apModeEnabled = enabled;
				// Example: with enabled true, apModeEnabled becomes true, the switch becomes
				// unchecked, and the password scroll view becomes GONE.
				apModeSwitch.setChecked(!apModeEnabled);
				updateScrollVisibility(apModeEnabled);
			}

			@Override
			public void onFailure(NDGateway gateway, Throwable error) {
				// Restore UI element to previous states.
				apModeSwitch.setChecked(!apModeEnabled);
				updateScrollVisibility(apModeEnabled);
			}
		});
	}

	/**
	 * Hides or shows {@link #passwordScrollView} based on Cube AP mode.
	 * 
	 * @param apModeEnabled
	 *            #TRUE hides the {@link #passwordScrollView}, otherwise
	 *            #FALSE.
	 */
	private void updateScrollVisibility(boolean apModeEnabled) {
		// Example: apModeEnabled false gives VISIBLE, and true gives GONE.
		passwordScrollView.setVisibility(apModeEnabled == false ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads Cube AP mode and updates the UI.
	 */
	private void loadApModeState() {
		NDGateway gateway = this.getGateway();
		if (gateway == null) {
			return;
		}

		((GenericNDGateway) gateway).getWiFiAPMode(new NDGateway.INDGatewayResultCallback<Boolean>() {

			@Override
			public void onSuccess(NDGateway gateway, Boolean result) {
				// The Boolean is unboxed here, so a null result would throw NullPointerException.
				apModeEnabled = result;
				apModeSwitch.setChecked(!apModeEnabled);
				updateScrollVisibility(apModeEnabled);
			}

			@Override
			public void onFailure(NDGateway gateway, Throwable error) { }
		});
	}

	/**
	 * Changes Cube AP mode password.
	 */
	private void submitPassword() {
		// If any check fails, the method returns without contacting the gateway and shows no
		// message of its own.
		if (this.adminPassword.isValid() && newPassword.isValid() && confirmPassword.isValid() && newPassword.getInputString().equals(confirmPassword.getInputString())) {

			NDGateway gateway = this.getGateway();
			if (gateway == null) {
				return;
			}

			// This call goes through the NDGateway interface itself, so no cast is needed here.
			gateway.setWiFiAPModePassword(adminPassword.getInputString(), newPassword.getInputString(), new NDGateway.INDGatewayResultCallback<Void>() {

				@Override
				public void onSuccess(NDGateway gateway, Void result) {
					try {
						DialogHelper.createDialogFromResIds(getContext(), R.string.str_general_success, -1, null).show();
					} catch (DialogHelper.DialogException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(NDGateway gateway, Throwable error) {
					try {
						// Any failure, whatever the error, is reported as a wrong password.
						DialogHelper.createDialogFromResIds(getContext(), R.string.str_settings_wrong_password, -1, null).show();
					} catch (DialogHelper.DialogException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ap_mode_switch: {
			// The click has already flipped the switch, and checked means AP mode off, so
			// !isChecked is the requested state. Example: AP mode is off and the switch is
			// checked; a tap unchecks it, which calls setApMode(true).
			setApMode(!apModeSwitch.isChecked());
			break;
		}
		case R.id.direct_link_ok_textView: {
			submitPassword();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onViewInflated(View rootView) {
		apModeSwitch = rootView.findViewById(R.id.ap_mode_switch);
		adminPassword = rootView.findViewById(R.id.dashboard_direct_link_admin_pw);
		newPassword = rootView.findViewById(R.id.dashboard_direct_link_new_pw);
		confirmPassword = rootView.findViewById(R.id.dashboard_direct_link_new_pw_again);
		passwordScrollView = rootView.findViewById(R.id.password_scroll_view);
		okButton = rootView.findViewById(R.id.direct_link_ok_textView);

		FormatRule adminPasswordRule = new FormatRule();
		// The first and last characters must be printable ASCII without a space (0x21 to 0x7E),
		// and the 6 to 126 middle characters may include spaces, giving 8 to 128 characters in
		// total. Example: "abc def1" (8 characters) passes, while "abcdefg" (7 characters) fails.
		adminPasswordRule.setPattern("^[\\u0021-\\u007e]{1,1}[\\u0020-\\u007e]{6,126}[\\u0021-\\u007e]{1,1}$", this.getContext().getResources().getString(R.string.str_settings_password_rule_none_mix));
		adminPassword.setFormatRules(adminPasswordRule);
		FormatRule newPasswordRule = new FormatRule();
		newPasswordRule.setPattern("^[\\u0021-\\u007e]{1,1}[\\u0020-\\u007e]{6,126}[\\u0021-\\u007e]{1,1}$", this.getContext().getResources().getString(R.string.str_settings_password_rule_none_mix));
		newPassword.setFormatRules(newPasswordRule);
		newPassword.setHint(R.string.password);
		// This rule ignores its input argument and compares the current text of the two fields, so
		// it reports a mismatch whenever they differ.
		confirmPassword.setFormatRules(new FormatRule() {
			@Override
			public boolean isValid(CharSequence input) {
				return confirmPassword.getInputString().equals(newPassword.getInputString());
			}

			@Override
			public String getMessage() {
				return getString(R.string.str_general_password_mismatch);
			}
		});
		confirmPassword.setHint(R.string.confirm_new_guest_password);

		okButton.setOnClickListener(this);
		apModeSwitch.setOnClickListener(this);
		adminPassword.setOnRegexEditorActionListener(this);
		newPassword.setOnRegexEditorActionListener(this);
		confirmPassword.setOnRegexEditorActionListener(this);

		// Called last so that every view and listener is bound before the callback touches
		// apModeSwitch and passwordScrollView.
		loadApModeState();
	}

	@Override
	public boolean onEditorAction2(RegexEditText source, int actionId, KeyEvent event) {
		// Pressing the IME action moves focus from admin to new to confirm, consuming the event.
		// On the confirm field it clears focus, hides the keyboard and returns false, leaving the
		// event unconsumed.
		switch (source.getId()) {
			case R.id.dashboard_direct_link_admin_pw:
				newPassword.requestInputFocus(this.getActivity(),false);
				return true;

			case R.id.dashboard_direct_link_new_pw:
				confirmPassword.requestInputFocus(this.getActivity(),false);
				return true;

			case R.id.dashboard_direct_link_new_pw_again:
				confirmPassword.clearFocus();
				KeyboardUtils.hideKeyboard(this.getActivity());
				return false;
		}
		return false;
	}

	@Override
	public String getServiceName() {
		return "DirectLinkSettingsFragment";
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_dashboard_direct_link_settings;
	}

	@Override
	public int getTitleResId() {
		return R.string.str_settings_direct_link_setup;
	}

	/**
	 * The gateway status hooks are empty, so availability changes do not affect this screen.
	 */
	@Override
	public void onGatewayNotAvailable() {

	}

	@Override
	public void onGatewayReady() {

	}

	@Override
	public void onGatewayNotConnected() {

	}

}
