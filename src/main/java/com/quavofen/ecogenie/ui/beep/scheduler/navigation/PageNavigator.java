package com.quavofen.ecogenie.ui.beep.scheduler.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.Stack;

/**
 * Helper class used to manage page provider instances defined in subclasses in a
 * progressive hierarchy with push and pop navigation methods.
 */
public class PageNavigator {

    public interface BackHandler {
        void handleBack();
    }

    /**
     * Process-wide instance, created lazily and cleared by destroy so the next getInstance builds
     * a fresh one.
     */
    private static PageNavigator instance;
    private Page currentPage = null;
    private boolean animating = false;
    private boolean initialized = false;
    private ViewGroup container;
    private LayoutInflater inflater;
    private Stack<Page> pageStack = new Stack<Page>();
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Animation fadeOutAnimation;
    private BackHandler backHandler;

    /**
     * Constructor
     */
    public PageNavigator() {
        // Slides the incoming page from one parent width to the right into place over 200 ms.
        slideInAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        slideInAnimation.setDuration(200);

        // Slides the outgoing page one parent width to the left over 400 ms. This outlasts the
        // slide-in, and currentPage only changes when it ends.
        slideOutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1f, TranslateAnimation.RELATIVE_TO_PARENT,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        slideOutAnimation.setDuration(400);

        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(200);
    }

    /**
     * Navigation and inflation calls require init first; otherwise they throw.
     */
    private void ensureInitialized() throws Exception {
        if (!initialized) {
            throw new Exception("Navigation manager not Initalized.");
        }
    }

    public static PageNavigator getInstance() {
        if (instance == null) {
            instance = new PageNavigator();
        }
        return instance;
    }

    /**
     * Also called when no page could be shown. Afterwards the stack is null, so this instance must
     * not be reused.
     */
    public void destroy() {
        if (currentPage != null) {
            currentPage.onHide();
        }
        for (Page pageRef : pageStack) {
            pageRef.onHide();
        }
        pageStack.clear();
        pageStack = null;
        instance = null;
    }

    public boolean isAnimating() {
        return this.animating;
    }

    /**
     * Static and usable before init. Inflating with no parent means the root's layout parameters
     * are not applied until the view is added to a container.
     */
    public static View inflateView(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }


    /**
     * Initializes the page layout manager.
     * @param context used to obtain the layout inflater
     * @param container layout used to inflate view pages
     * @return this navigator instance
     */
    public PageNavigator init(Context context, ViewGroup container) {
        // Only marks the navigator as ready and stores the container and inflater; calling it
        // again switches to the new container.
        this.initialized = true;
        context.getApplicationContext();

        this.container = container;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return this;
    }

    /**
     * Assigns a custom back handler callback
     * @param callback provided back callback
     */
    public void setBackHandler(BackHandler callback) {
        backHandler = callback;
    }

    /**
     * Performs a generic inflation by layout id.
     * @param layoutId id to inflate
     * @param parent optional root to use
     * @return root view
     */
    public View inflateLayout(int layoutId, ViewGroup parent) throws Exception {
        ensureInitialized();
        return inflater.inflate(layoutId, parent);
    }

    /**
     * Loads and presents a page instance.
     * @param page page to present
     * @param animate indicates an animated transition to the page
     */
    public void navigateTo(final Page page, boolean animate) throws Exception {
        // onShow runs before the view is attached. Added last, the new page sits above the current
        // one during the transition.
        ensureInitialized();
        page.onShow();
        container.addView(page.getView());


        // enter current onto stack
        if (currentPage != null) {
            // The outgoing page is stacked for navigateBack. Without animation its view is
            // detached at once; otherwise it stays until the slide-out ends.
            pageStack.push(currentPage);
            if (!animate) {
                container.removeView(currentPage.getView());
            }
        }

        if (animate) {
            // Cleared in the slide-out end callback.
            animating = true;
            page.getView().startAnimation(slideInAnimation);

            if (currentPage != null) {
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // currentPage still refers to the outgoing page here, because it is
                        // reassigned only in this callback.
                        container.removeView(currentPage.getView());
                        currentPage = page;
                        // The animation object is shared, so its listener is detached to keep this
                        // callback from firing on later uses.
                        slideOutAnimation.setAnimationListener(null);
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                currentPage.getView().startAnimation(slideOutAnimation);
            } else {
                currentPage = page;
                animating = false;
            }
        } else {
            currentPage = page;
        }
    }

    /**
     * Return to a previous page or act as a regular back button.
     * @return true if the back navigation was handled, false otherwise.
     */
    public boolean navigateBack() throws Exception {
        ensureInitialized();
        // A custom handler takes over completely: the stack is untouched and back is reported as
        // handled.
        if (backHandler != null) {
            backHandler.handleBack();
            return true;
        }

        if (pageStack.size() > 0) {
            animating = true;
            final Page page = pageStack.pop();
            // add beneath the current page.
            container.addView(page.getView(), 0);

            // Replaces any listener left on the shared fade animation by a previous back
            // navigation.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.removeView(currentPage.getView());
                    // The page being left gets onHide only after the fade ends, while the restored
                    // page gets onShow immediately below.
                    currentPage.onHide();
                    currentPage = page;
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            currentPage.getView().startAnimation(fadeOutAnimation);
            page.onShow();

            return true;
        }
        // With an empty stack, false lets the caller fall back to regular back behaviour.
        return false;
    }

    /**
     * Temporarily disables clicks on a provided view.
     * @param view view whose clicks are disabled and re-enabled
     */
    public static void disableClicksBriefly(final View view) {
        // Re-enabled 500 ms later, which guards against a quick double tap.
        view.setClickable(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 500);
    }

}
