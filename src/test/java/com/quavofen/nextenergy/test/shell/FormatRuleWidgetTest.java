/*
 * Exercises RegexEditText's validation. setFormatRules installs the rules, setInputString followed
 * by isValid runs them, and the fourth child shows the message of the rule that failed. The cases
 * cover the stock email and password rules, an anonymous FormatRule that overrides validate and
 * getErrorMessage, and length limits counted by characters and by bytes. A last test draws
 * WaveView into bitmaps to compare a match_parent width with a fixed one.
 */
package com.quavofen.nextenergy.test.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.quavofen.ecogenie.widget.WaveView;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.ecogenie.widget.edittext.rule.MaxLengthRule;
import com.quavofen.nextenergy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** RegexEditText checks its input with the one FormatRule that all screens use. */
@RunWith(RobolectricTestRunner.class)
public class FormatRuleWidgetTest {
    private Context context;
    private RegexEditText field;

    @Before
    public void setUp() {
        // Wraps the application in AppTheme so the widget is inflated with the app's theme.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        field = new RegexEditText(context);
    }

    private boolean check(String input) {
        field.setInputString(input);
        // Returns only the verdict; callers read status() afterwards for the message that this
        // same call set.
        return field.isValid();
    }

    /** The status line is the fourth child of widget_regex_input. */
    private String status() {
        // Index 3 ties the helper to the child order of widget_regex_input; reordering that layout
        // breaks every message assertion.
        return ((EditText) field.getChildAt(3)).getText().toString();
    }

    @Test
    public void emailRulesShowTheFirstFailingMessage() {
        field.setFormatRules(RegexEditText.getEmailRules(context));

        // Empty input fails the emptiness rule first, so its message, not the email-format one, is
        // the one shown.
        assertFalse(check(""));
        assertEquals(context.getString(R.string.str_general_msg_cannot_be_empty), status());
        assertFalse(check("user@"));
        assertEquals(context.getString(R.string.str_general_email_input_error_msg), status());
        assertTrue(check("user.name+tag@example.co.jp"));
    }

    @Test
    public void passwordRuleNeedsLetterAndDigit() {
        field.setFormatRules(RegexEditText.getPasswordRules(context));

        assertFalse(check("abcdefgh"));
        // "abc 1234" has a letter, a digit and eight characters, yet fails, so the space is
        // rejected. "abc1234" fails with seven characters, while "abc12345" passes with eight.
        assertFalse(check("abc 1234"));
        assertFalse(check("abc1234"));
        assertTrue(check("abc12345"));
    }

    @Test
    public void screensOverridingValidateAndMessageAreHonoured() {
        field.setFormatRules(new FormatRule() {
            @Override
            public boolean validate(CharSequence input) {
                return "same".contentEquals(input);
            }

            @Override
            public String getErrorMessage() {
                return "mismatch";
            }
        });

        assertFalse(check("other"));
        assertEquals("mismatch", status());
        assertTrue(check("same"));
    }

    @Test
    public void lengthRulesCountCharactersOrBytes() {
        field.setFormatRules(new FormatRule().addLengthRule(FormatRule.RuleFlag.LE, 3, "long"));
        // "abé" is three characters, so LE 3 passes; "abcd" is four and fails.
        assertTrue(check("abé"));
        assertFalse(check("abcd"));

        field.setFormatRules(new MaxLengthRule(3, FormatRule.RuleFlag.LE, "bytes"));
        // The same string fails MaxLengthRule(3) because this rule counts bytes, and é takes more
        // than one.
        assertFalse(check("abé"));
        assertEquals("bytes", status());
    }

    /** A budget wave laid out in a 400 x 120 px frame, its level at 40 of 100, as drawn. */
    private Bitmap wave(String width) {
        WaveView view = new WaveView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, width)
                .addAttribute(android.R.attr.layout_height, "120px").build());
        view.updateLevel(100, 40f);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(view, new FrameLayout.LayoutParams(400, 120));
        // Measuring and laying out the parent gives the match_parent view its 400 px width; drawn
        // without layout, the view would have no size.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 400, 120);
        Bitmap bitmap = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWaveAtItsParentsWidthDrawsAsOneOfThatFixedWidth() {
        assertTrue(wave("match_parent").sameAs(wave("400px")));
    }
}
