/*
 * Common row type for both share lists; adds nothing to DiffItem.
 */
package com.quavofen.ecogenie.ui.dashboard.share.item;

import com.quavofen.ecogenie.widget.paging.DiffListController;

public abstract class BaseShareItem extends DiffListController.DiffItem {
}
