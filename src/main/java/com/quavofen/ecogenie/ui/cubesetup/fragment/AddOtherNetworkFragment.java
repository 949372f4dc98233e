/*
 * Lets the user join a Wi-Fi network that scanning did not find. The user types its SSID, picks a
 * security type from a combo box, and enters a password when WPA is chosen. Format rules check
 * both fields. On the next button the SSID is validated, and the password too while its field is
 * visible. The values are then wrapped into a Result.ScanResult and handed to the gateway's
 * connectWiFi with the inherited connectCallback. The gateway comes from CubeSetupFlowActivity
 * when that activity is the host. getSsid and getPassword expose the typed values to the
 * WifiPasswordFragment base.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.DialogHelper;
import app.util.KeyboardUtils;

import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.widget.ComboBox;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.parser.Result;

public class AddOtherNetworkFragment extends WifiPasswordFragment implements PopupMenu.OnMenuItemClickListener {
    private ComboBox securityCombo;
    private RegexEditText ssidInput;
    private RegexEditText passwordInput2;
    /**
     * Menu item id of the last chosen security option. It stays 0 until a choice is made, which
     * connectWithCredentials treats as no security.
     */
    private int selectedSecurity;
    private ScrollView scrollView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_add_other_network, container, false);
        final TextView titleTextView = view.findViewById(R.id.fragment_flow_add_other_network_title_tv);
        errorView = view.findViewById(R.id.fragment_flow_err_tv);
        setupHeader(view);

        ssidInput = view.findViewById(R.id.fragment_flow_add_other_network_ssid_rex_et);
        passwordInput2 = view.findViewById(R.id.fragment_flow_add_other_network_password_rex_et);
        securityCombo = view.findViewById(R.id.fragment_flow_add_other_network_security_combobox);
        securityCombo.setOnMenuItemClickListener(this);
        // add some checker
        FormatRule ssidRule = new FormatRule();
        // The SSID must have a length greater than 0.
        ssidRule.setLength(FormatRule.RuleFlag.GT, 0, getString(R.string.str_error_empty_ssid_input_message));
        ssidInput.setFormatRules(new FormatRule[]{ssidRule});
        FormatRule passwordRule = new FormatRule();
        // Accepts any 8 to 63 characters: a 7-character password fails and a 12-character one
        // passes.
        passwordRule.setPattern("^.{8,63}$", getString(R.string.str_general_password_input_error_msg));
        passwordInput2.setFormatRules(new FormatRule[]{passwordRule});
        this.nextText = view.findViewById(R.id.fragment_flow_add_other_network_next_tv);

        // A resource id of 0 or less hides the view instead of setting its text; the next button
        // follows the same rule.
        if (this.titleResId > 0)
            titleTextView.setText(this.titleResId);
        else
            titleTextView.setVisibility(View.GONE);

        if (this.nextResId > 0)
            this.nextText.setText(this.nextResId);
        else
            this.nextText.setVisibility(View.GONE);

        nextText.setOnClickListener(this);
        errorView.setOnClickListener(this);

        // take the gateway from the setup activity
        if (getActivity() instanceof CubeSetupFlowActivity)
            this.gateway = ((CubeSetupFlowActivity) getActivity()).getGateway();

        // If the dialog cannot be created, the exception is only printed and loadingDialog keeps
        // its previous value.
        try {
            this.loadingDialog = DialogHelper.createOptionDialog(getActivity(), null, R.string.str_general_loading_dialog_msg);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setCancelable(false);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
        scrollView = view.findViewById(R.id.fragment_flow_add_other_network_scroll_view);
        final View container1 = (View)ssidInput.getParent();
        // Posted so both heights are measured after layout. When the form is taller than the
        // scroll view, the view scrolls to the bottom after a further 500 ms.
        container1.post(new Runnable() {
            @Override
            public void run() {
                if (container1.getHeight() > scrollView.getHeight()) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 500l);
                }

            }
        });
        return view;
    }

    @Override
    protected String getSsid() {
        return ssidInput.getInputString();
    }

    @Override
    protected String getPassword() {
        return passwordInput2.getInputString();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stored before the switch, so an unknown item id is kept too; it still gets no WPA
        // security.
        this.selectedSecurity = item.getItemId();
        switch (item.getItemId()) {
            case R.id.menu_wifi_security_none:
                // INVISIBLE keeps the field's space in the layout. onClick reads this visibility
                // to decide whether a password is sent.
                passwordInput2.setVisibility(View.INVISIBLE);
                KeyboardUtils.hideKeyboard(getActivity());

                return true;
            case R.id.menu_wifi_security_wpa:
                passwordInput2.setVisibility(View.VISIBLE);

                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_flow_add_other_network_next_tv:
                if (ssidInput.isValid()) {
                    // A hidden password field means an open network, so null is passed. A visible
                    // field must pass its own rule first, or nothing is sent.
                    if (passwordInput2.getVisibility() == View.VISIBLE) {
                        if (passwordInput2.isValid())
                            connectWithCredentials(ssidInput.getInputString(), passwordInput2.getInputString(), null);
                    } else {
                        connectWithCredentials(ssidInput.getInputString(), null, null);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean isLocationRequired() {
        // Clears both inputs as a side effect before deferring to the base class. The null checks
        // cover calls made before onCreateView.
        if (ssidInput != null)
            ssidInput.reset();

        if (passwordInput2 != null)
            passwordInput2.reset();
        return super.isLocationRequired();
    }

    void connectWithCredentials(String ssid, String password, String bssid) {
        // parse security type
        String security = null;

        // Only the WPA choice sets a security string; every other choice leaves it null.
        if (this.selectedSecurity == R.id.menu_wifi_security_wpa) {
            security = "wpa";
        }

        // The result is stored in the scanResult field as well as passed on. bssid is null for
        // calls coming from onClick.
        this.scanResult = new Result.ScanResult(bssid, null, null, null, security, ssid);
        // connect to networks
        this.connectToNetwork(this.scanResult, password);
    }

    // connect to network using wifi connect api
    void connectToNetwork(Result.ScanResult scanResult, String password) {
        // The dialog is only shown while the fragment is attached, but the connect request is sent
        // either way. Its outcome arrives through connectCallback.
        if (isAdded()) {
            this.loadingDialog.show();
        }

        this.gateway.connectWiFi(scanResult, password, this.connectCallback);
    }
}
