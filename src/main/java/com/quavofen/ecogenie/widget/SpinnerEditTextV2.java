package com.quavofen.ecogenie.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Field showing the selected one of a list of options; a tap opens the list to choose another.
 * Each option carries a raw value (an hour, a state code) besides its text.
 */
public class SpinnerEditTextV2 extends AppCompatTextView implements View.OnClickListener {

    private final List<String> texts = new ArrayList<>();
    private final List<Integer> rawData = new ArrayList<>();
    private int selected = -1;

    public SpinnerEditTextV2(Context context) {
        this(context, null);
    }

    public SpinnerEditTextV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void clearOptions() {
        texts.clear();
        rawData.clear();
        selected = -1;
        setText("");
    }

    public void addOption(String text, int raw) {
        texts.add(text);
        rawData.add(raw);
    }

    /** Selects the option at the index; an index outside the list selects nothing. */
    public void setSelected(int index) {
        if (index >= 0 && index < texts.size()) {
            selected = index;
            setText(texts.get(index));
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** The raw value of the selected option, or -1 when none is selected. */
    public int getSelectedRawData() {
        return selected >= 0 ? rawData.get(selected) : -1;
    }

    @Override
    public void onClick(View v) {
        if (texts.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(texts.toArray(new String[0]), selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelected(which);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
