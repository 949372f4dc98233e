/*
 * Builds a single AlertDialog with a loading frame and a message view whose content and buttons
 * change through registered DialogState objects, so one dialog can step through several screens.
 * Callers configure it, call show() to create and display the dialog, then call showState or
 * showStateById, which post the change to a Handler. Button taps and button-less states reach the
 * StateListener with the current state id. An optional auto-dismiss runnable is posted on show and
 * removed whenever a state is shown or a dismiss is scheduled, and dismissAfter restores the
 * initial content so the builder can show the dialog again.
 */
package com.quavofen.ecogenie.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavofen.nextenergy.R;

import java.util.HashMap;

public class StateDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener, Animation.AnimationListener {
    /**
     * Null until the first show(); later shows reuse the same instance, so the showState and
     * dismiss methods need show() to have run first.
     */
    private AlertDialog dialog;
    /**
     * Null until a posted state runs; onClick and showState read its id when reporting to the
     * listener.
     */
    private DialogState currentState;
    /**
     * Keyed by DialogState id, filled by registerStates and read by showStateById.
     */
    private HashMap<Integer, DialogState> states;
    private long autoDismissDelay = 0;
    private boolean touchOutsideCancelable = true;

    private Animation spinAnimation;
    private StateListener stateListener;
    private Handler handler;
    private ConstraintLayout loadingFrame;
    private TextView messageView;
    /**
     * Initial message resource id, restored by refreshContent after a click or a dismissAfter.
     */
    private int messageRes = 0;
    /**
     * Null when auto-dismiss is off; otherwise it holds the runnable from setAutoDismiss, whose
     * timer starts in show() and is removed by showState, showStateById and dismissAfter.
     */
    private Runnable pendingDismiss;

    /**
     * NONE is reported for states without button resources and for unknown state ids, never for
     * taps.
     */
    public enum ButtonType {POSITIVE, NEGATIVE, NEUTRAL, NONE}

    /**
     * Fluent description of one dialog screen; each setter returns the same object so calls chain,
     * and a resource id above 0 wins over the matching text.
     */
    public static class DialogState {
        private String message;
        private String positiveText;
        private String negativeText;
        private String neutralText;
        private int negativeRes = 0;
        private int neutralRes = 0;
        private int positiveRes = 0;
        private int messageRes = 0;
        /**
         * Key in the builder's state map; the default 0 is a usable key like any other.
         */
        private int id = 0;
        // controls whether the loading frame is shown for this state
        private boolean cancelable = true;

        public DialogState setId(int id) {
            this.id = id;
            return this;
        }

        public DialogState setMessage(String message) {
            this.message = message;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public DialogState setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        /**
         * setLoading and setShowProgress below both forward to setCancelable, so all three write
         * one flag; setStateId, the int setMessage and the button setters likewise only forward to
         * setId and the res setters.
         */
        public DialogState setStateId(int id) {
            return setId(id);
        }

        public DialogState setLoading(boolean loading) {
            return setCancelable(loading);
        }

        public DialogState setShowProgress(boolean showProgress) {
            return setCancelable(showProgress);
        }

        public DialogState setMessage(int messageRes) {
            return setMessageRes(messageRes);
        }

        public DialogState setPositiveButton(int positiveRes) {
            return setPositiveRes(positiveRes);
        }

        public DialogState setNegativeButton(int negativeRes) {
            return setNegativeRes(negativeRes);
        }

        public int getMessageRes() {
            return messageRes;
        }

        public int getNegativeRes() {
            return negativeRes;
        }

        public int getNeutralRes() {
            return neutralRes;
        }

        public String getNeutralText() {
            return neutralText;
        }

        public String getNegativeText() {
            return negativeText;
        }

        public DialogState setMessageRes(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public DialogState setNegativeRes(int negativeRes) {
            this.negativeRes = negativeRes;
            return this;
        }

        public DialogState setPositiveRes(int positiveRes) {
            this.positiveRes = positiveRes;
            return this;
        }

        public int getPositiveRes() {
            return positiveRes;
        }

        public String getPositiveText() {
            return positiveText;
        }

        /**
         * Each has* check counts a resource id above 0 or a non-null text as present; showState
         * uses them to pick what is visible.
         */
        public boolean hasMessage() {
            return this.messageRes > 0 || this.message != null;
        }

        public boolean hasPositive() {
            return this.positiveRes > 0 || this.positiveText != null;
        }

        public boolean hasNegative() {
            return this.negativeRes > 0 || this.negativeText != null;
        }

        public boolean hasNeutral() {
            return this.neutralRes > 0 || this.neutralText != null;
        }
    }

    public interface StateListener {
        void onButtonClick(DialogInterface dialogInterface, ButtonType buttonType, int state);

        void onDialogTimeout(StateDialogBuilder builder);
    }

    /**
     * messageRes is a string resource id for the initial message. A value of 0 or less hides the message
     * view until a state supplies one.
     */
    public StateDialogBuilder(Context context, int messageRes) {
        super(context);
        this.messageRes = messageRes;
        // Runs after messageRes is stored because setupViews decides from it whether the message
        // view shows.
        setupViews();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Resets the loading frame and message to their initial look before the listener runs;
        // buttons made by AlertDialog.Builder also dismiss the dialog after the tap.
        refreshContent();
        // With no listener a tap only resets the content. currentState is set by the time a tap
        // can happen, because show() hides every button until a state reveals one.
        if (this.stateListener == null) {
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            this.stateListener.onButtonClick(dialogInterface, ButtonType.POSITIVE, this.currentState.id);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            this.stateListener.onButtonClick(dialogInterface, ButtonType.NEGATIVE, this.currentState.id);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            this.stateListener.onButtonClick(dialogInterface, ButtonType.NEUTRAL, this.currentState.id);
        }
    }

    @Override
    public AlertDialog show() {
        // create() runs once; later calls reopen the same dialog.
        if (this.dialog == null) {
            this.dialog = create();
        }
        // Made visible on every show, since a state whose flag is false hides it.
        if (this.loadingFrame.getVisibility() != View.VISIBLE) {
            this.loadingFrame.setVisibility(View.VISIBLE);
        }
        this.dialog.setCanceledOnTouchOutside(this.touchOutsideCancelable);
        // The Builder's buttons exist only once the dialog shows, so they are hidden here on each
        // show until a state with button resources reveals them.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }
        });
        this.dialog.show();
        // Example: after setAutoDismiss(3000, false), onDialogTimeout fires 3000 ms after this
        // post unless a state is shown or a dismiss is scheduled first.
        if (this.pendingDismiss != null) {
            this.handler.postDelayed(this.pendingDismiss, this.autoDismissDelay);
        }
        return this.dialog;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void setupViews() {
        this.spinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise_rotation);
        this.spinAnimation.setAnimationListener(this);
        this.states = new HashMap<>();
        // The no-argument Handler binds to the constructing thread's Looper, so every posted state
        // change and dismiss runs on that thread, and the builder must be created on a thread that
        // has a Looper.
        this.handler = new Handler();
        // Inflated without a parent and passed to setView; the fields below keep references to its
        // children for later updates.
        View body = LayoutInflater.from(getContext()).inflate(R.layout.widget_progress_dialog_body, null);
        setView(body);
        this.loadingFrame = body.findViewById(R.id.widget_progess_dialog_loading_frame);
        this.messageView = body.findViewById(R.id.widget_progress_dialog_message_tv);
        if (this.messageRes > 0) {
            this.messageView.setText(this.messageRes);
        } else {
            this.messageView.setVisibility(View.GONE);
        }
        // All three buttons are registered with this builder as click listener so the dialog
        // creates them and getButton returns them; their texts are placeholders that showState
        // replaces.
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(R.string.str_general_cancel, this);
        setNeutralButton(android.R.string.ok, this);
    }

    private void refreshContent() {
        // Restores the look set by setupViews, and also makes the message visible again because a
        // state may have hidden it.
        this.loadingFrame.setVisibility(View.VISIBLE);
        if (this.messageRes > 0) {
            this.messageView.setText(this.messageRes);
            this.messageView.setVisibility(View.VISIBLE);
        } else {
            this.messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Still posts through the handler with 0 delay, so the change lands on a later loop pass, not
     * before this returns.
     */
    public void showStateImmediately(int stateId) {
        showStateById(stateId, 0);
    }

    /**
     * False before the first show().
     */
    public boolean isDialogShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Posts like dismissDelayed(0), so the dismiss runs on a later loop pass, and the pending
     * auto-dismiss is removed first.
     */
    public void dismissNow() {
        dismissDelayed(0);
    }

    public void registerStates(DialogState... dialogStates) {
        for (DialogState dialogState : dialogStates) {
            // A later state with the same id replaces the earlier one.
            this.states.put(dialogState.id, dialogState);
        }
    }

    public void cancelDialog() {
        if (this.dialog != null) {
            // Unlike dismissAfter, this leaves the content as the last state set it.
            this.dialog.cancel();
        }
    }

    /**
     * Requires show() to have run first, because the dialog is null until then. If the dialog is
     * not showing, the call does nothing and no listener is called. Otherwise the state applies
     * after delayMs ms on the handler's thread.
     */
    public void showState(final DialogState state, int delayMs) {
        // Checked when the call is made, not when the post runs.
        if (!this.dialog.isShowing()) {
            return;
        }
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StateDialogBuilder.this.currentState = state;
                // The flag only drives the loading frame here; the dialog's own cancelability is
                // set at the end.
                if (StateDialogBuilder.this.currentState.isCancelable()) {
                    if (StateDialogBuilder.this.loadingFrame.getVisibility() != View.VISIBLE) {
                        StateDialogBuilder.this.loadingFrame.setVisibility(View.VISIBLE);
                    }
                } else if (StateDialogBuilder.this.loadingFrame.getVisibility() != View.GONE) {
                    StateDialogBuilder.this.loadingFrame.setVisibility(View.GONE);
                }
                // A positive resource id wins over the text when both are set.
                if (StateDialogBuilder.this.currentState.hasMessage()) {
                    StateDialogBuilder.this.messageView.setVisibility(View.VISIBLE);
                    if (StateDialogBuilder.this.currentState.getMessageRes() > 0) {
                        StateDialogBuilder.this.messageView.setText(StateDialogBuilder.this.currentState.getMessageRes());
                    } else {
                        StateDialogBuilder.this.messageView.setText(StateDialogBuilder.this.currentState.getMessage());
                    }
                } else {
                    StateDialogBuilder.this.messageView.setVisibility(View.GONE);
                }
                // Only the resource ids count here, not the texts: a state with all three at 0 is
                // reported as NONE and ends without touching the buttons, which keep whatever
                // visibility show() or the previous state left.
                if (StateDialogBuilder.this.currentState.getNegativeRes() == 0 && StateDialogBuilder.this.currentState.getPositiveRes() == 0 && StateDialogBuilder.this.currentState.getNeutralRes() == 0) {
                    if (StateDialogBuilder.this.stateListener != null) {
                        StateDialogBuilder.this.stateListener.onButtonClick(StateDialogBuilder.this.dialog, ButtonType.NONE, StateDialogBuilder.this.currentState.id);
                    }
                    return;
                }
                // Example: a state with id 2, a message resource and a positive resource ends with
                // the message shown and only the positive button visible, and a tap then reports
                // POSITIVE with state 2.
                StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                if (StateDialogBuilder.this.currentState.hasNegative()) {
                    if (StateDialogBuilder.this.currentState.getNegativeRes() > 0) {
                        StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(StateDialogBuilder.this.currentState.getNegativeRes());
                    } else {
                        StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(StateDialogBuilder.this.currentState.getNegativeText());
                    }
                    StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                } else {
                    StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                }
                if (StateDialogBuilder.this.currentState.hasPositive()) {
                    if (StateDialogBuilder.this.currentState.getPositiveRes() > 0) {
                        StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(StateDialogBuilder.this.currentState.getPositiveRes());
                    } else {
                        StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(StateDialogBuilder.this.currentState.getPositiveText());
                    }
                    StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                } else {
                    StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                }
                if (StateDialogBuilder.this.currentState.hasNeutral()) {
                    if (StateDialogBuilder.this.currentState.getNeutralRes() > 0) {
                        StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(StateDialogBuilder.this.currentState.getNeutralRes());
                    } else {
                        StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(StateDialogBuilder.this.currentState.getNeutralText());
                    }
                    StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                } else {
                    StateDialogBuilder.this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                }
                // Reached only for states with a button resource; from here the back key can
                // cancel the dialog.
                StateDialogBuilder.this.dialog.setCancelable(true);
            }
        }, delayMs);
        // Removed right after posting, so showing any state stops the auto-dismiss timer even
        // before the state applies; the early return above skips this when the dialog is not
        // showing.
        if (this.pendingDismiss != null) {
            this.handler.removeCallbacks(this.pendingDismiss);
        }
    }

    public void showStateById(int stateId, int delayMs) {
        // Removed before the id lookup, so even an unknown id stops auto-dismiss.
        if (this.pendingDismiss != null) {
            this.handler.removeCallbacks(this.pendingDismiss);
        }
        // An unknown id changes nothing on screen and reports NONE with the requested id, passing
        // the dialog field as it is, null before the first show().
        if (!this.states.containsKey(stateId)) {
            if (this.stateListener != null) {
                this.stateListener.onButtonClick(this.dialog, ButtonType.NONE, stateId);
            }
            return;
        }
        showState(this.states.get(Integer.valueOf(stateId)), delayMs);
    }

    public void dismissDelayed(int delayMs) {
        dismissAfter(delayMs, null);
    }

    /**
     * Cancels the pending auto-dismiss, then after delayMs ms dismisses the dialog, restores its initial
     * content for the next show, and runs the callback. Earlier dismissAfter posts are not
     * cancelled, and the dialog must exist when the post fires.
     */
    public void dismissAfter(int delayMs, final Runnable runnable) {
        if (this.pendingDismiss != null) {
            this.handler.removeCallbacks(this.pendingDismiss);
        }
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // refreshContent follows the dismiss so the next show() starts from the initial
                // message and loading frame.
                StateDialogBuilder.this.dialog.dismiss();
                StateDialogBuilder.this.refreshContent();
                if (runnable != null) {
                    runnable.run();
                }
            }
        }, delayMs);
    }

    /**
     * delayMs is in ms, and a value of 0 or less turns auto-dismiss off. dismissDialog only controls whether the
     * dialog closes; onDialogTimeout fires either way. The setting takes effect on the next
     * show().
     */
    public void setAutoDismiss(long delayMs, final boolean dismissDialog) {
        this.autoDismissDelay = delayMs;
        // Example: setAutoDismiss(0, true) clears pendingDismiss, so show() posts nothing.
        if (delayMs > 0) {
            this.pendingDismiss = new Runnable() {
                @Override
                public void run() {
                    // Checked when the timer fires, so a dialog already closed gets neither a
                    // dismiss nor onDialogTimeout.
                    if (StateDialogBuilder.this.dialog.isShowing()) {
                        if (dismissDialog) {
                            // Closes without refreshContent, so the content stays as the last
                            // state left it.
                            StateDialogBuilder.this.dialog.dismiss();
                        }
                        if (StateDialogBuilder.this.stateListener != null) {
                            StateDialogBuilder.this.stateListener.onDialogTimeout(StateDialogBuilder.this);
                        }
                    }
                }
            };
        } else {
            this.pendingDismiss = null;
        }
    }

    public void setTouchOutsideCancelable(boolean cancelable) {
        // Read by show(), which applies it to the dialog on every show.
        this.touchOutsideCancelable = cancelable;
    }
}
