/*
 * Reuses one Toast built on the application context and replaces its text, so rapid calls update
 * the shown toast instead of queueing new ones.
 */
package app.log;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;
    public static void showToast(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }
}
