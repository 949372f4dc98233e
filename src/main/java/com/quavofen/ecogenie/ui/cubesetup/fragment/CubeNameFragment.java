/*
 * Lets the user pick one of three preset cube names or switch to a custom text field, storing the
 * choice on CubeSetupFlowActivity. Selecting an option restyles all three, records the tapped
 * view's id as the activity's step index, and for a preset writes its label as the device name and
 * hides the custom field. The "other" option shows the custom field and focuses it. On next, a
 * visible custom field must pass its format rules; otherwise a stored preset name is required, or
 * an alert shows. The stored step index lets a recreated view reselect the earlier option, and
 * onDestroy clears both the index and the name.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;

/**
 * Setup step in which the user picks a preset name for the cube or types a custom one.
 */
public class CubeNameFragment extends BaseFlowFragment implements View.OnClickListener {

    private TextView livingRoomOption;
    private TextView doorWayOption;
    private TextView otherOption;

    /**
     * Used only to find the option whose id matches the stored step index when the view is
     * rebuilt.
     */
    private TextView[] optionViews;
    private RegexEditText customNameInput;

    /**
     * Selected options get the highlighted background and black text. Unselected ones take the
     * option color from resources, through Activity.getColor on API 23 and later and the older
     * Resources.getColor below that.
     */
    private void setOptionSelected(TextView optionView, boolean selected) {
        if (selected) {
            optionView.setBackgroundResource(R.drawable.bg_set_cube_name_select);
            optionView.setTextColor(Color.BLACK);
        } else {
            optionView.setBackgroundResource(R.drawable.bg_set_cube_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                optionView.setTextColor(getActivity().getColor(R.color.set_cube_name_options));
            } else {
                optionView.setTextColor(getResources().getColor(R.color.set_cube_name_options));
            }
        }
    }

    /**
     * Wires the options and custom-field rules before restoring the earlier selection, because
     * restoring calls onOptionClicked, which styles these views and may show the field.
     */
    private void initViews(View rootView) {
        setupHeader(rootView);

        livingRoomOption = rootView.findViewById(R.id.fragment_flow_set_cube_name_option_living_room);
        doorWayOption = rootView.findViewById(R.id.fragment_flow_set_cube_name_option_door_way);
        otherOption = rootView.findViewById(R.id.fragment_flow_set_cube_name_option_other);

        livingRoomOption.setOnClickListener(this);
        doorWayOption.setOnClickListener(this);
        otherOption.setOnClickListener(this);

        customNameInput = rootView.findViewById(R.id.fragment_flow_set_cube_name_rex_et);
        FormatRule notEmptyRule = new FormatRule();
        // Requires the first character to be non-whitespace, and the rest may be anything. Empty
        // text and " abc" fail, while "a" and "a b" pass.
        notEmptyRule.setPattern("^\\S[\\w\\d\\s\\S]{0,}$", getString(R.string.str_error_empty_input_message));
        customNameInput.setFormatRules(new FormatRule[]{
                notEmptyRule,
                new ByteLengthRule(18, getResources().getString(R.string.str_error_char_upper_bound_message))
        });

        optionViews = new TextView[]{livingRoomOption, doorWayOption, otherOption};

        // Copies the progress dot count and header icon from the host flow so this step matches
        // the others.
        if (getActivity() instanceof BaseFlowActivity) {
            setDotCount(((BaseFlowActivity) getActivity()).getDotCount());
            setHeaderIconRes(((BaseFlowActivity) getActivity()).getHeaderIconRes());
        }

        // check previous state
        if (getActivity() instanceof CubeSetupFlowActivity) {
            // The step index holds a view id written by onOptionClicked, not a list position.
            // onDestroy resets it to -1, so a fresh flow skips the restore.
            int index = ((CubeSetupFlowActivity) getActivity()).getStepIndex();
            if (index > 0) {
                for (TextView view : optionViews) {
                    if (view != null && view.getId() == index) {
                        // Showing the field first means onOptionClicked finds it already visible
                        // and does not show it or request focus again.
                        if (view.getId() == R.id.fragment_flow_set_cube_name_option_other) {
                            setCustomNameVisible(true);
                        }

                        onOptionClicked(view);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Deselects all three options before selecting the tapped one, so exactly one looks active.
     * The label text becomes the device name for the preset options.
     */
    private void onOptionClicked(View view) {
        setOptionSelected(livingRoomOption, false);
        setOptionSelected(doorWayOption, false);
        setOptionSelected(otherOption, false);

        TextView optionView = (TextView) view;
        setOptionSelected(optionView, true);
        String optionName = optionView.getText().toString();

        // Without a CubeSetupFlowActivity host, only the styling changes and nothing is stored.
        if (getActivity() instanceof CubeSetupFlowActivity) {
            ((CubeSetupFlowActivity) getActivity()).setStepIndex(view.getId());

            // Choosing "other" leaves any earlier preset name in place. At next, the visible
            // custom field takes priority over it.
            if (view.getId() == R.id.fragment_flow_set_cube_name_option_other) {
                if (customNameInput.getVisibility() != View.VISIBLE) {
                    setCustomNameVisible(true);
                }
            } else {
                ((CubeSetupFlowActivity) getActivity()).setDeviceName(optionName);
                // Hiding the field makes the next button fall back to the stored preset name.
                setCustomNameVisible(false);
            }
        }
    }

    /**
     * Showing the field also asks the input to take focus through the activity. Hiding does not
     * touch focus.
     */
    private void setCustomNameVisible(boolean on) {
        if (on) {
            customNameInput.setVisibility(View.VISIBLE);
            customNameInput.requestInputFocus(getActivity(), true);
        } else {
            customNameInput.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_flow_set_cube_name_option_living_room:
            case R.id.fragment_flow_set_cube_name_option_door_way:
            case R.id.fragment_flow_set_cube_name_option_other:
                onOptionClicked(v);
                break;
            // Field visibility decides where the name comes from: the custom text, after it passes
            // both rules, or the preset name already stored by onOptionClicked. With neither, an
            // empty-name alert is shown.
            case R.id.fragment_flow_set_cube_name_next_tv:
                if (getActivity() instanceof CubeSetupFlowActivity) {
                    // Check select option
                    if (customNameInput.getVisibility() == View.VISIBLE) {
                        // For custom name
                        if (customNameInput.isValid()) {
                            ((CubeSetupFlowActivity) getActivity()).setDeviceName(customNameInput.getInputString());
                            ((CubeSetupFlowActivity) getActivity()).openNext(this, null);
                        }
                    } else {
                        // For option name
                        if (((CubeSetupFlowActivity) getActivity()).getDeviceName() != null) {
                            ((CubeSetupFlowActivity) getActivity()).openNext(this, null);
                        } else {
                            // Show error
                            showAlert(R.string.str_error_empty_name_message, null);
                        }
                    }
                }
                break;
            // Other clicks, such as the help icon wired to this listener in onCreateView, go to
            // the base fragment.
            default:
                super.onClick(v);

        }
    }

    /**
     * The title and next label are set only for positive resource ids. Unlike the other steps,
     * nothing is hidden when they are unset. initViews runs last, after the header views are
     * bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flow_set_cube_name, container, false);

        TextView titleTextView = rootView.findViewById(R.id.fragment_flow_set_cube_name_title_tv);
        nextText = (TextView) rootView.findViewById(R.id.fragment_flow_set_cube_name_next_tv);

        if (titleResId > 0) {
            titleTextView.setText(titleResId);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        }

        nextText.setOnClickListener(this);

        helpIcon = (TintableImageView) rootView.findViewById(R.id.fragment_flow_base_help_iv);
        helpIcon.setOnClickListener(this);

        // The help icon is made visible only when helpVisible is set. Otherwise it keeps its
        // layout visibility.
        if (helpVisible) {
            helpIcon.setVisibility(View.VISIBLE);
        }

        initViews(rootView);

        return rootView;
    }

    /**
     * Clears the stored index and name so a later pass through this step starts with nothing
     * selected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() instanceof CubeSetupFlowActivity) {
            // Reset state
            ((CubeSetupFlowActivity) getActivity()).setStepIndex(-1);
            ((CubeSetupFlowActivity) getActivity()).setDeviceName(null);
        }
    }

    /**
     * Limits the custom name by encoded byte count rather than character count.
     */
    public class ByteLengthRule extends FormatRule {

        int maxBytes;
        String message;

        /**
         * @param maxBytes maximum length of the input in bytes
         * @param message  error message
         */
        public ByteLengthRule(int maxBytes, String message) {
            this.maxBytes = maxBytes;
            this.message = message;
        }

        @Override
        public boolean isValid(CharSequence input) {
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // characters cost more than one byte. Six three-byte characters make 18 bytes and
            // pass; seven make 21 and fail.
            return input.toString().getBytes().length <= maxBytes;
        }

        @Override
        public String getMessage() {
            return this.message;
        }
    }
}
