/*
 * Touch handling for text with ColoredClickableSpan links. A press marks the span under the finger
 * as pressed and selects its text, and moving off it cancels the press. Lifting, or any other
 * action, passes the event to LinkMovementMethod, which clicks on a release. Every touch event is
 * consumed.
 */
package app.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanLinkMovementMethod extends LinkMovementMethod {

    private ColoredClickableSpan pressedSpan;

    /**
     * Converts view coordinates into layout coordinates by removing padding and adding scroll. For
     * example, x 120 with 20 padding and 30 scroll gives 130. It then returns the first span
     * covering that character offset, or null.
     */
    private ColoredClickableSpan findClickedSpan(TextView widget, Spannable buffer, MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ColoredClickableSpan[] link = buffer.getSpans(off, off, ColoredClickableSpan.class);
        if (link.length != 0) {
            return link[0];
        }

        return null;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedSpan = findClickedSpan(widget, buffer, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ColoredClickableSpan span = findClickedSpan(widget, buffer, event);
            if (pressedSpan != null && span != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            // Only a gesture that still has its pressed span reaches the superclass, so a finger
            // that slid off a link does not click it.
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                super.onTouchEvent(widget, buffer, event);
            }
            pressedSpan = null;
            Selection.removeSelection(buffer);
        }

        return true;
    }
}
