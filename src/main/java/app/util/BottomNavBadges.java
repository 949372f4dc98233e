package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.quavofen.nextenergy.R;

/**
 * Helper class for adding and removing badge from BottomNavigationView.
 */
public class BottomNavBadges {

    /**
     * Configure BottomNavigationView to always show labels for all of its items even when they are not selected.
     *
     * @param view    BottomNavigationView intended for operation.
     */
    @SuppressLint("RestrictedApi")
    public static void setLabelsAlwaysVisible(BottomNavigationView view) {
        // This assumes the navigation view's first child is its menu view; any other child type
        // makes the cast throw.
        BottomNavigationMenuView menu = (BottomNavigationMenuView) view.getChildAt(0);
        menu.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        menu.updateMenuView();
    }

    /**
     * Add a badge on specific item of BottomNavigationView.
     *
     * @param context Context for LayoutInflater.
     * @param view    BottomNavigationView intended for operation.
     * @param index   Index of the item intended to show the badge.
     */
    public static void addBadge(Context context, BottomNavigationView view, int index) {
        BottomNavigationMenuView menu = (BottomNavigationMenuView) view.getChildAt(0);
        BottomNavigationItemView item = (BottomNavigationItemView) menu.getChildAt(index);
        // The tag lookup means a second call for the same index adds no second badge.
        if (menu.getChildAt(index).findViewWithTag("badge") != null) {
            return;
        }
        // Inflating against the menu with attachToRoot false gives the layout's own params without
        // attaching the badge to the menu.
        FrameLayout badge = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_component_badge, menu, false);
        badge.setTag("badge");
        // Copying into FrameLayout params lets the gravity and margins apply once the badge is
        // added to the item view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badge.getLayoutParams());
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // getDimension returns pixels as a float, and the cast truncates, so 7.8 becomes 7.
        lp.leftMargin = (int) context.getResources().getDimension(R.dimen.badge_margin_left);
        lp.topMargin = (int) context.getResources().getDimension(R.dimen.badge_margin_top);
        item.addView(badge, lp);
    }

    /**
     * Remove a badge on specific item of BottomNavigationView.
     *
     * @param view    BottomNavigationView intended for operation.
     * @param index   Index of the item intended.
     */
    public static void removeBadge(BottomNavigationView view, int index) {
        BottomNavigationMenuView menu = (BottomNavigationMenuView) view.getChildAt(0);
        // index must be an existing item position; otherwise getChildAt returns null and this
        // lookup throws NullPointerException.
        View badge = menu.getChildAt(index).findViewWithTag("badge");
        if (badge != null) {
            // The badge is removed from whichever parent holds it, which addBadge makes the item
            // view.
            ViewGroup parent = (ViewGroup) badge.getParent();
            parent.removeView(badge);
        }
    }
}
