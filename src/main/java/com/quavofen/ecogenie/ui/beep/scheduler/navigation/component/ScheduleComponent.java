package com.quavofen.ecogenie.ui.beep.scheduler.navigation.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quavofen.ecogenie.ui.beep.scheduler.model.OptionList;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.PageNavigator;

import java.util.ArrayList;

/**
 * Abstraction of a generic component with a basic
 * interface.
 */
public class ScheduleComponent {

    View view;

    String defaultText;
    String text;

    /**
     * Used as the key in ComponentPage and as the click tag set by ButtonComponent.
     */
    public int id = 0;
    TextView titleView;
    ArrayList<OptionList> items = null;

    ValuesProvider valuesProvider;

    public interface ValuesProvider {
        String[] get();
    }

    /**
     * Constructor
     * @param context to create the component
     * @param id associated id for the component
     * @param layoutId inflated layout for the component's view
     */
    public ScheduleComponent(Context context, int id, int layoutId) {
        this.id = id;
        this.defaultText = "";
        this.text = "";

        view = PageNavigator.inflateView(context, layoutId);
        // Layouts must contain a view tagged "title"; otherwise setTitle and getTitle throw.
        titleView = view.findViewWithTag("title");
        items = new ArrayList<OptionList>();
    }

    /**
     * Assigns the format text used when refreshing.
     * @param text a format string to set as text.
     */
    public void setText(String text) {
        // Treated as a String.format pattern, filled from getValues on refresh. For example,
        // "%s:%s" with {"07", "30"} gives "07:30". An empty string means the default text is used.
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Null when no provider is set, so a pattern with placeholders needs a provider.
     */
    public String[] getValues() {
        if (valuesProvider != null) {
            return valuesProvider.get();
        }
        return null;
    }

    /**
     * @return default string used when no text is specified
     */
    public String getDefaultText() {
        return this.defaultText;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * @return component view
     */
    public View getView() {
        return this.view;
    }

    public void setValuesProvider(ValuesProvider provider) {
        valuesProvider = provider;
    }

    /**
     * Sets the title text.
     * @param text a raw string to set as text.
     */
    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * Adds an option item for later retrieval.
     * @param item option item containing key/values and a selected index.
     */
    public void addItem(OptionList item) {
        this.items.add(item);
    }

    /**
     * Retrieves a specific option item by index.
     * @param index index to the item contained within this instance
     * @return option item at the specified position
     */
    public OptionList getItem(int index) {
        // Throws when fewer than index + 1 items have been added; subclasses that read item 0 need
        // it added first.
        return this.items.get(index);
    }

    /**
     * @return list of added items
     */
    public ArrayList<OptionList> getItems() {
        return this.items;
    }

    /**
     * Called to refresh the component.
     */
    public void refresh() {

    }

}
