/*
 * Builds the app's alert and progress dialogs. The alert helpers show the dialog at once, skip it
 * entirely when the hosting Activity is finishing, and report button presses through OkListener or
 * ConfirmListener. The progress helpers only create and configure a ProgressDialog and leave
 * showing and dismissing to the caller; each consumes the search key so it cannot interrupt the
 * dialog. ProgressDialogCompat reaches into ProgressDialog's private text views by reflection to
 * show or hide the percent and count labels.
 */
package app.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quavofen.nextenergy.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DialogUtil {

    //
    // -------------------------------------------- Dialogs --------------------------------------------
    //
    public interface OkListener {
        void onOk();
    }

    /**
     * Callbacks for the two buttons of showConfirmDialog; onCancel fires only for the negative
     * button, not when the dialog is dismissed by back press or an outside touch.
     */
    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Always cancelable, so the user can dismiss the dialog without pressing OK, in which case the
     * listener is not called.
     */
    public static void showMessageDialog(Context context, String title, String message, OkListener listener) {
        showCancelableDialog(context, title, message, true, listener);
    }

    /**
     * context must be an Activity, because it is cast to check isFinishing; for a finishing
     * Activity the dialog is skipped without notice. Only the OK button notifies the listener, and
     * no cancel listener is set, so a back-press dismissal goes unreported. A null listener is
     * allowed.
     */
    public static void showCancelableDialog(Context context, String title, String message, boolean cancelable, final OkListener listener) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onOk();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same Activity requirement and finishing check as showCancelableDialog. yes and no are the
     * button labels and map to onConfirm and onCancel; a null listener just lets either button
     * close the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message, String yes, String no,
                                         final ConfirmListener listener) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null)
                            listener.onConfirm();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onCancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called when a progress dialog is cancelled by back press or, where allowed, by an outside
     * touch.
     */
    public interface CancelCallback {
        void onCancelled();
    }

    /**
     * Returns the dialog unshown. A null cancelCallback is tolerated here because onCancel checks
     * it first.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message, boolean cancelable, final CancelCallback cancelCallback) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelCallback != null) {
                    cancelCallback.onCancelled();
                }
            }
        });

        // Swallow the search key
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dailog, int keyCode, KeyEvent event) {
                // Returns true, consuming the event, only for a SEARCH key event whose repeatCount
                // is 0; repeats and every other key return false and reach the default handling.
                // For example, SEARCH with repeatCount 0 is swallowed, while BACK is not.
                if (keyCode != KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() != 0) {
                    return false;
                }
                return true;
            }
        });

        return dialog;
    }

    /**
     * Like the five-argument overload, but cancelCallback is called without a null check, so it
     * must be non-null whenever the dialog can be cancelled. canceledOnTouchOutside is applied
     * only when cancelable is true, since an uncancelable dialog ignores outside touches anyway.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message, boolean cancelable, boolean canceledOnTouchOutside, final CancelCallback cancelCallback) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCallback.onCancelled();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dailog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() != 0) {
                    return false;
                }
                return true;
            }
        });

        return dialog;
    }

    /**
     * Builds a horizontal bar that cannot be cancelled and has no cancel callback; through
     * ProgressDialogCompat the percent label is shown and the count label is hidden.
     */
    public static ProgressDialog createStyledProgressDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialogCompat(context, View.VISIBLE, View.INVISIBLE);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dailog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() != 0) {
                    return false;
                }
                return true;
            }
        });

        return dialog;
    }

    /**
     * Carries two View visibility values, not progress amounts, and applies them to the
     * superclass's percent and number labels once the dialog is created.
     */
    public static class ProgressDialogCompat extends ProgressDialog {

        private int progressPercent = 0;
        private int progressNumber = 0;

        public ProgressDialogCompat(Context context, int progressPercent, int progressNumber) {
            super(context);

            this.progressPercent = progressPercent;
            this.progressNumber = progressNumber;
        }

        // Sets the visibility of a private TextView field of ProgressDialog via reflection
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private void setInternalVisibility(String textViewName, int visibility) {

            // Any reflective failure, such as an absent field or one still holding null, is
            // swallowed and leaves that label at its default visibility. Field names are matched
            // ignoring case.
            try {
                Class textViewClass = TextView.class;
                Method method = textViewClass.getMethod("setVisibility", int.class);

                // getSuperclass is ProgressDialog only when the runtime class is
                // ProgressDialogCompat itself; a further subclass would search
                // ProgressDialogCompat's own fields and find no match.
                Class clazz = this.getClass().getSuperclass();
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getName().equalsIgnoreCase(textViewName)) {
                        field.setAccessible(true);
                        TextView textView = (TextView) field.get(this);
                        method.invoke(textView, visibility);
                    }
                }
            } catch (Exception e) {
                //NOP
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The labels are adjusted only after super.onCreate, once the superclass has built its
            // layout and assigned these views.
            super.onCreate(savedInstanceState);

            setInternalVisibility("mProgressPercent", progressPercent);
            setInternalVisibility("mProgressNumber", progressNumber);
        }

    }

}
