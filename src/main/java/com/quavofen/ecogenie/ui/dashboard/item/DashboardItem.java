/*
 * Base for dashboard list rows. It holds the Context, makes subclasses supply a key, title and
 * icon, and forwards change flags to the list listener. Two items count as the same content when
 * their keys are equal.
 */
package com.quavofen.ecogenie.ui.dashboard.item;

import android.content.Context;

import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.nextenergy.R;

public abstract class DashboardItem extends DiffListController.DiffItem {

    public enum ItemStatus {
        NEXT, MORE, ERROR;

        /**
         * NEXT and ERROR share the arrow icon and MORE uses the option icon; the default of -1
         * cannot be reached with these three values.
         */
        public int getIconRes() {
            switch (this) {
                case NEXT:
                case ERROR:
                    return R.drawable.ic_device_list_next_arrow;
                case MORE:
                    return R.drawable.ic_general_list_option;
                default:
                    return -1;
            }
        }
    }

    private Context context;

    public abstract int getIconRes();

    public abstract String getTitle();

    public DashboardItem(final Context context) {
        this.context = context;
    }

    protected void notifyHost(final int flags) {
        // Flags raised while getListener returns null are dropped, not queued.
        if (getListener() != null) {
            getListener().onPositionChanged(flags);
        }
    }

    protected Context getContext() {
        return context;
    }

    public abstract String getKey();


    @Override
    public boolean isSameContent(final DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        } else {
            // The other item must be a DashboardItem whose key is not null; otherwise the cast or
            // the equals call throws.
            if (((DashboardItem) diffItem).getKey().equals(this.getKey())) {
                return true;
            } else {
                return false;
            }
        }
    }
}
