package app.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quavofen.nextenergy.R;

public class DialogUtil {

    //
    // -------------------------------------------- Dialogs --------------------------------------------
    //
    public interface OkListener {
        void onOk();
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Message dialogs can always be dismissed with back or an outside tap, which skips onOk.
     */
    public static void showMessageDialog(Context context, String title, String message, OkListener listener) {
        showCancelableDialog(context, title, message, true, listener);
    }

    public static void showCancelableDialog(Context context, String title, String message, boolean cancelable, final OkListener listener) {
        // The context must be an Activity, or the cast throws. Nothing is shown once the activity
        // is finishing, so no dialog is attached to a closing window.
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
                        // A null listener is allowed; OK then just closes the dialog.
                        if (listener != null)
                            listener.onOk();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancelable is left at the builder default, so back dismisses with neither onConfirm nor
     * onCancel.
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

}
