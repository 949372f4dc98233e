/*
 * Builds the app's dialogs with a shared look. Most methods fill an AlertDialog.Builder from
 * resource ids or strings, and fall back to default button labels when an id is not positive or a
 * label is null. They then pass the created dialog to tintButtons, which colors its buttons when
 * it is shown. The id-based variants resolve ids to strings and delegate to the string-based ones.
 * Exceptions while building are wrapped in DialogException, so callers handle one checked type;
 * tintButtons and createMessageDialog do no wrapping.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;

public final class DialogHelper {

    /**
     * Checked wrapper that keeps the original failure as its cause; each create method that
     * declares it rethrows whatever its body threw inside one.
     */
    public static class DialogException extends Exception {

        public DialogException(Throwable cause) {
            super(cause);
        }

    }

    public static void tintButtons(final Context context, final AlertDialog dialog) {
        // Colors are applied in an OnShowListener because AlertDialog.getButton only returns the
        // buttons once the dialog has been created by showing it; this replaces any show listener
        // set earlier on the same dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Context.getColor exists from API 23 (M); older versions read the same color
                // resource through Resources.getColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getColor(R.color.dialog_simple_default_color));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getColor(R.color.dialog_simple_default_color));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.dialog_simple_default_color));
                } else {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColor(R.color.dialog_simple_default_color));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.dialog_simple_default_color));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.dialog_simple_default_color));
                }
            }
        });
    }

    /**
     * A non-positive id means "no resource": the message is then left out and createDialog falls
     * back to the platform OK label. A getString failure for an unknown id is wrapped as well.
     */
    public static AlertDialog createDialogFromResIds(Context context, int messageId, int okId, DialogInterface.OnClickListener listener) throws DialogHelper.DialogException {
        try {
            return DialogHelper.createDialog(
                    context,
                    messageId > 0 ? context.getString(messageId) : null,
                    okId > 0 ? context.getString(okId) : null,
                    listener);
        } catch (Exception e) {
            throw new DialogException(e);
        }
    }

    /**
     * Only null counts as absent here, so an empty message string is still set. The single
     * positive button is the only button added, labelled android.R.string.ok when okButton is
     * null.
     */
    public static AlertDialog createDialog(Context context, String message, String okButton,
                                           DialogInterface.OnClickListener listener) throws DialogHelper.DialogException {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            context.getResources();
            if (message != null) {
                builder.setMessage(message);
            }
            if (okButton != null) {
                builder.setPositiveButton(okButton, listener);
            } else {
                builder.setPositiveButton(android.R.string.ok, listener);
            }

            AlertDialog alertDialog = builder.create();
            tintButtons(context, alertDialog);
            return alertDialog;
        } catch (Exception e) {
            throw new DialogException(e);
        }
    }

    /**
     * Only the message id is resolved here; the button ids pass through unchanged because
     * createDialogWithButtons takes ids and does its own fallback.
     */
    public static AlertDialog createDialogWithButtonIds(Context context, int messageId, int okId, int cancelId,
                                                        DialogInterface.OnClickListener okListener,
                                                        DialogInterface.OnClickListener cancelListener) throws DialogHelper.DialogException {
        try {
            return DialogHelper.createDialogWithButtons(context,
                    messageId > 0 ? context.getString(messageId) : null,
                    okId,
                    cancelId,
                    okListener,
                    cancelListener);
        } catch (Exception e) {
            throw new DialogException(e);
        }
    }

    public static AlertDialog createDialogWithButtons(Context context, String message, int okId, int cancelId,
                                                      DialogInterface.OnClickListener okListener,
                                                      DialogInterface.OnClickListener cancelListner) throws DialogHelper.DialogException {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // TextUtils.isEmpty covers both null and "", so either leaves the dialog without a
            // message, unlike createDialog.
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }

            if (okId > 0) {
                builder.setPositiveButton(okId, okListener);
            } else {
                builder.setPositiveButton(android.R.string.ok, okListener);
            }

            // A negative button is always added; a non-positive cancelId falls back to the app's
            // own cancel string rather than a platform label.
            if (cancelId > 0) {
                builder.setNegativeButton(cancelId, cancelListner);
            } else {
                builder.setNegativeButton(R.string.str_general_cancel, cancelListner);
            }

            AlertDialog alertDialog = builder.create();
            tintButtons(context, alertDialog);
            return alertDialog;
        } catch (Exception e) {
            throw new DialogException(e);
        }
    }

    /**
     * The ProgressBar is the dialog's custom view, shown with an optional message. A positive
     * button is added only when listener is non-null, so without a listener the dialog has no
     * buttons.
     */
    public static AlertDialog createProgressDialog(Context context, int messageId, int okId, DialogInterface.OnClickListener listener) throws DialogHelper.DialogException {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            final ProgressBar progressBar = new ProgressBar(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The spinner drawable is multiplied with the same color the buttons get.
                progressBar.getIndeterminateDrawable().setColorFilter(context.getColor(R.color.dialog_simple_default_color), PorterDuff.Mode.MULTIPLY);
            } else {
                progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.dialog_simple_default_color), PorterDuff.Mode.MULTIPLY);
            }
            progressBar.setIndeterminate(false);
            builder.setView(progressBar);

            if (messageId > 0) {
                builder.setMessage(messageId);
            }
            if (listener != null) {
                if (okId > 0) {
                    builder.setPositiveButton(okId, listener);
                } else {
                    builder.setPositiveButton(android.R.string.ok, listener);
                }
            }
            AlertDialog alertDialog = builder.create();
            tintButtons(context, alertDialog);
            return alertDialog;
        } catch (Exception e) {
            throw new DialogException(e);
        }
    }

    /**
     * Returns the configured builder rather than a dialog, so the caller still has to build or
     * show it; the state listener is attached before it is returned.
     */
    public static StateDialogBuilder createOptionDialog(Context context, StateDialogBuilder.StateListener listener, int messageId) throws DialogHelper.DialogException {
        try {
            context.getResources();

            StateDialogBuilder stateDialogBuilder = new StateDialogBuilder(context, messageId);
            stateDialogBuilder.setStateListener(listener);
            return stateDialogBuilder;
        } catch (Exception e) {
            throw new DialogException(e);
        }
    }

    /**
     * Nothing is caught here, so any exception from the InfoDialog constructor reaches the caller
     * unwrapped.
     */
    public static InfoDialog createMessageDialog(Context context, String message, String positiveButtonTitle) {
        return new InfoDialog(context, message, positiveButtonTitle);
    }

}
