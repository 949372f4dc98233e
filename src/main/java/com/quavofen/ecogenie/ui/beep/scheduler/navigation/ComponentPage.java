package com.quavofen.ecogenie.ui.beep.scheduler.navigation;

import android.view.View;
import android.view.ViewGroup;

import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.component.ScheduleComponent;

import java.util.HashMap;

/**
 * A Page subclass that contains a collection of Component
 * instances contained within its view.
 */
public class ComponentPage extends ActivityPage {

    /**
     * Keyed by component id. Adding a second component with the same id replaces the map entry,
     * but the earlier view stays in its container.
     */
    HashMap<Integer, ScheduleComponent> components = new HashMap<>();

    /**
     * Constructor
     * @param activity the parent activity
     * @param view root view for this page instance
     */
    public ComponentPage(HTIRScheduleActivityV2 activity, View view) {
        super(activity, view);
    }

    /**
     * Adds a component instance to this page and its view hierarchy.
     * @param component the component
     * @param container layout to contain the component view
     */
    public void addComponent(ScheduleComponent component, ViewGroup container) {
        components.put(component.id, component);
        container.addView(component.getView());
    }

    /**
     * @return collection of components added to this instance.
     */
    public HashMap<Integer, ScheduleComponent> getComponents() {
        // Returns the live map rather than a copy, so changes made by callers affect this page.
        return components;
    }

    /**
     * Retrieves a specific component.
     * @param id id used to create the component
     * @return component instance, or null if not found
     */
    public ScheduleComponent getComponent(int id) {
        return components.get(id);
    }

}
