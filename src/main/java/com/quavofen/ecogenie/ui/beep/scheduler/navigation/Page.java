package com.quavofen.ecogenie.ui.beep.scheduler.navigation;

import android.content.Context;
import android.view.View;

/**
 * A screen of information displayed within a PageNavigator.
 */
public class Page {

    private View view;
    private PageListener listener;

    public interface PageListener {
        void onPageChanged(Page page);
    }

    /**
     * Constructor
     * @param view root view to contain the content
     */
    public Page(View view) {
        this.view = view;
        this.view.getId();
    }

    /**
     * Registers a listener for this page instance.
     * @param listener the page notification listener
     */
    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Called when this page instance is to be displayed.
     */
    public void onShow() {

    }

    /**
     * Called when this page is no longer to be displayed.
     */
    public void onHide() {

    }

    /**
     * @return a context from the internal view instance.
     */
    public Context getContext() {
        // Requires a non-null view; the context is the one the view was inflated with.
        return this.getView().getContext();
    }

    /**
     * @return root view for the page
     */
    public View getView() {
        return this.view;
    }

    /**
     * Notifies the listener that a page change has occurred.
     */
    public void notifyListener() {
        // The listener is optional; with none registered, the notification is dropped.
        if (listener != null) {
            listener.onPageChanged(this);
        }
    }

}
