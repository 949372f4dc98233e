/*
 * Wraps a name-entry row made of a validated text field and a save button. Tapping save calls the
 * NameEditorListener's onSave, then clears focus and hides the keyboard; an editor action does the
 * same without saving. Default rules require a non-whitespace first character and apply a
 * MaxLengthRule of 20 with flag LE, and callers may replace them through getNameEditor.
 */
package com.quavofen.ecogenie.ui.devicesetting.layout;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.util.KeyboardUtils;

import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.ecogenie.widget.edittext.rule.MaxLengthRule;
import com.quavofen.nextenergy.R;

public class NameEditorPanel implements View.OnClickListener, RegexEditText.OnRegexEditorActionListener {
    private RegexEditText nameEditor;
    private TextView saveButton;
    /**
     * Must be an Activity, since it is cast to one to hide the keyboard.
     */
    private Context context;

    /**
     * Must be set through setListener before the save button is tapped.
     */
    NameEditorListener listener;

    public NameEditorPanel(Context context, View contentView) {
        this.context = context;
        bindViews(contentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dashboard_name_settings_ok:
                // onSave runs before focus is cleared and the keyboard hidden, so it reads the
                // text as typed.
                listener.onSave();
                nameEditor.clearFocus();
                KeyboardUtils.hideKeyboard((Activity) context);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction2(RegexEditText regexEditText, int actionId, KeyEvent event) {
        regexEditText.clearFocus();
        KeyboardUtils.hideKeyboard((Activity) context);
        return false;
    }

    private void bindViews(View contentView) {
        nameEditor = contentView.findViewById(R.id.fragment_dashboard_name_settings_rex_et);

        saveButton = contentView.findViewById(R.id.dashboard_name_settings_ok);
        saveButton.setOnClickListener(this);

        FormatRule emptyRule = new FormatRule();
        emptyRule.setPattern("^\\S[\\w\\d\\s\\S]{0,}$", context.getString(R.string.str_error_empty_input_message));
        nameEditor.setFormatRules(
            new FormatRule[]{emptyRule,
                new MaxLengthRule(20,
                    FormatRule.RuleFlag.LE,
                    context.getResources().getString(R.string.str_error_char_upper_bound_message))});
        nameEditor.setOnRegexEditorActionListener(this);
    }

    public RegexEditText getNameEditor() {
        return nameEditor;
    }

    public String getInputText() {
        return nameEditor.getInputString();
    }

    public void setInputText(String text) {
        nameEditor.setInputString(text);
    }

    /**
     * Both title setters do nothing when no editor was found in the content view.
     */
    public void setTitleText(String title) {
        if (nameEditor != null) {
            nameEditor.setTitle(title);
        }
    }

    public void setTitleRes(int resId) {
        if (nameEditor != null) {
            nameEditor.setTitle(resId);
        }
    }

    /**
     * Switches the save button and the text field together, so a disabled panel accepts neither
     * typing nor saving.
     */
    public void setControlsEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        nameEditor.setEnabled(enabled);
    }

    public void setListener(NameEditorListener nameEditorListener) {
        listener = nameEditorListener;
    }

    public interface NameEditorListener {
        void onSave();
    }
}
