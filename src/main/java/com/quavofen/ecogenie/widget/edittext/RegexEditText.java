/*
 * A labeled text input that checks its text against a list of format rules and shows the result in
 * a status line beneath it. init reads XML attributes, inflates the child views and applies an
 * optional preset that sets the input type, filters and rules. Each text change posts a validate
 * pass to the main-thread Handler. That pass fills the status line with a rule's message or the
 * default text, shows or hides the icon, records the outcome in valid and reports it to the
 * rule-check listener. The shared padRunnable then recomputes the input padding so the status line
 * fits under the text.
 */
package com.quavofen.ecogenie.widget.edittext;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.DimensionUtils;
import app.util.TextColorUtil;

import com.quavofen.ecogenie.widget.edittext.filter.RegexInputFilter;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.List;

public class RegexEditText extends ConstraintLayout implements TextView.OnEditorActionListener, TextWatcher {

    /**
     * AND stops at the first failing rule, so every rule must pass; OR stops at the first passing
     * rule, so one success is enough.
     */
    public static enum MatchMode {
        AND, OR,
    }

    public interface OnRegexEditorActionListener {
        boolean onEditorAction2(RegexEditText vRegexTextEdit, int aActionId, KeyEvent aEvent);
    }

    public interface OnFormatRuleCheckListener {
        void onFormatRuleChecked(RegexEditText vRegexEditText, boolean result);
    }

    /**
     * Toggled by validate and reset only when its tag is non-zero; a tag of 0 leaves its
     * visibility untouched.
     */
    private ImageView iconView;
    private TextView titleView;
    private EditText inputField;
    /**
     * An EditText used as a read-only label: setupListeners removes its key listener, focusability
     * and input type.
     */
    private EditText statusField;
    private int normalTextColor;
    private int errorTextColor;
    private float hintTextSize;
    private int iconResource;

    /**
     * Status text restored whenever a rule passes and on reset; stays empty unless XML supplies a
     * default status.
     */
    private String defaultValue = "";
    /**
     * Result of the last validate pass; isValid reads it right after running validate
     * synchronously.
     */
    private boolean valid = false;
    private OnRegexEditorActionListener editorActionListener;
    private OnFormatRuleCheckListener formatRuleListener;
    private ArrayList<FormatRule> formatRules;
    private Animation shakeAnimation;
    /**
     * Created on the constructing thread, normally the main thread, so posted validation and
     * padding updates run there after the current callback returns.
     */
    private Handler handler = new Handler();
    /**
     * Recreated by initPadRunnable; reads statusField's height when it runs, so it is posted
     * rather than called directly.
     */
    private Runnable padRunnable;
    private MatchMode matchMode = MatchMode.AND;

    public RegexEditText(Context context) {
        super(context);
        init(context);
    }

    public RegexEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RegexEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public static FormatRule[] getPasswordRules(final Context context) {
        FormatRule passwordRule = new FormatRule();
        // Two lookaheads demand at least one letter and one digit; the character class then allows
        // letters, digits and the listed symbols, 8 to 99 characters in total.
        passwordRule.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\^\\$\\*\\.\\[\\]\\{\\}\\(\\)\\?\\-\\\"\\!\\@\\#\\%\\&\\/\\\\\\,\\>\\<\\'\\:\\;\\|\\_\\~\\`]{8,99}$",
                context.getResources().getString(R.string.str_settings_password_rule));
        return new FormatRule[]{passwordRule};
    }

    public static FormatRule[] getNotEmptyRules(final Context context) {
        FormatRule notEmptyRule = new FormatRule();
        // Only the first character must be non-whitespace, so " a" fails and "a " passes.
        notEmptyRule.setPattern("^\\S[\\w\\d\\s\\S]{0,}$",
                context.getResources().getString(R.string.str_general_msg_cannot_be_empty));
        return new FormatRule[]{notEmptyRule};
    }

    public String getInputString() {
        return inputField.getText().toString();
    }

    @Override
    public IBinder getWindowToken() {
        return inputField.getWindowToken();
    }

    @Override
    public boolean onEditorAction(TextView v, int aActionId, KeyEvent aEvent) {
        if (null != editorActionListener) {
            // The listener's return value is passed back to TextView, so returning true consumes
            // the IME action.
            return editorActionListener.onEditorAction2(this, aActionId, aEvent);
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Validation is deferred to the next Handler turn, so it runs after the edit completes and
        // the status field can be changed outside the watcher callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                validate(s);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        inputField.setEnabled(enabled);
        // Applies the enabled or disabled text color to the input so it matches the new state.
        TextColorUtil.applyStateColor(inputField, enabled);
    }

    public void setFilters(InputFilter[] filters) {
        inputField.setFilters(filters);
    }

    public void setFormatRules(FormatRule ...rules) {
        // Always uses AND mode; call applyFormatRules directly for OR.
        applyFormatRules(rules, MatchMode.AND);
    }

    public void setHint(int aResid) {
        inputField.setHint(aResid);
    }

    public void setImeOptions(int imeOptions) {
        inputField.setImeOptions(imeOptions);
    }

    public void setInputString(String input) {
        // A null input is ignored and keeps the current text.
        if (input != null) {
            // Detached while the text is replaced, so programmatic input does not trigger
            // validation or the rule-check listener.
            inputField.removeTextChangedListener(this);
            inputField.getText().clear();
            inputField.getText().append(input);
            inputField.addTextChangedListener(this);
        }
    }

    public void setOnFormatRuleCheckListener(OnFormatRuleCheckListener listener) {
        formatRuleListener = listener;
    }

    public void setOnRegexEditorActionListener(OnRegexEditorActionListener aListener) {
        editorActionListener = aListener;
    }

    public void setPasswordMode(boolean isPassword) {
        // Turn off filters temporarily
        InputFilter[] filters = inputField.getFilters();
        // TextView re-applies its text when the transformation changes; clearing the filters and
        // the watcher keeps that re-application from being filtered or validated.
        inputField.setFilters(new InputFilter[0]);
        // Turn off text changed listener temporarily
        inputField.removeTextChangedListener(this);
        if (isPassword) {
            // Turn on password mode
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            // Turn off password mode
            inputField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Recover filters and text changed listener
        inputField.setFilters(filters);
        inputField.addTextChangedListener(this);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // A newly visible widget may have a different status height, so padding is recomputed
            // on the next turn.
            handler.post(padRunnable);
        }
    }

    public static FormatRule[] getEmailRules(final Context context) {
        FormatRule notEmptyRule = new FormatRule();
        // Checked first, so in AND mode an empty field shows the empty message instead of the
        // email error.
        notEmptyRule.setLength(FormatRule.RuleFlag.GT, 0,
                context.getResources().getString(R.string.str_general_msg_cannot_be_empty));
        FormatRule emailRule = new FormatRule();
        // A local part of word characters joined by '-', '.' or '+', then '@', a domain of
        // alphanumeric labels joined by '.' or '-', and a final alphabetic suffix.
        emailRule.setPattern("^\\w+((-\\w+)|(\\.\\w+)|(\\+\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z]+$",
                context.getResources().getString(R.string.str_general_email_input_error_msg));
        return new FormatRule[] {
                notEmptyRule,
                emailRule
        };
    }

    public void setHint(String text) {
        inputField.setHint(text);
    }

    private void init(Context context) {
        init(context, null, -1);
    }

    private void initPadRunnable() {
        padRunnable = new Runnable() {
            @Override
            public void run() {
                // Centers one text line in a 40dp box; for example, if 40dp is 120 px and the line
                // height is 60 px, basePad is 30 px.
                int basePad = (DimensionUtils.dpToPx(40) - inputField.getLineHeight())/2;
                // The bottom padding grows by the status field's height so the status line sits
                // below the text without overlapping it.
                inputField.setPadding(DimensionUtils.dpToPx(12), basePad, DimensionUtils.dpToPx(12), basePad + statusField.getHeight());
            }
        };
    }

    private void setupListeners() {
        // Moves 5 px left and back once over 50 ms as an error cue.
        shakeAnimation = new TranslateAnimation(0, -5, 0, 0);
        shakeAnimation.setRepeatCount(1);
        shakeAnimation.setDuration(50);
        inputField.addTextChangedListener(this);
        inputField.setOnEditorActionListener(this);
        statusField.setKeyListener(null);
        statusField.setFocusable(false);
        statusField.setInputType(InputType.TYPE_NULL);
    }

    public void setTitle(int aResid) {
        titleView.setText(aResid);
        titleView.setVisibility(VISIBLE);
    }

    private void init(Context context, AttributeSet attrs) {
        init(context, attrs, -1);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.RegexEditText,
                0, 0
        );
        // Attributes are read by index into the RegexEditText styleable array, so these indices
        // must follow the declared attribute order.
        int sideMarginRes = a.getResourceId(12, 0);
        // A resource reference is resolved through getDimension; otherwise the raw dimension value
        // is used directly.
        int sideMargin = (int) (sideMarginRes > 0 ? getResources().getDimension(sideMarginRes) : a.getDimension(12, 0));

        iconResource = a.getResourceId(0, -1);

        String title = null;
        int titleIdx = a.getResourceId(15, -1);
        if (titleIdx < 0) {
            title = a.getString(15);
        }
        // getDimensionPixelSize returns pixels, and dividing by scaledDensity gives sp for
        // setTextSize, which expects sp.
        float titleSize = a.getDimensionPixelSize(17, 10) / dm.scaledDensity;    // SP
        int titleColor = a.getColor(16, Color.BLACK);

        String inputText = null;
        int inputIdx = a.getResourceId(9, -1);
        if (inputIdx < 0) {
            inputText = a.getString(9);
        }
        float inputSize = a.getDimensionPixelSize(11, 10) / dm.scaledDensity;  // SP
        int inputColor = a.getColor(10, Color.BLACK);

        String hintText = null;
        int hintIdx = a.getResourceId(7, -1);
        if (hintIdx < 0) {
            hintText = a.getString(7);
        }

        boolean passwordMode = a.getBoolean(13, false);

        int lengthLimit = a.getInt(8, 0);

        String defaultStatus = null;
        int defStatusIdx = a.getResourceId(1, -1);
        if (defStatusIdx < 0) {
            defaultStatus = a.getString(1);
        }
        hintTextSize = a.getDimensionPixelSize(4, 10) / dm.scaledDensity;    // SP
        normalTextColor = a.getColor(2, 0x61000000);
        errorTextColor = a.getColor(3, Color.RED);

        int iconTag = a.getInt(6, -1);
        int ruleType = a.getInt(14, -1);
        int imeOption = a.getInt(5, EditorInfo.IME_ACTION_DONE);
        // Every attribute must be read before recycle, since the TypedArray cannot be used
        // afterwards.
        a.recycle();

        // Created before any rule is applied; setFormatRules in the preset switch below writes
        // into it.
        formatRules = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_regex_input, this, true);
        // Child indices depend on the order of views in widget_regex_input; reordering that layout
        // breaks these casts.
        iconView = (ImageView) getChildAt(4);
        titleView = (TextView) getChildAt(0);
        inputField = (EditText) getChildAt(2);
        statusField = (EditText) getChildAt(3);

        // Set container side padding
        setPadding(sideMargin, 0, sideMargin, 0);

        if (iconResource > 0) {
            iconView.setImageResource(iconResource);
        }

        // A string resource id takes priority; otherwise a null or empty literal hides the title.
        if (titleIdx > 0) {
            titleView.setText(titleIdx);
            titleView.setVisibility(VISIBLE);
        } else if (title == null || title.length() == 0) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
        titleView.setTextSize(titleSize);
        titleView.setTextColor(titleColor);

        List<InputFilter> filters = new ArrayList<>();
        // Text is written through the Editable before setupListeners attaches the watcher, so
        // initial text is not validated.
        if (inputIdx > 0) {
            inputField.getEditableText().clear();
            inputField.getEditableText().append(getContext().getString(inputIdx));
        } else {
            inputField.getEditableText().clear();
            inputField.getEditableText().append(inputText != null ? inputText : "");
        }

        if (hintIdx > 0) {
            inputField.setHint(hintIdx);
        } else {
            inputField.setHint(hintText != null ? hintText : "");
        }
        inputField.setTextSize(inputSize);
        inputField.setTextColor(inputColor);

        // A limit of 0 or less adds no length filter.
        if (lengthLimit > 0) {
            filters.add(new InputFilter.LengthFilter(lengthLimit));
        }

        statusField.setTextColor(normalTextColor);
        if (defStatusIdx > 0) {
            defaultValue = getContext().getString(defStatusIdx);
            statusField.getText().clear();
            statusField.getText().append(defaultValue);
        } else {
            statusField.getText().clear();
            if (defaultStatus != null && defaultStatus.length() > 0) {
                statusField.getText().append(defaultStatus);
                defaultValue = defaultStatus;
            }
        }
        statusField.setTextSize(hintTextSize);

        // The tag decides whether validation failures show and shake the icon; any non-positive
        // attribute value becomes 0, which disables that.
        if (iconTag > 0) {
            iconView.setTag(iconTag);
        } else {
            iconView.setTag(0);
        }

        initPadRunnable();

        String regex = null;

        // Presets: 1 password rules and filter, 2 email rules, 3 numeric with visible characters,
        // 4 decimal, 5 and 6 password input with printable-ASCII filters. Other values set no
        // rules.
        if (ruleType > 0) {
            formatRules.clear();
            switch (ruleType) {
                case 1:
                    // Password
                    setFormatRules(getPasswordRules(getContext()));
                    inputField.setInputType(
                            InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    );
                    regex = "[A-Za-z\\d\\^\\$\\*\\.\\[\\]\\{\\}\\(\\)\\?\\-\\\"\\!\\@\\#\\%\\&\\/\\\\\\,\\>\\<\\'\\:\\;\\|\\_\\~\\`]";
                    passwordMode = true;
                    break;
                case 2:
                    // E-mail
                    setFormatRules(getEmailRules(getContext()));
                    inputField.setInputType(
                            InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    );
                    break;
                case 3:
                    // Numeric input with visible characters
                    inputField.setInputType(
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    );
                    // Overriding getTransformation to return the source unchanged keeps typed
                    // digits visible even though the input type is a password variation.
                    inputField.setTransformationMethod(new PasswordTransformationMethod() {
                        @Override
                        public CharSequence getTransformation(CharSequence source, View view) {
                            return source;
                        }
                    });
                    break;
                case 4:
                    // Decimal number
                    inputField.setInputType(
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    );
                    break;
                case 5:
                    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Passed to RegexInputFilter; the class covers the printable ASCII range from
                    // space to tilde.
                    regex = "[\\u0020-\\u007e]";
                    passwordMode = true;
                    break;
                case 6:
                    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    regex = "^[\\x20-\\x7E]+";
                    passwordMode = true;
                    break;
            }
        }

        if (regex != null) {
            filters.add(new RegexInputFilter(regex));
        }

        // Applied after the preset switch so that both the XML flag and the password presets hide
        // the text.
        if (passwordMode) {
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Posted with no delay so it runs after construction, once the child views may have a
        // measured status height.
        postDelayed(padRunnable, 0);

        inputField.setImeOptions(imeOption);

        if (filters.size() > 0) {
            // Replaces the EditText's existing filters only when at least one filter was built;
            // otherwise the layout's filters are kept.
            inputField.setFilters(filters.toArray(new InputFilter[filters.size()]));
        }

        // Must follow the initial text setup so that text does not fire the watcher.
        setupListeners();

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void reset() {
        statusField.setTextColor(normalTextColor);
        statusField.getText().clear();
        statusField.getText().append(defaultValue);
        // The tag is always an Integer set in init, so the unboxing cast holds.
        if ((int)iconView.getTag() != 0) {
            iconView.setVisibility(View.INVISIBLE);
        }
        valid = true;
        // The watcher is still attached here, so clearing the text posts a validate pass that may
        // change the status and valid again.
        inputField.setText("");
    }

    /**
     * Trace with the email rules on "": in AND mode the length rule fails, its message shows and
     * the loop breaks with valid false. In OR mode on "a", the first rule passes, the default
     * status shows and the loop breaks with valid true. If every rule fails in OR mode, the last
     * rule's message is left showing.
     */
    private void validate(CharSequence input) {
        for (int i = 0; i < formatRules.size(); i++) {
            FormatRule rule = formatRules.get(i);
            if (!rule.validate(input)) {
                statusField.setTextColor(errorTextColor);
                statusField.getText().clear();
                statusField.getText().append(rule.getMessage());
                if ((int)iconView.getTag() != 0) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.startAnimation(shakeAnimation);
                }
                valid = false;
                // In AND mode the first failing rule's message stays visible; in OR mode the loop
                // continues so a later passing rule can clear the error.
                if (matchMode == MatchMode.AND) {
                    break;
                }
            } else {
                statusField.setTextColor(normalTextColor);
                statusField.getText().clear();
                if (defaultValue.length() > 0) {
                    statusField.getText().append(defaultValue);
                }
                if ((int)iconView.getTag() != 0) {
                    iconView.setVisibility(View.INVISIBLE);
                }
                valid = true;
                if (matchMode == MatchMode.OR) {
                    break;
                }
            }
        }

        // Called on every pass, including those from isValid and from programmatic text changes
        // made while the watcher is attached.
        if (formatRuleListener != null) {
            formatRuleListener.onFormatRuleChecked(this, valid);
        }

        // The status text may have changed line count, so padding is recomputed after layout.
        handler.post(padRunnable);
    }

    public void applyFormatRules(FormatRule[] formatRules, MatchMode mode) {
        // Recreates the padding task so the posted runnable is a fresh instance.
        initPadRunnable();
        this.formatRules.clear();
        // Rules are copied into the existing list, so later changes to the caller's array do not
        // affect this widget.
        for (FormatRule rule : formatRules) {
            this.formatRules.add(rule);
        }
        this.matchMode = mode;
        handler.post(padRunnable);
    }

    public boolean isValid() {
        // With no rules the field counts as valid without running validate or notifying the
        // listener.
        if (formatRules != null) {
            if (formatRules.size() == 0) {
                return true;
            }
            // Runs synchronously on the current text, updating the status line and calling the
            // listener before returning.
            validate(inputField.getText().toString());
            return valid;
        } else {
            return true;
        }
    }

    public void requestInputFocus(final Activity activity, boolean openKeyboard) {
        // Places the cursor at the end of the existing text before focusing.
        inputField.setSelection(inputField.getText().length());
        inputField.requestFocus();
        if (openKeyboard) {
            inputField.setCursorVisible(true);
            final InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until it is explicitly hidden, which the focus
            // listener below does.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            // This replaces any focus listener already set on inputField. It hides the keyboard
            // once focus leaves and then removes itself, so it acts only once.
            inputField.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                        inputField.setOnFocusChangeListener(null);
                    }
                }
            });
        }
    }

}
