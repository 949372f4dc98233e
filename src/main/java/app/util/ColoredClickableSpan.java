/*
 * Clickable text span drawn in one of two colors, chosen by a pressed flag that a touch handler
 * toggles.
 */
package app.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class ColoredClickableSpan extends ClickableSpan {

    private boolean pressed;
    private int normalColor;
    private int pressedColor;
    private boolean underline = true;

    public ColoredClickableSpan(int normalColor, int pressedColor) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * Applied after the superclass styling, so these color and underline values override its link
     * defaults.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);

        ds.setColor(pressed ? pressedColor : normalColor);
        ds.setUnderlineText(underline);
    }
}
