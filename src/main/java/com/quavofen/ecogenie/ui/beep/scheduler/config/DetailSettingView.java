/*
 * Builds a column of setting buttons for a schedule from a capability bit mask and lets the user
 * change each one through a picker dialog. The constructor splits the mask into single bits and
 * adds a ButtonComponent for each known bit: 1 for temperature, 2 for AC mode and 4 for fan level.
 * Each button is created with its bit and later looked up with getComponent(bit). A click reads
 * the bit from the view's tag and opens the matching PickerDialog. On confirm, the picked index is
 * stored in the component's option list and every component is refreshed. The selected mode
 * decides, through BeepCapabilities and deviceCapabilities, whether the temperature and fan
 * buttons are enabled, and this is applied on every onShow and after each mode pick.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.config;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.beep.BeepCapabilities;
import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.ecogenie.ui.beep.scheduler.model.OptionList;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.ComponentPage;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.PageNavigator;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.ButtonComponent;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.PickerDialog;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.ScheduleComponent;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;

public class DetailSettingView extends ComponentPage implements View.OnClickListener{

    /**
     * The root cast to LinearLayout, to which buttons are appended in ascending bit order.
     */
    LinearLayout container;
    /**
     * The device's capability mask, checked against the current mode to decide whether temperature
     * and fan can be set.
     */
    int deviceCapabilities;
    ArrayList<Integer> capabilityBits = new ArrayList<Integer>();

    public DetailSettingView(HTIRScheduleActivityV2 activity, View root, int capabilities, int deviceCapabilities){
        super(activity, root);
        this.container = (LinearLayout) root;
        this.deviceCapabilities = deviceCapabilities;
        // split the capability mask into its single set bits
        int total = 0;
        int bit = 0;
        // Walks the bits from the lowest upward and stops once the set bits found add up to the
        // mask, so 5 (binary 101) gives [1, 4]. A mask of zero or less yields no bits.
        while(capabilities > total ){
            int target = (1 << bit) & capabilities;
            if(target == 0){
                bit++;
                continue;
            }
            capabilityBits.add(target);
            total += target;
            bit++;
        }
        buildItemViews();
    }

    /**
     * The mode is the numeric label of the selected entry in the mode component.
     */
    private void applyItemState(int mode){
        this.setTemperatureEnabled(BeepCapabilities.isTemperatureSupported(deviceCapabilities, mode));
        this.setFanEnabled(BeepCapabilities.isFanLevelSupported(deviceCapabilities,mode));
    }

    /**
     * A missing mode component or a non-numeric label is caught and logged, which leaves both
     * buttons as they were.
     */
    private void initCapability() {
        try {
            applyItemState(Integer.valueOf(
                    getComponent(2).getItem(0).getSelectedLabel()));
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.errorTagged("Beep",  "DetailConfigSettingSchedulerBasicNavigateViewV2::initCapability(): " + e.getMessage());
        }
    }

    private void buildItemViews(){
        OptionList optionList;
        for(int currentCap : capabilityBits){
            optionList = new OptionList();
            final ButtonComponent button;
            switch (currentCap){
                case 1:
                    button = new ButtonComponent(getContext(), 1);
                    button.addItem(optionList);
                    button.setTitle(getContext().getString(R.string.str_general_temperature));
                    button.setText("%s%s");
                    // Shows the first string of the selected entry followed by a degree sign, so
                    // an entry starting with "24" is shown as "24°".
                    button.setValuesProvider(new ScheduleComponent.ValuesProvider() {
                        @Override
                        public String[] get() {
                            return new String[]{ button.getItem(0).getEntry(button.getItem(0).getSelectedIndex())[0], Character.toString('\u00B0')};
                        }
                    });
                    button.setClickListener(this);
                    addComponent(button, container);
                    break;


                case 2:
                    button = new ButtonComponent(getContext(), 2);
                    button.addItem(optionList);
                    button.setTitle(getContext().getString(R.string.str_control_aircon_mode));
                    button.setText("%s");
                    button.setValuesProvider(new ScheduleComponent.ValuesProvider() {
                        @Override
                        public String[] get() {
                            return new String[]{button.getItem(0).getEntry(button.getItem(0).getSelectedIndex())[0]};
                        }
                    });
                    button.setClickListener(this);
                    addComponent(button, container);
                    break;
                case 4:
                    button = new ButtonComponent(getContext(), 4);
                    button.addItem(optionList);
                    button.setTitle(getContext().getString(R.string.str_control_fan_level));
                    button.setText(getContext().getString(R.string.str_control_fan_level) + " %s");
                    button.setValuesProvider(new ScheduleComponent.ValuesProvider() {
                        @Override
                        public String[] get() {
                            return new String[]{button.getItem(0).getEntry(button.getItem(0).getSelectedIndex())[0]};
                        }
                    });
                    button.setClickListener(this);
                    addComponent(button, container);
                    break;

                // Bits other than 1, 2 and 4 get no button.
                default:
                    break;
            }
        }
    }

    @Override
    public void notifyListener() {
        super.notifyListener();

        // Refreshing recomputes each button's text from its values provider, so the new selection
        // is displayed.
        for (ScheduleComponent component : getComponents().values()) {
            component.refresh();
        }
    }


    @Override
    public void onShow() {
        // hide the top bar's function button
        getActivity().getTopBar().setVisibility(View.GONE);

        // clear back handler
        getActivity().getNavigator().setBackHandler(null);
        // Runs on every show so that the temperature and fan buttons match the currently selected
        // mode.
        initCapability();
    }

    @Override
    public void onClick(View v) {
        PageNavigator.disableClicksBriefly(v);
        // The clicked view's tag must be an Integer holding the capability bit, otherwise the cast
        // throws.
        int capability = (Integer) v.getTag();
        final int cap = capability;
        switch (cap) {
            case 1:
                PickerDialog temperatureDialog = new PickerDialog(getContext(),
                        PickerDialog.PickerType.Temperature, getComponent(cap).getItem(0));
                temperatureDialog.setTitle(getComponent(cap).getTitle());
                temperatureDialog.setConfirmListener(new PickerDialog.DialogCallback() {
                    @Override
                    public void onDialogResult(PickerDialog dialog) {
                        NumberPicker mainPicker = dialog.getPickers()[0];
                        // The picker value minus 16 gives the list index, so a value of 24 selects
                        // index 8.
                        getComponent(cap).getItem(0).setSelectedIndex(mainPicker.getValue() - 16);
                        notifyListener();
                    }
                });
                temperatureDialog.show();
                break;
            case 2:
                PickerDialog modeDialog = new PickerDialog(getContext(),
                        PickerDialog.PickerType.ACMode,
                        getComponent(cap).getItem(0));
                modeDialog.setTitle(getComponent(cap).getTitle());
                modeDialog.setConfirmListener(new PickerDialog.DialogCallback() {
                    @Override
                    public void onDialogResult(PickerDialog dialog) {
                        NumberPicker pickerValue = dialog.getPickers()[0];
                        OptionList modeItem = getComponent(cap).getItem(0);
                        // The picker value is used directly as the index. The new mode's label,
                        // which must be numeric, then decides again which buttons are enabled.
                        modeItem.setSelectedIndex(pickerValue.getValue());
                        applyItemState(Integer.valueOf(modeItem.getSelectedLabel()));
                        notifyListener();
                    }
                });
                modeDialog.show();
                break;
            case 4:
                PickerDialog speedDialog = new PickerDialog(getContext(),
                        PickerDialog.PickerType.Fan,
                        getComponent(cap).getItem(0));
                speedDialog.setTitle(getComponent(cap).getTitle());
                speedDialog.setConfirmListener(new PickerDialog.DialogCallback() {
                    @Override
                    public void onDialogResult(PickerDialog dialog) {
                        NumberPicker speedPicker = dialog.getPickers()[0];
                        getComponent(cap).getItem(0).setSelectedIndex(speedPicker.getValue());
                        notifyListener();
                    }
                });
                speedDialog.show();
                break;

        }
    }

    /**
     * Loads each given list's keys, labels and selection into the component's item at the same
     * position, then refreshes once. The component for cap must exist and must hold at least as
     * many items as are passed, and buttons built here hold one item each.
     */
    public void setConfigItems(int cap, OptionList... items) {
        for (int i = 0; i < items.length; i++) {
            getComponent(cap).getItem(i).setLists(items[i].getKeys(), items[i].getLabels());
            getComponent(cap).getItem(i).setSelectedIndex(items[i].getSelectedIndex());
        }
        getComponent(cap).refresh();
    }

    private void setTemperatureEnabled(boolean enabled) {
        // This component is absent when the mask had no temperature bit, so there is nothing to
        // enable or disable.
        if (getComponent(1) == null) {
            return;
        }
        //Set button Normal or in DISABLED mode
        ((ButtonComponent)getComponent(1)).setButtonEnabled(enabled);
        if(!enabled) {
            // Disabling resets the selection to index 10, while enabling keeps the current
            // selection.
            getComponent(1).getItem(0).setSelectedIndex(0x000a);
        }
    }

    private void setFanEnabled(boolean enabled) {
        if (getComponent(4) == null) {
            return;
        }
        //Set button Normal or in DISABLED mode
        ((ButtonComponent)getComponent(4)).setButtonEnabled(enabled);
        if(!enabled) {
            // Disabling resets the fan level to its first entry.
            getComponent(4).getItem(0).setSelectedIndex(0x0000);
        }
    }
}
