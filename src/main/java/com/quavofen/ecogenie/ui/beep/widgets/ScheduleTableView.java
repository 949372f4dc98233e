/*
 * A schedule list panel: a ListView backed by a ScheduleAdapter, plus an empty-state layout with
 * add text and an add button. Both add controls report onAddScheduleClick. Tapping a row looks up
 * its ScheduleGroup in the adapter and reports that group's id. setAdapter hides the empty-state
 * layout when the adapter has rows; showing it again is left to setNoneScheduleLayoutVisible.
 */
package com.quavofen.ecogenie.ui.beep.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.beep.ScheduleAdapter;
import com.quavofen.ecogenie.ui.beep.ScheduleGroup;
import com.quavofen.nextenergy.R;

public class ScheduleTableView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener{

    private ListView listView;

    private LinearLayout noneScheduleLayout;
    private TextView addText;
    private Button addButton;

    public interface ScheduleTableListener {
        void onAddScheduleClick();

        void onScheduleClick(String groupId);
    }

    private ScheduleTableListener listener = null;

    private ScheduleAdapter scheduleAdapter = null;

    /**
     * The base constructor may already have taken the context as listener. This assignment
     * replaces it with the given listener, even when that listener is null.
     */
    public ScheduleTableView(Context context, ScheduleTableListener listener) {
        this(context, null, 0);
        this.listener = listener;
    }

    public ScheduleTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = li.inflate(R.layout.view_schedule_table, null);

        noneScheduleLayout = view.findViewById(R.id.ll_noneScheduleLayout);
        addButton = view.findViewById(R.id.button_add_schedule);
        addText = view.findViewById(R.id.textview_add_schedule);

        listView = view.findViewById(R.id.listview_schedule);

        addText.setOnClickListener(this);
        addButton.setOnClickListener(this);

        listView.setOnItemClickListener(this);
        // Keeps focus on the rows rather than on views inside them.
        listView.setItemsCanFocus(false);

        addView(view);

        if(context instanceof ScheduleTableListener) {
            listener = (ScheduleTableListener)context;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textview_add_schedule || view.getId() == R.id.button_add_schedule) {
            if (listener != null)
                listener.onAddScheduleClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Needs both an adapter and a listener. The item at the position is cast to ScheduleGroup,
        // so the adapter must return ScheduleGroup items.
        if(this.scheduleAdapter != null && this.listener != null) {
            ScheduleGroup group = (ScheduleGroup)this.scheduleAdapter.getItem(position);
            listener.onScheduleClick(group.getGroupId());
            AppLog.debugTagged("Debug", "onItemClick(): " + group.getGroupId());
        }
    }

    public void setAdapter(ScheduleAdapter scheduleAdapter) {
        this.scheduleAdapter = scheduleAdapter;
        if(this.listView != null)
            listView.setAdapter(scheduleAdapter);

        // This only hides the layout: an empty adapter leaves it in whatever visibility it had.
        if(scheduleAdapter.getCount() > 0) {
            setNoneScheduleLayoutVisible(View.GONE);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setNoneScheduleLayoutVisible(int visible) {
        noneScheduleLayout.setVisibility(visible);
    }

}
