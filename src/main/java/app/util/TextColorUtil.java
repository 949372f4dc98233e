/*
 * Sets a text view's color to the same dark gray with high alpha when pressed and low alpha
 * otherwise.
 */
package app.util;

import android.widget.TextView;

public class TextColorUtil {

    public static void applyStateColor(TextView textView, boolean pressed) {
        if (pressed) {
            textView.setTextColor(0xDE141414);
        } else {
            textView.setTextColor(0x3D141414);
        }
    }

}
