package com.quavofen.ecogenie.ui.beep.scheduler.navigation.component;

import android.content.Context;
import android.widget.EditText;

import com.quavofen.nextenergy.R;

/**
 * Abstraction for an input component
 */
public class InputComponent extends ScheduleComponent {

    EditText input;

    /**
     * Constructor
     * @param context context used to create the view
     * @param id associated id used in callbacks
     */
    public InputComponent(Context context, int id) {
        super(context, id, R.layout.view_component_beep_scheduler_config_input);
        findInput();
    }

    /**
     * Sets a new hint value.
     * @param hint raw string to set as hint
     */
    public void setHint(String hint) {
        input.setHint(hint);
    }

    /**
     * Updates the input's text.
     * @param text raw string to set
     */
    public void setInputText(String text) {
        input.setText(text);
    }

    /**
     * @return current input text content
     */
    public String getInputText() {
        // Returns the text as typed, with no trimming or validation.
        return input.getText().toString();
    }

    /**
     * Looks up the input view.
     */
    void findInput() {
        // The view tagged "input" must be an EditText; any other type fails the cast on
        // assignment.
        this.input = getView().findViewWithTag("input");
    }

}
