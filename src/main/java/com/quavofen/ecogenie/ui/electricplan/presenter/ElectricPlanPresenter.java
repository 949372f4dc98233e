package com.quavofen.ecogenie.ui.electricplan.presenter;

import app.callbacks.Startable;

/**
 * Interface for the Electric plan screen
 */
public interface ElectricPlanPresenter<T> extends Startable {
}
