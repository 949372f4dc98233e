/*
 * A panel with discomfort, temperature and humidity texts, which callers fill through the three
 * getters, and an add button whose clicks go to the RemoteControllerListener. setOnLoadingView
 * disables the button while loading and enables it again afterwards.
 */
package com.quavofen.ecogenie.ui.beep.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavofen.nextenergy.R;

public class RemoteControllerView extends LinearLayout implements View.OnClickListener {

    private TextView discomfortText;
    private TextView temperatureText;
    private TextView humidityText;
    private Button addButton;

    private RemoteControllerListener listener = null;

    public interface RemoteControllerListener {
        public void onAddRequested();
    }

    public RemoteControllerView(Context context) {
        this(context, null, 0);
    }

    /**
     * The listener is set only through this constructor, after the layout is built. Without it,
     * clicks are ignored.
     */
    public RemoteControllerView(Context context, RemoteControllerListener l) {
        this(context);
        this.listener = l;
    }

    public RemoteControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.remote_controller_none, null);

        discomfortText = v.findViewById(R.id.textview_discomfort);
        temperatureText = v.findViewById(R.id.textview_value_temp);
        humidityText = v.findViewById(R.id.textview_value_humidity);
        TextView diagramText = v.findViewById(R.id.textview_diagram);
        addButton = v.findViewById(R.id.button_add);
        addButton.setOnClickListener(this);
        addView(v);
    }

    public TextView getTextDiscomfort() {
        return discomfortText;
    }

    public TextView getTextHumidity() {
        return humidityText;
    }

    public TextView getTextTemperature() {
        return temperatureText;
    }

    /**
     * Clicks from any view other than addButton are ignored, and so are all clicks when no
     * listener was given.
     */
    @Override
    public void onClick(View view) {
        if (this.listener != null) {
            if (view == addButton) {
                listener.onAddRequested();
            }
        }
    }

    /**
     * enabled means loading is in progress, so the button state is its inverse: true disables add
     * and false enables it.
     */
    public void setOnLoadingView(boolean enabled) {
        if (enabled) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }
    }
}
