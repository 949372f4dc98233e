/*
 * Fixes ValueCallback to Object values for the feedback dialog to implement.
 */
package com.quavofen.ecogenie.ui.beep.feedback.callback;

import app.callbacks.ValueCallback;

public interface FeedbackCallback extends ValueCallback<Object> {}
