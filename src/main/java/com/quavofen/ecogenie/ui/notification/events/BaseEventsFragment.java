/*
 * Supplies a PlainEventListController, built from the context and the fragment's accessoryId, as
 * the list presenter; subclasses choose the accessory type and the sync agent.
 */
package com.quavofen.ecogenie.ui.notification.events;

import com.quavofen.ecogenie.ui.notification.event.base.PlainEventListController;
import com.mirilin.lib.accessory.device.NDAccessory;

abstract public class BaseEventsFragment<T extends NDAccessory>
        extends BaseEventListFragment<T,PlainEventListController> {
    @Override
    protected PlainEventListController createPresenter() {
        return new PlainEventListController(getContext(), accessoryId);
    }


}
