/*
 * A ConstraintLayout widget shows a title, one or more masked input rows and a tip line, with all
 * of them configured from XML attributes. Each entry in a string-array template becomes a row
 * whose groups are split on "-". The row's EditText is reformatted on every edit so the groups are
 * separated by spaces, and a paired hint TextView shows the placeholders still unfilled. The text
 * watcher and key listener are attached only to the focused row, which becomes currentSection, so
 * afterTextChanged, onKey and onEditorAction all act on that row. After each edit, the space-free
 * text of all rows is checked against the FormatRules, which switch the tip between its default
 * text and an error message.
 */
package com.quavofen.ecogenie.widget.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.log.AppLog;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MaskedEditText extends ConstraintLayout implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener {
    /**
     * Text length recorded by beforeTextChanged; afterTextChanged compares against it to tell a
     * deletion from an insertion.
     */
    private int previousLength;
    /**
     * One entry per template row, in template order; a row's index into this list equals its
     * MaskSection index.
     */
    private ArrayList<MaskSection> maskSections;
    /**
     * Row that last gained focus; it stays null until some row is focused, and the edit and key
     * callbacks all dereference it.
     */
    private MaskSection currentSection;
    /**
     * Shown in hints between groups and stripped from typed text; the template itself is always
     * split on "-".
     */
    private String separator = "-";
    /**
     * Repeated once per template character to build each row's hint.
     */
    private String placeholder = "X";

    private TextView tipView;
    private TextView titleView;
    private float textSize;
    private int textColor;

    /**
     * Checked in list order after every edit; the first rule that fails decides the tip message.
     */
    private ArrayList<FormatRule> formatRules;
    private String defaultTip;
    private int errorColor = Color.RED;

    private Animation shakeAnimation;
    private OnMaskedEditorActionListener actionListener;

    /**
     * Each constructor routes into initViews, so every instance gets the same inflated views and
     * empty row and rule lists.
     */
    public MaskedEditText(Context context) {
        super(context);
        initDefault(context);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithAttributes(context, attrs);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initDefault(Context context) {
        this.initViews(context, null, -1);
    }

    private void initWithAttributes(Context context, AttributeSet attrs) {
        this.initViews(context, attrs, -1);
    }

    /**
     * Inflates the frame, applies title, tip and text styling from the attributes, builds one
     * MaskSection per template entry, and prepares the error-icon shake animation.
     */
    private void initViews(final Context context, AttributeSet attrs, int defStyleAttr) {
        this.maskSections = new ArrayList<>();
        this.formatRules = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            AppLog.warn("MaskedEditText", "can't get layoutInflater.");
            return;
        }

        inflater.inflate(R.layout.widget_masked_input, this);
        this.tipView = this.findViewById(R.id.widget_masked_input_v2_tvTip);
        this.titleView = this.findViewById(R.id.widget_masked_input_v2_tvTitle);

        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

        // Attributes are read by position in R.styleable.MaskedEditText. Reordering that array
        // changes which attribute each read gets.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaskedEditText, 0, 0);
        // Declared outside the try so the rows can be built after the TypedArray has been
        // recycled.
        CharSequence[] maskArray;
        try {
            // Title resource.
            int titleRes = typedArray.getResourceId(10, -1);
            if (titleRes > 0) {
                this.titleView.setText(titleRes);
                // Visibility is set in a posted Runnable, so the title appears only after the
                // view's queued messages have run.
                this.titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        MaskedEditText.this.titleView.setVisibility(VISIBLE);
                    }
                });
            } else {
                String title = typedArray.getString(10);
                if (title != null && title.length() != 0) {
                    this.titleView.setText(title);
                    this.titleView.post(new Runnable() {
                        @Override
                        public void run() {
                            MaskedEditText.this.titleView.setVisibility(VISIBLE);
                        }
                    });
                } else {
                    this.titleView.setVisibility(GONE);
                }
            }

            // Title text size.
            float textSize = typedArray.getDimensionPixelSize(12, 10);
            this.titleView.setTextSize(textSize / displayMetrics.scaledDensity);
            // Title text color.
            int color = typedArray.getColor(11, Color.BLACK);
            this.titleView.setTextColor(color);

            // Input text size and color.
            this.textSize = typedArray.getDimensionPixelSize(7, 10) / displayMetrics.scaledDensity;
            this.textColor = typedArray.getColor(6, Color.BLACK);

            // Tip text.
            int tipRes = typedArray.getResourceId(0, -1);
            if (tipRes > 0) {
                this.tipView.setText(tipRes);
                this.tipView.post(new Runnable() {
                    @Override
                    public void run() {
                        MaskedEditText.this.tipView.setVisibility(VISIBLE);
                    }
                });
            } else {
                String tip = typedArray.getString(0);
                if (tip != null && tip.length() != 0) {
                    this.tipView.setText(tip);
                    this.tipView.post(new Runnable() {
                        @Override
                        public void run() {
                            MaskedEditText.this.tipView.setVisibility(VISIBLE);
                        }
                    });
                } else {
                    this.tipView.setVisibility(GONE);
                }
            }
            // Captured after the tip attribute is applied; updateValidity restores this text
            // whenever the rules pass.
            this.defaultTip = this.tipView.getText().toString();
            // Tip text size.
            textSize = typedArray.getDimensionPixelSize(3, 10);
            this.tipView.setTextSize(textSize / displayMetrics.scaledDensity);
            // Tip text color.
            color = typedArray.getColor(1, Color.BLACK);
            this.tipView.setTextColor(color);
            // Error text color.
            this.errorColor = typedArray.getColor(2, Color.RED);


            // Separator String.
            String separator = typedArray.getString(9);
            if (separator != null) {
                this.separator = separator;
            }
            // Placeholder String.
            String placeholder = typedArray.getString(4);
            if (placeholder != null) {
                this.placeholder = placeholder;
            }
            // Template array.
            int resId = typedArray.getResourceId(8, 0);
            // With no template resource the array is empty, no rows are built, and
            // afterTextChanged returns at once.
            maskArray = resId != 0 ? context.getResources().getTextArray(resId) : new CharSequence[0];
        }finally {
            typedArray.recycle();
        }

        LinearLayout inputFrame = this.findViewById(R.id.widget_masked_input_v2_input_frame);
        for(int i = 0; i < maskArray.length; i++) {
            String[] maskPart = maskArray[i].toString().split("-");
            View maskBody = inflater.inflate(R.layout.widget_masked_input_body, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only rows before the last get a bottom margin of 5 scaled pixels, so there is
            // spacing between rows but none after the final one.
            if(i < maskArray.length - 1) {
                params.bottomMargin = (int) (5.0F * displayMetrics.scaledDensity);
            }
            maskBody.setLayoutParams(params);
            MaskSection maskSection = new MaskSection(maskPart, maskBody, i);
            maskSection.input.setOnFocusChangeListener(this);
            maskSection.input.setImeOptions(EditorInfo.IME_ACTION_NONE);
            this.maskSections.add(maskSection);
            inputFrame.addView(maskBody);
            maskSection.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Editor actions from every row go to onEditorAction, which reports the current row's
            // index.
            maskSection.input.setOnEditorActionListener(this);
        }

        // Moves the icon 5 pixels left over 50 ms; a repeat count of 2 plays it three times.
        this.shakeAnimation = new TranslateAnimation(0, -5, 0, 0);
        this.shakeAnimation.setRepeatCount(2);
        this.shakeAnimation.setDuration(50);
    }

    public ArrayList<MaskSection> getMaskSections() {
        return this.maskSections;
    }

    /**
     * Rewrites the current row's text with group spacing, then rebuilds its hint and revalidates
     * all rows. When the row is full it moves focus to the next row; otherwise it restores the
     * cursor.
     */
    public void afterTextChanged(Editable s) {
        if (this.maskSections.size() == 0) {
            return;
        }

        // The watcher is detached while clear() and append() rewrite the text, because those calls
        // would otherwise fire this method again from inside itself.
        this.currentSection.input.removeTextChangedListener(this);
        int currentLength = this.currentSection.input.getText().length();
        String currentString = this.currentSection.input.getText().toString();
        boolean isPressDel = currentLength < this.previousLength;
        int endCursor = this.currentSection.input.getSelectionEnd();
        // Strips both spaces and the separator so that the spacing is rebuilt from raw characters
        // only.
        String inputStr = currentString.replace(" ", "").replace(this.separator, "");
        StringBuilder builderChecker = new StringBuilder(inputStr);
        int inputLength = inputStr.length();
        // Rebuilds the spacing of the raw characters: a space goes in after each group, and
        // maxLength grows by the next group's length. For mask "XXX-XXX-XXX" and input
        // "123456789", spaces are inserted at 3 and 7, giving "123 456 789". A mask with a single
        // group gets no spaces.
        int checker = 1;
        int maxLength = this.currentSection.parts[0].length();

        // A space is inserted as soon as index i reaches the end of a group, even if no character
        // follows. Typing "123" into "XXX-XXX" gives "123 ", which puts the cursor at the start of
        // the next group.
        for(int i = 0; i < inputLength; i++) {
            if(i >= maxLength - 1 && this.currentSection.parts.length > checker) {
                builderChecker.insert(i + checker, " ");
                maxLength += this.currentSection.parts[checker].length();
                ++checker;
            }
        }

        String display = builderChecker.toString();
        AppLog.debugTagged("MaskedEditText", "after text changed display string: " + display);
        this.currentSection.input.getText().clear();
        this.currentSection.input.append(display);
        StringBuilder builder = new StringBuilder();

        // Each typed character becomes a blank, and each space becomes the separator. Any position
        // past the text keeps the placeholder, so for "123 " on "XXX-XXX-XXX" the hint is "
        // -XXX-XXX".
        for(int i = 0; i < this.currentSection.buildHint().length(); ++i) {
            if(i < this.currentSection.input.getText().length()) {
                if(this.currentSection.input.getText().charAt(i) != ' ') {
                    builder.append(" ");
                } else {
                    builder.append(this.separator);
                }
            } else {
                builder.append(this.currentSection.buildHint().charAt(i));
            }
        }

        this.currentSection.hint.setText(builder.toString());
        this.updateValidity(this.getInputString());
        this.currentSection.input.addTextChangedListener(this);
        // A full row hands focus to the next row with its cursor at 0. The last row keeps the
        // cursor where the edit left it.
        if(this.currentSection.input.getText().length() >= this.currentSection.buildHint().length()) {
            if(this.currentSection.getIndex() + 1 < this.maskSections.size()) {
                this.maskSections.get(this.currentSection.getIndex() + 1).input.setSelection(0);
                this.maskSections.get(this.currentSection.getIndex() + 1).input.requestFocus();
            } else {
                this.currentSection.input.setSelection(endCursor);
            }
        } else if(isPressDel) {
            this.currentSection.input.setSelection(endCursor);
        } else if(endCursor <= this.previousLength) {
            this.currentSection.input.setSelection(endCursor);
        }

    }

    /**
     * Runs before each edit to store the length that afterTextChanged compares against.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.previousLength = this.currentSection.input.getText().length();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Concatenates every row's text with its spaces removed; this is the string the FormatRules
     * validate.
     */
    public String getInputString() {
        Iterator<MaskSection> iterator = this.maskSections.iterator();
        StringBuilder inputString = new StringBuilder();

        while(iterator.hasNext()) {
            MaskSection maskSection = iterator.next();
            inputString.append(maskSection.getCleanValue());
        }

        return inputString.toString();
    }

    /**
     * Keeps the spaces and returns one entry per row, in the form setInputString accepts.
     */
    public List<String> getRawInputString() {
        List<String> inputStringList = new ArrayList<>();

        for (MaskSection maskSection : this.maskSections) {
            inputStringList.add(maskSection.getRawValue());
        }

        return inputStringList;
    }

    /**
     * Attaches the watcher and key listener to the row gaining focus and detaches them from the
     * row losing it, so only one row reacts to edits at a time. The MaskSection is recovered from
     * the EditText's tag.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if(v instanceof EditText) {
            if(hasFocus) {
                this.currentSection = (MaskSection) ((EditText) v).getTag();
                this.currentSection.input.addTextChangedListener(this);
                this.currentSection.input.setOnKeyListener(this);
            } else {
                ((MaskSection) v.getTag()).input.removeTextChangedListener(this);
                ((MaskSection) v.getTag()).input.setOnKeyListener(null);
            }
        }

    }

    /**
     * Delete pressed on an empty row that has a previous row removes that row's last character,
     * puts the placeholder back at the end of its hint, and moves focus to the end of that row.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && this.currentSection.input.getText().length() == 0 && this.currentSection.getIndex() - 1 >= 0) {
            String inputString = this.maskSections.get(this.currentSection.getIndex() - 1).input.getText().toString();
            if(inputString.length() > 0) {
                MaskSection maskSection = this.maskSections.get(this.currentSection.getIndex() - 1);
                EditText editText = maskSection.input;
                editText.setText(inputString.substring(0, inputString.length() - 1));
                String hintString = maskSection.hint.getText().toString();
                hintString = hintString.substring(0, hintString.length() - 1) + this.placeholder;
                maskSection.hint.setText(hintString);
                editText.requestFocus();
                editText.setSelection(editText.getText().length());
            }
        }

        // Returns false so the key event still goes on to normal handling.
        return false;
    }

    /**
     * Entry i goes to row i, so the list must have no more entries than there are rows; for i past
     * the last row, ArrayList.get throws. Each value is applied asynchronously by setInputText.
     */
    public void setInputString(List<String> inputStrings) {
        for(int i = 0; i < inputStrings.size(); ++i) {
            this.maskSections.get(i).setInputText(inputStrings.get(i));
        }

    }

    /**
     * An empty string hides the tip line; any other string shows it.
     */
    public void setTip(String tipString) {
        this.tipView.setText(tipString);
        if(tipString.length() > 0) {
            this.tipView.setVisibility(VISIBLE);
        } else {
            this.tipView.setVisibility(GONE);
        }
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
        this.titleView.setVisibility(VISIBLE);
    }

    /**
     * Unlike the String overload, this always makes the tip visible.
     */
    public void setTip(int tipRid) {
        this.tipView.setText(tipRid);
        this.tipView.setVisibility(VISIBLE);
    }

    public void setTitle(int titleRid) {
        this.titleView.setText(titleRid);
        this.titleView.setVisibility(VISIBLE);
    }

    /**
     * The same filter array is handed to every row's EditText.
     */
    public void setFilters(InputFilter[] filters) {
        for (MaskSection maskSection : this.maskSections) {
            maskSection.setFilters(filters);
        }
    }

    /**
     * Stops at the first failing rule, which turns the tip to errorColor, shows its message, and
     * shakes the last row's error icon. If every rule passes, the last one processed restores the
     * default tip and hides the icon. With no rules, nothing changes.
     */
    private void updateValidity(String inputString) {
        MaskSection lastSection = this.maskSections.get(this.maskSections.size() - 1);
        for (FormatRule formatRule : this.formatRules) {
            if (!formatRule.validate(inputString)) {
                this.tipView.setTextColor(this.errorColor);
                this.setTip(formatRule.getMessage());
                lastSection.errorIcon.setVisibility(VISIBLE);
                lastSection.errorIcon.startAnimation(this.shakeAnimation);
                this.valid = false;
                break;
            } else {
                this.tipView.setTextColor(Color.BLACK);
                this.setTip(this.defaultTip);
                lastSection.errorIcon.setVisibility(GONE);
                this.valid = true;
            }
        }
    }

    /**
     * With no rules this is always true; otherwise the rules are re-run against the current input,
     * which also refreshes the tip and icon.
     */
    public boolean isValid() {
        if(this.formatRules != null) {
            if(this.formatRules.size() == 0) {
                return true;
            } else {
                this.updateValidity(this.getInputString());
                return this.valid;
            }
        } else {
            return true;
        }
    }

    /**
     * Replaces any earlier rules; the new ones take effect on the next edit or isValid call.
     */
    public void setFormatRules(FormatRule... formatRules) {
        this.formatRules.clear();
        this.formatRules.addAll(Arrays.asList(formatRules));
    }

    /**
     * Returns false when no listener is set, so the EditText's default handling of the action,
     * such as moving to the next field, still applies.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return this.actionListener != null && this.actionListener.onActionSelected(this, this.currentSection.getIndex(), actionId, event);

    }

    /**
     * Written only by updateValidity and read by isValid.
     */
    private boolean valid = false;

    public void setOnMaskedEditorActionListener(OnMaskedEditorActionListener listener) {
        actionListener = listener;
    }

    /**
     * Receives the widget, the index of the row that raised the action, and the IME action data.
     */
    public interface OnMaskedEditorActionListener {
        boolean onActionSelected(MaskedEditText maskedComponent, int partIndex, int actionId, KeyEvent event);
    }

    /**
     * One template row, holding its EditText, its hint, its error icon and the group strings
     * parsed from the template. Only the group lengths affect the hint.
     */
    class MaskSection {
        EditText input;
        TextView hint;
        ImageView errorIcon;
        String[] parts;
        private int index;
        private View view;
        MaskSection(String[] parts, View inputView, int index) {
            this.parts = parts;
            this.view = inputView;
            this.index = index;
            this.input = this.view.findViewById(R.id.widget_masked_input_body_etInput);
            this.hint = this.view.findViewById(R.id.widget_masked_input_body_tvHint);
            this.errorIcon = this.view.findViewById(R.id.widget_masked_input_body_ivErrorIcon);
            // The tag lets onFocusChange map a focused EditText back to its row.
            this.input.setTag(this);
            this.hint.setText(this.buildHint());
            this.input.setTextSize(textSize);
            this.input.setTextColor(textColor);
            // A tap anywhere on the row focuses its input and toggles the soft keyboard.
            inputView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaskSection.this.input.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) MaskSection.this.input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    } else {
                        AppLog.warn("MaskedEditText", "can't get InputMethodManager.");
                    }
                }
            });
        }

        /**
         * Posted to the input's queue, so the text and hint change after the current call returns.
         * The hint is rebuilt with the same character-by-character rule that afterTextChanged
         * uses.
         */
        public void setInputText(final String inputString) {
            this.input.post(new Runnable() {
                public void run() {
                    MaskSection.this.input.setText(inputString);
                    StringBuilder builder = new StringBuilder();

                    for(int i = 0; i < MaskSection.this.buildHint().length(); ++i) {
                        if(i < MaskSection.this.input.getText().length()) {
                            if(MaskSection.this.input.getText().charAt(i) != ' ') {
                                builder.append(" ");
                            } else {
                                builder.append(MaskedEditText.this.separator);
                            }
                        } else {
                            builder.append(MaskSection.this.buildHint().charAt(i));
                        }
                    }

                    MaskSection.this.hint.setText(builder.toString());
                }
            });
        }

        public int getIndex() {
            return this.index;
        }

        /**
         * Removes spaces only; any other characters in the text are kept.
         */
        public String getCleanValue() {
            return this.input.getText().toString().replace(" ", "");
        }

        String getRawValue() {
            return this.input.getText().toString();
        }

        /**
         * Writes one placeholder per template character, adds the separator after every group,
         * then drops the final character. With groups "XXX" and "XX", placeholder "X" and
         * separator "-", it builds "XXX-XX-" and returns "XXX-XX".
         */
        String buildHint() {
            String built = "";

            for (String part : this.parts) {
                for (int j = 0; j < part.length(); ++j) {
                    built += MaskedEditText.this.placeholder;
                }

                built = built + MaskedEditText.this.separator;
            }

            return built.substring(0, built.length() - 1);
        }

        void setFilters(InputFilter[] filters) {
            this.input.setFilters(filters);
        }
    }
}
