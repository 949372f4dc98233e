/*
 * Runs a setup step where the cube's barcode is typed by hand instead of scanned. The text field
 * accepts input that matches either the long or the short code pattern from
 * BarcodeCaptureActivity. On tapping next, the text is wrapped in a QR-format Barcode and resolved
 * by BarcodeCaptureActivity.resolveDeviceName. A null result shows an invalid-barcode alert.
 * Otherwise the resolved name is passed to the host BaseFlowActivity's openNext in a bundle under
 * "cubeName".
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.log.AppLog;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.barcode.BarcodeCaptureActivity;

/**
 * Setup step in which the user types the cube's barcode by hand.
 */
public class BarcodeInputFragment extends BaseFlowFragment implements View.OnClickListener {
    private static final String TAG = "CubeSetup";

    private RegexEditText inputField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flow_input_barcode, container, false);

        TextView titleTextView = rootView.findViewById(R.id.fragment_flow_input_barcode_title_tv);
        inputField = rootView.findViewById(R.id.fragment_flow_input_barcode_rex_et);

        // Both rules carry the same error text, so the user sees one message whichever pattern is
        // closer.
        FormatRule[] rules = new FormatRule[2];

        FormatRule rule = new FormatRule();
        rule.setPattern(BarcodeCaptureActivity.getLongCodePattern(), getActivity().getString(R.string.str_input_invalid_barcode));
        rules[0] = rule;
        rule = new FormatRule();
        rule.setPattern(BarcodeCaptureActivity.getShortCodePattern(), getActivity().getString(R.string.str_input_invalid_barcode));
        rules[1] = rule;

        // OR mode makes the field valid when either pattern matches, so both code lengths are
        // accepted.
        inputField.applyFormatRules(rules, RegexEditText.MatchMode.OR);

        setupHeader(rootView);

        nextText = (TextView) rootView.findViewById(R.id.fragment_flow_input_barcode_next_tv);

        // A zero or negative resource id means no title was configured, so the view is hidden
        // rather than left with layout text.
        if (titleResId > 0) {
            titleTextView.setText(titleResId);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        nextText.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_flow_input_barcode_next_tv:
                // Nothing happens unless the host can open the next step and the text passes the
                // format rules.
                if (getActivity() instanceof BaseFlowActivity && inputField.isValid()) {
                    Bundle bundle = new Bundle();
                    String barcode = buildCubeBarcode();
                    // Text can match a pattern and still fail resolution, so this second check is
                    // needed before moving on.
                    if (barcode == null) {
                        showAlert(R.string.str_input_invalid_barcode, null);
                        break;
                    }
                    AppLog.info(TAG, "cube name: " + barcode);
                    bundle.putString("cubeName", barcode);

                    ((BaseFlowActivity) getActivity()).openNext(this, bundle);
                }
                break;
        }
    }

    /**
     * Lets typed text reuse the Barcode-based resolver by filling a QR_CODE Barcode's rawValue
     * with it. Returns whatever resolveDeviceName returns, including null.
     */
    private String buildCubeBarcode() {
        AppLog.info(TAG, "input barcode");
        Barcode cube = new Barcode();
        cube.format = Barcode.QR_CODE;
        cube.rawValue = inputField.getInputString();
        return BarcodeCaptureActivity.resolveDeviceName("J*", cube);
    }
}
