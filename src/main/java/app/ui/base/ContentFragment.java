package app.ui.base;

import android.view.View;

/**
 * This class provides a common method to bind views.
 *
 */
public abstract class ContentFragment<T> extends BaseFragment {

    /**
     * Initialize and bind views once the layout has been inflated.
     *
     * @param view
     *            The inflated view.
     */
    protected abstract void bindViews(View view);

    /**
     * Tag used for this fragment's log lines, including card data failures.
     */
    protected abstract String getLogTag();

}
