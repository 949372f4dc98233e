/*
 * Builds a modal picker dialog whose body depends on the picker type: one wheel over an option
 * list, or an hour wheel, a colon and a minute wheel for time. The constructor does all the work:
 * it inflates the dialog layout, fills the body from the given option lists, adds OK and Cancel
 * buttons and creates the AlertDialog. Callers then set a title and a confirm callback, call
 * show(), and read the chosen values in the callback through getPickers(). Every NumberPicker is
 * restyled through reflection so the wheel text and divider match the dialog.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.navigation.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavofen.ecogenie.ui.beep.scheduler.model.OptionList;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.PageNavigator;
import com.quavofen.nextenergy.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Number picker dialog variant.
 */
public class PickerDialog {

    /**
     * Chooses both the body that populateBody builds and the child positions getPickers reads
     * back; Custom builds the same single list wheel as Fan.
     */
    public enum PickerType {
        Time,
        Temperature,
        ACMode,
        Fan,
        Custom,
    }

    public interface DialogCallback {
        void onDialogResult(PickerDialog dialog);
    }

    private Context context;
    private PickerType pickerType;
    LinearLayout bodyLayout;
    TextView titleView;
    AlertDialog.Builder builder;
    /**
     * Time reads two lists, hours at index 0 and minutes at index 1; every other type reads only
     * index 0, so at least that many lists must be passed.
     */
    ArrayList<OptionList> items;
    AlertDialog dialog;
    View dialogView;
    DialogCallback cancelListener;
    DialogCallback confirmListener;

    /**
     * The dialog is fully built before this returns, so the type and lists cannot change its body
     * later; title and listeners can still be set because they are applied to views or read at
     * click time.
     */
    public PickerDialog(Context context, PickerType type, OptionList... items) {
        this.context = context;
        this.pickerType = type;
        this.items = new ArrayList<>(Arrays.asList(items));

        setupDialog();
    }

    private void createDialog() {
        dialog = builder.create();
    }

    /**
     * Creates a picker instance for AC mode selection.
     * @return picker view
     */
    private View createModePicker() {
        // Wheel values are plain indexes into the key list, so the selected index is the value;
        // for example four modes give the range 0..3.
        NumberPicker picker = createNumberPicker();
        picker.setMinValue(0);
        picker.setMaxValue(this.items.get(0).getKeys().size() - 1);
        picker.setValue(this.items.get(0).getSelectedIndex());
        picker.setDisplayedValues(this.items.get(0).getKeys().toArray(new String[0]));
        picker.setWrapSelectorWheel(true);
        return picker;
    }

    /**
     * Creates a picker instance for fan speed selection.
     * @return picker view
     */
    private View createFanPicker() {
        NumberPicker picker = createNumberPicker();
        picker.setMinValue(0);
        picker.setMaxValue(this.items.get(0).getKeys().size() - 1);
        picker.setValue(this.items.get(0).getSelectedIndex());
        picker.setDisplayedValues(this.items.get(0).getKeys().toArray(new String[0]));
        picker.setWrapSelectorWheel(true);
        return picker;
    }

    /**
     * Creates a picker instance for temperature selection.
     * @return picker view
     */
    private View createTemperaturePicker() {
        // The bounds come from the second element of the first and last entries, so the keys must
        // be ordered by temperature; for example entries ending in "16" and "30" give the range
        // 16..30.
        final int minTemp = Integer.parseInt(this.items.get(0).getEntry(0)[1]);
        final int maxTemp = Integer.parseInt(this.items.get(0).getEntry(this.items.get(0).getKeys().size()-1)[1]);

        NumberPicker picker = createNumberPicker();
        picker.setMinValue(minTemp);
        picker.setMaxValue(maxTemp);
        // The selected index is shifted by the minimum to land on a wheel value: with a minimum of
        // 16, index 2 becomes 18. Readers subtract the minimum to get back an index.
        picker.setValue(this.items.get(0).getSelectedIndex() + minTemp);
        picker.setDisplayedValues(this.items.get(0).getKeys().toArray(new String[0]));
        picker.setWrapSelectorWheel(true);
        return picker;
    }

    /**
     * Creates picker instances for time selection.
     * @return picker view
     */
    private View[] createTimePickers() {

        NumberPicker hourPicker = createNumberPicker();
        NumberPicker minutePicker = createNumberPicker();

        // add a colon separator
        TextView colon = new TextView(this.context);
        colon.setText(":");
        colon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        colon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Converts 8dp to pixels; on a screen with density 2.0 the colon gets 16px of padding on
        // each side.
        int colonPadding = (int)(context.getResources().getDisplayMetrics().density * 8);
        colon.setPadding(colonPadding, colonPadding, colonPadding, colonPadding);

        // configure value ranges and arrays
        OptionList hourItems = items.get(0);
        OptionList minutesItems = items.get(1);

        // Hour and minute bounds are parsed from the first element of the first and last entries
        // of each list.
        hourPicker.setMinValue(Integer.parseInt(hourItems.getEntry(0)[0]));
        hourPicker.setMaxValue(Integer.parseInt(hourItems.getEntry(hourItems.getKeys().size() - 1)[0]));
        hourPicker.setDisplayedValues(hourItems.getKeys().toArray(new String[0]));
        hourPicker.setValue(hourItems.getSelectedIndex());

        minutePicker.setMinValue(Integer.parseInt(minutesItems.getEntry(0)[0]));
        minutePicker.setMaxValue(Integer.parseInt(minutesItems.getEntry(minutesItems.getKeys().size() - 1)[0]));
        minutePicker.setDisplayedValues(minutesItems.getKeys().toArray(new String[0]));
        minutePicker.setValue(minutesItems.getSelectedIndex());

        // The order must match getPickers, which reads the wheels at child positions 0 and 2 and
        // skips the colon at 1.
        return new View[] { hourPicker, colon, minutePicker };
    }

    /**
     * Configures a dialog instance for the specified number picker variant.
     */
    private void setupDialog() {
        builder = new AlertDialog.Builder(this.context);
        // The inflated layout must contain views tagged "dialogBody" and "title", or the later
        // lookups return null.
        dialogView = PageNavigator.inflateView(this.context, R.layout.view_component_beep_scheduler_config_dialog);
        bodyLayout = dialogView.findViewWithTag("dialogBody");

        builder.setView(dialogView);
        // The body and buttons go onto the builder before createDialog, because the builder's
        // settings are applied when create() runs.
        populateBody();
        setupButtons();
        createDialog();
    }

    /**
     * Creates a numberPicker instance and sets its size constraint and
     * default divider background.
     * @return newly created picker instance
     */
    private NumberPicker createNumberPicker() {
        NumberPicker picker = new NumberPicker(this.context);
        picker.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Font size must be set by retrieving the inner EditText instance
        for (int i = 0; i < picker.getChildCount(); i++) {
            View pickerChild = picker.getChildAt(i);
            if (pickerChild instanceof EditText) {
                // Find the EditText used by the picker instance.
                EditText editText = (EditText)pickerChild;
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                /// Set wheel text size and divider
                try {
                    // Extract the paint field configured in NumberPicker which
                    // is used to draw the selector wheel text.
                    Field selectorWheelPaintField = NumberPicker.class.getDeclaredField(
                            "mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint)selectorWheelPaintField.get(picker);
                    // Copy the text size from the currently used EditText instance.
                    paint.setTextSize(editText.getTextSize());
                    // Assign the modified paint back to the picker.
                    selectorWheelPaintField.set(picker, paint);
                    selectorWheelPaintField.setAccessible(false);

                    // Replace the selection divider drawable.
                    Field dividersField = NumberPicker.class.getDeclaredField(
                            "mSelectionDivider");
                    dividersField.setAccessible(true);
                    dividersField.set(picker, ContextCompat.getDrawable(context, R.drawable.picker_dialog_divider));
                    dividersField.setAccessible(false);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Only the first EditText child is styled.
                break;

            }
        }

        return picker;
    }

    /**
     * Sets up and configures dialog buttons.
     */
    private void setupButtons() {
        titleView = dialogView.findViewWithTag("title");
        // The listener is looked up when the button is pressed, so setConfirmListener works after
        // construction; with no listener the button only closes the dialog.
        builder.setPositiveButton(context.getResources().getString(R.string.str_general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onDialogResult(PickerDialog.this);
                }
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.str_general_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null) {
                    cancelListener.onDialogResult(PickerDialog.this);
                }
            }
        });
    }

    /**
     * Assigns the body to the dialog pop up container
     */
    private void populateBody() {
        switch (pickerType) {
            case ACMode:
                bodyLayout.addView(createModePicker());
                break;
            case Fan:
                bodyLayout.addView(createFanPicker());
                break;
            case Time:
                for (View timePickerView : createTimePickers()) {
                    bodyLayout.addView(timePickerView);
                }
                break;
            case Temperature:
                bodyLayout.addView(createTemperaturePicker());
                break;
            case Custom:
                bodyLayout.addView(createFanPicker());
                break;
        }
    }

    /**
     * Sets the dialog title text
     * @param text text to use for the title
     */
    public void setTitle(String text) {
        // titleView is looked up in setupButtons during construction, so the title can be set any
        // time before or after show().
        titleView.setText(text);
    }

    /**
     * Displays the managed dialog
     */
    public void show() {
        dialog.show();
    }

    public void setConfirmListener(DialogCallback callback) {
        confirmListener = callback;
    }

    /**
     * @return collection of NumberPicker instance(s) contained within this instance.
     */
    public NumberPicker[] getPickers() {
        // The positions mirror populateBody. For the list types getValue() is an index into the
        // keys; for Temperature it is the index plus the first temperature.
        switch (pickerType) {
            case ACMode:
                return new NumberPicker[] { (NumberPicker)bodyLayout.getChildAt(0) };
            case Fan:
                return new NumberPicker[] { (NumberPicker)bodyLayout.getChildAt(0) };
            case Time:
                return new NumberPicker[] { (NumberPicker)bodyLayout.getChildAt(0), (NumberPicker)bodyLayout.getChildAt(2) };
            case Temperature:
                return new NumberPicker[] { (NumberPicker)bodyLayout.getChildAt(0) };
            case Custom:
                return new NumberPicker[] { (NumberPicker)bodyLayout.getChildAt(0) };
        }
        return null;
    }

}
