/*
 * Builds a vertical list of text lines for one quality-standard key and keeps each built view in a
 * static map, so later requests for the same key get the same instance until clearCache empties
 * the map. An unknown key yields an empty, padded layout.
 */
package com.quavofen.ecogenie.ui.dashboard.help.descript;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavofen.ecogenie.ui.dashboard.omron.quality.QualityStandards;

import java.util.HashMap;
import java.util.Map;

/**
 * Help text of one sensor value (a QualityStandards key such as "fe13"): the standard's
 * explanation, then one line per level with its threshold, coloured label and description.
 * Views are cached per key until clearCache.
 */
public class HelpDescriptView extends LinearLayout {

    /**
     * Keyed only by the standard key, so a cached view keeps the context of whichever caller built
     * it first.
     */
    private static final Map<String, HelpDescriptView> cache = new HashMap<>();

    public static HelpDescriptView getInstance(Context context, String key) {
        HelpDescriptView view = cache.get(key);
        if (view == null) {
            view = new HelpDescriptView(context, key);
            cache.put(key, view);
        }
        return view;
    }

    public static void clearCache() {
        cache.clear();
    }

    private HelpDescriptView(Context context, String key) {
        super(context);
        setOrientation(VERTICAL);
        // 16 dp converted to pixels; at density 2.0 this is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        QualityStandards.QualityStandard standard = QualityStandards.QualityStandard.forKey(key);
        if (standard == null) {
            return;
        }
        addLine(context.getString(standard.getDescriptionResId()), 0);
        for (int i = 0; i < standard.getLevelCount(); i++) {
            StringBuilder line = new StringBuilder();
            // Every level but the last is read as at or above its threshold, and the last as below
            // it. With three levels, indexes 0 and 1 get the at-or-above sign and index 2 gets "<
            // ".
            line.append(i == standard.getLevelCount() - 1 ? "< " : "\u2265 ")
                    .append(Math.round(standard.getThresholdAt(i)))
                    .append(' ').append(standard.getDescription())
                    .append("  ").append(context.getString(standard.getLabelResAt(i)));
            // A level description id of 0 or less means there is none, so no second line is added.
            if (standard.getDescriptionResAt(i) > 0) {
                line.append('\n').append(context.getString(standard.getDescriptionResAt(i)));
            }
            addLine(line.toString(), ContextCompat.getColor(context, standard.getColorResAt(i)));
        }
    }

    private void addLine(String text, int color) {
        TextView line = new TextView(getContext());
        line.setText(text);
        // Colour 0 keeps the default text colour; the explanation line passes 0.
        if (color != 0) {
            line.setTextColor(color);
        }
        line.setPadding(0, 0, 0, (int) (8 * getResources().getDisplayMetrics().density));
        addView(line);
    }
}
