/*
 * A compound view for one wizard step row, inflating an icon, title and description into itself
 * and filling them from XML attributes. It keeps the configured icon so it can come back when the
 * row is unchecked, while checked rows show the setup-complete drawable. Title and description
 * sizes are read as pixel dimensions and stored back in sp, and the title switches between a
 * normal and a highlight size and colour through setHighLight.
 */
package com.quavofen.ecogenie.ui.wizard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavofen.nextenergy.R;

public class GuideWizardItem extends ConstraintLayout {
	private ImageView iconView;

	private TextView titleView;
	private float normalTextSize;
	private float highlightTextSize;

	private TextView describeView;

	private int iconResId;

	private boolean checked = false;

	public GuideWizardItem(Context context) {
		super(context);
		// With no AttributeSet the styled attributes all fall back to their defaults: no icon,
		// empty texts and 13, 15 and 18 sp sizes.
		init(context);
	}

	public GuideWizardItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GuideWizardItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs, defStyle);
	}

	private void init(Context context) {
		initAttributes(context, null, -1);
	}

	private void init(Context context, AttributeSet attrs) {
		initAttributes(context, attrs, -1);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(infService);
		// Inflating with this as root attaches the layout's children directly, so the findViewById
		// calls below find them.
		li.inflate(R.layout.widget_guide_step_item, this);

		this.iconView = findViewById(R.id.widget_guide_step_item_ivIcon);
		this.titleView = findViewById(R.id.widget_guide_step_item_tvTitle);
		this.describeView = findViewById(R.id.widget_guide_step_item_tvDescribe);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.GuideWizardItem, 0, 0);
		try {
			// Zero means no icon attribute; the layout's own image stays and an unchecked row
			// later keeps it.
			iconResId = typedArray.getResourceId(R.styleable.GuideWizardItem_wizardItem1Icon, 0);
			if (iconResId > 0) {
				this.iconView.setImageResource(iconResId);
			}

			// The title may be a string resource or a literal; getResourceId returns 0 for a
			// literal, which is then read with getString, and an absent title becomes empty text.
			int titleResId = typedArray.getResourceId(R.styleable.GuideWizardItem_wizardItem2Title, 0);
			if (titleResId > 0) {
				this.titleView.setText(titleResId);
			} else {
				String title = typedArray.getString(R.styleable.GuideWizardItem_wizardItem2Title);
				if (title != null) {
					this.titleView.setText(title);
				} else {
					this.titleView.setText("");
				}
			}

			// Default is 13 sp in pixels; the pixel size is divided back by scaledDensity so
			// setTextSize in SP gives the same size. At scaledDensity 3.0 the default is 39 px,
			// then 13.0 sp.
			int defaultTitleTextSize = (int) (13 * displayMetrics.scaledDensity);
			int titleTextSize = typedArray.getDimensionPixelSize(R.styleable.GuideWizardItem_wizardItem7TitleSize, defaultTitleTextSize);
			normalTextSize = titleTextSize / displayMetrics.scaledDensity;
			// The same colour setHighLight(false) restores.
			titleView.setTextColor(0x70000000);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);

			int descriptionResId = typedArray.getResourceId(R.styleable.GuideWizardItem_wizardItem0Description, 0);
			if (descriptionResId > 0) {
				this.describeView.setText(descriptionResId);
			} else {
				String describeText = typedArray.getString(R.styleable.GuideWizardItem_wizardItem0Description);
				if (describeText != null) {
					this.describeView.setText(describeText);
				} else {
					this.describeView.setText("");
				}
			}
			this.describeView.setTextColor(0xff8c8c8c);

			int defaultSizeText = (int) (15 * displayMetrics.scaledDensity);
			int sizeTextSize = typedArray.getDimensionPixelSize(R.styleable.GuideWizardItem_wizardItem4DescriptionSize, defaultSizeText);
			float describeTextSize = sizeTextSize / displayMetrics.scaledDensity;
			this.describeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, describeTextSize);

			// Only stored here; it is applied to the title when setHighLight(true) is called.
			int defaultHighlightTextSize = (int) (18 * displayMetrics.scaledDensity);
			int highlightSize = typedArray.getDimensionPixelSize(R.styleable.GuideWizardItem_wizardItem5HighlightSize, defaultHighlightTextSize);
			highlightTextSize = highlightSize / displayMetrics.scaledDensity;
		} finally {
			// Recycling in finally releases the TypedArray even if reading an attribute throws.
			typedArray.recycle();
		}
	}

	/**
	 * When unchecked without a stored icon the complete drawable stays on screen; a describeResId
	 * of zero or below leaves the description unchanged.
	 */
	public void updateChecked(boolean _checked, int describeResId) {
		checked = _checked;
		if (checked) {
			this.iconView.setImageResource(R.drawable.ic_ecogenie2_wizard_setup_complete);
		} else {
			if (iconResId > 0)
				this.iconView.setImageResource(iconResId);
		}
		if (describeResId > 0) {
			this.describeView.setText(describeResId);
		}
	}

	public void setIcon(int iconId) {
		// The icon is stored even while checked, so a later uncheck shows it instead of the
		// complete drawable.
		iconResId = iconId;
		if (checked) {
			this.iconView.setImageResource(R.drawable.ic_ecogenie2_wizard_setup_complete);
		} else if (iconResId > 0) {
			this.iconView.setImageResource(iconId);
		}
	}

	public void setChecked(boolean _checked) {
		// Passing -1 keeps the current description.
		updateChecked(_checked, -1);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setTitle(int titleResId) {
		this.titleView.setText(titleResId);
	}

	public void setDescribe(int describe) {
		this.describeView.setText(describe);
	}

	public void setHighLight(boolean highlight) {
		// Highlight swaps in the larger stored size and a darker colour; off restores the normal
		// size and colour from initAttributes.
		if (highlight) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, highlightTextSize);
			titleView.setTextColor(0xff141414);
		} else {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);
			titleView.setTextColor(0x70000000);
		}
	}

}
