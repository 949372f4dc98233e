/*
 * Maps a reading's key and value to a coloured, labelled quality badge. QualityStandard.forKey
 * builds, for six known keys, an ordered list of levels from highest threshold to lowest and keeps
 * each built standard in a static cache shared by all callers. toIndicator walks those levels,
 * picks the first one the value reaches and resolves its label and colour into a QualityIndicator,
 * whose bindTo hands them to ViewStyler.styleBadge. create chains forKey and toIndicator in one
 * call.
 */
package com.quavofen.ecogenie.ui.dashboard.omron.quality;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.util.UnitFormatter;

import com.quavofen.ecogenie.widget.ViewStyler;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QualityStandards {
    /**
     * Holds only standards that forKey actually built, keyed by the same string; unknown keys are
     * never stored, so they go through the switch again on every call.
     */
    private static final HashMap<String, QualityStandard> cache = new HashMap<>();

    /**
     * Carries already-resolved badge text and colour; the context passed in is kept for the later
     * resource lookups in setLabelRes and setColor.
     */
    public static final class QualityIndicator extends ViewStyler {
        /**
         * Resolved colour value, not a resource id; setColor does the conversion.
         */
        private int color;
        private String text;

        private Context context;

        /**
         * Starts as the text N/A on transparent, which is what toIndicator leaves in place if a
         * standard has no levels.
         */
        public QualityIndicator(Context context) {
            init(context, "N/A", android.R.color.transparent);
        }

        /**
         * context must be assigned before setColor, because the colour lookup reads it.
         */
        private void init(Context context, String text, int color) {
            this.context = context;
            setText(text);
            setColor(color);
        }

        /**
         * Takes a string resource id and stores the resolved text, replacing any earlier setText
         * value.
         */
        public void setLabelRes(int labelRes) {
            this.text = this.context.getResources().getString(labelRes);
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * Takes a colour resource id; ContextCompat.getColor throws Resources.NotFoundException if
         * the id names no colour resource.
         */
        public void setColor(int color) {
            this.color = ContextCompat.getColor(context, color);
        }

        /**
         * Uses whatever text and colour are current at call time, so set them first.
         */
        public void bindTo(View view) {
            super.styleBadge(view, text, color);
        }
    }

    /**
     * One quality scale: index i in the four lists together describes level i, and addLevel
     * appends to all four at once to keep them the same length.
     */
    public static final class QualityStandard {
        ArrayList<Float> thresholds = new ArrayList<>();
        ArrayList<Integer> labelResIds = new ArrayList<>();
        ArrayList<Integer> colorResIds = new ArrayList<>();
        /**
         * forKey stores -1 here for every level of fe13 and fe14, so getDescriptionResAt can
         * return -1 for those keys.
         */
        ArrayList<Integer> descriptionResIds = new ArrayList<>();
        /**
         * Resource id of the scale's overall description text, separate from the description
         * string below.
         */
        int descriptionResId;

        /**
         * Set by forKey to UnitFormatter.getUnitSymbol(key); empty until then.
         */
        String description = "";

        /**
         * Private, so instances are made only inside this class, by forKey.
         */
        private QualityStandard() {}

        /**
         * Levels must be added from highest threshold to lowest, because toIndicator stops at the
         * first threshold the value reaches.
         */
        private QualityStandard addLevel(float threshold, int colorResId, int labelResId, int descriptionResId) {
            thresholds.add(threshold);
            labelResIds.add(labelResId);
            colorResIds.add(colorResId);
            descriptionResIds.add(descriptionResId);

            return this;
        }

        private QualityStandard setDescriptionResId(int id) {
            this.descriptionResId = id;
            return this;
        }

        /**
         * Returns null for any key outside the six cases; a built standard is cached, so later
         * calls for the same key return the same instance.
         */
        public static final QualityStandard forKey(String key) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }

            QualityStandard standard = null;

            switch(key) {
                case "fe13":
                    standard = new QualityStandard();
                    standard.setDescriptionResId(R.string.str_discomfort_index_description);
                    standard.addLevel(85, R.color.env_index_color_f7505c, R.string.str_discomfort_index_description_heat, -1);
                    standard.addLevel(80, R.color.env_index_color_ff9d45, R.string.str_discomfort_index_description_hot, -1);
                    standard.addLevel(75, R.color.env_index_color_eac43e,R.string.str_discomfort_index_description_warm, -1);
                    standard.addLevel(70, R.color.env_index_color_7db918,R.string.str_discomfort_index_description_mild, -1);
                    standard.addLevel(65, R.color.env_index_color_22b286,R.string.str_discomfort_index_description_cool, -1);
                    standard.addLevel(60,R.color.env_index_color_67b5c6, R.string.str_discomfort_index_description_normal, -1);
                    standard.addLevel(55, R.color.env_index_color_0db6e6,R.string.str_discomfort_index_description_chilly, -1);
                    standard.addLevel(54.999f, R.color.env_index_color_1e70b8,R.string.str_discomfort_index_description_cold, -1);
                    break;
                case "fe14":
                    standard = new QualityStandard();
                    standard.setDescriptionResId(R.string.str_heat_stroke_index_description);
                    standard.addLevel(31, R.color.env_index_color_f7505c, R.string.str_heat_stroke_index_extreme_danger, -1);
                    standard.addLevel(28, R.color.env_index_color_ff9d45, R.string.str_heat_stroke_index_danger, -1);
                    standard.addLevel(25, R.color.env_index_color_eac43e, R.string.str_heat_stroke_index_extreme_caution, -1);
                    standard.addLevel(21, R.color.env_index_color_b37210, R.string.str_heat_stroke_index_caution, -1);
                    standard.addLevel(20.999f, R.color.env_index_color_7db918, R.string.str_heat_stroke_index_safe, -1);
                    break;
                case "fe12":
                    standard = new QualityStandard();
                    standard.setDescriptionResId(R.string.str_environmental_quality_standard_noise_description);
                    standard.addLevel(90, R.color.env_index_color_f7505c, R.string.str_environmental_quality_standard_unhealthy, R.string.str_environmental_quality_standard_noise_unhealthy_description);
                    standard.addLevel(70, R.color.env_index_color_ff9d45, R.string.str_environmental_quality_standard_poor, R.string.str_environmental_quality_standard_noise_poor_description);
                    standard.addLevel(50, R.color.env_index_color_eac43e, R.string.str_environmental_quality_standard_normal, R.string.str_environmental_quality_standard_noise_normal_description);
                    standard.addLevel(49.999f, R.color.env_index_color_7db918, R.string.str_environmental_quality_standard_good, R.string.str_environmental_quality_standard_noise_good_description);
                    break;
                case "fe11":
                    standard = new QualityStandard();
                    standard.setDescriptionResId(R.string.str_environmental_quality_standard_uv_description);
                    standard.addLevel(10, R.color.env_index_color_f7505c, R.string.str_environmental_quality_standard_uv_extreme, R.string.str_environmental_quality_standard_uv_extreme_description);
                    standard.addLevel(7, R.color.env_index_color_ff9d45, R.string.str_environmental_quality_standard_uv_very_high, R.string.str_environmental_quality_standard_uv_very_high_description);
                    standard.addLevel(5, R.color.env_index_color_eac43e, R.string.str_environmental_quality_standard_uv_high, R.string.str_environmental_quality_standard_uv_high_description);
                    standard.addLevel(4.999f, R.color.env_index_color_b37210, R.string.str_environmental_quality_standard_uv_moderate, R.string.str_environmental_quality_standard_uv_moderate_description);
                    break;
                case "fe16":
                    standard = new QualityStandard();
                    standard.setDescriptionResId(R.string.str_environmental_quality_standard_co2_description);
                    standard.addLevel(40000, R.color.env_index_color_f7505c, R.string.str_environmental_quality_standard_unhealthy, R.string.str_environmental_quality_standard_co2_unhealthy_description);
                    standard.addLevel(5000, R.color.env_index_color_ff9d45, R.string.str_environmental_quality_standard_poor, R.string.str_environmental_quality_standard_co2_poor_description);
                    standard.addLevel(1000, R.color.env_index_color_eac43e, R.string.str_environmental_quality_standard_normal, R.string.str_environmental_quality_standard_co2_normal_description);
                    standard.addLevel(999.999f, R.color.env_index_color_7db918, R.string.str_environmental_quality_standard_good, R.string.str_environmental_quality_standard_co2_good_description);
                    break;
                case "fe15":
                    standard = new QualityStandard();
                    standard.setDescriptionResId(R.string.str_environmental_quality_standard_tvoc_description);
                    standard.addLevel(2200, R.color.env_index_color_f7505c, R.string.str_environmental_quality_standard_unhealthy, R.string.str_environmental_quality_standard_tvoc_unhealty_description);
                    standard.addLevel(660, R.color.env_index_color_ff9d45, R.string.str_environmental_quality_standard_poor, R.string.str_environmental_quality_standard_tvoc_poor_description);
                    standard.addLevel(220, R.color.env_index_color_eac43e, R.string.str_environmental_quality_standard_normal, R.string.str_environmental_quality_standard_tvoc_normal_description);
                    standard.addLevel(219.999f, R.color.env_index_color_7db918, R.string.str_environmental_quality_standard_good, R.string.str_environmental_quality_standard_tvoc_good_description);
                    break;
                default:
                    break;
            }

            if (standard != null) {
                // Runs only for a newly built standard, so a cached one already carries its unit
                // symbol.
                standard.setDescription(UnitFormatter.getUnitSymbol(key));
                cache.put(key, standard);
            }

            return standard;
        }

        /**
         * Builds a fresh indicator on each call and leaves the standard untouched, so one cached
         * standard serves every value.
         */
        public QualityIndicator toIndicator(Context context, float value) {
            QualityIndicator indicator = new QualityIndicator(context);

            // Levels run from the highest threshold down; the last one catches every lower value.
            for (int i = 0; i < thresholds.size(); i++) {
                float threshold = thresholds.get(i);
                // The final threshold is never compared: for fe14 a value of 20.5 fails 31, 28, 25
                // and 21 and lands here with the safe label, so a stored value such as 20.999 has
                // no effect on the result.
                if (i == thresholds.size() - 1) {
                    indicator.setLabelRes(getLabelResAt(i));
                    indicator.setColor(getColorResAt(i));
                    break;
                } else if (value >= threshold) {
                    indicator.setLabelRes(getLabelResAt(i));
                    indicator.setColor(getColorResAt(i));
                    break;
                }
            }

            return indicator;
        }

        /**
         * Valid indexes for the getters below run from 0 to this count minus one; ArrayList throws
         * IndexOutOfBoundsException outside that range.
         */
        public int getLevelCount() {
            return thresholds.size();
        }

        public float getThresholdAt(int index) {
            return thresholds.get(index);
        }

        public int getLabelResAt(int index) {
            return labelResIds.get(index);
        }

        public int getDescriptionResAt(int index) {
            return descriptionResIds.get(index);
        }
        public int getColorResAt(int index) {
            return colorResIds.get(index);
        }

        public String getDescription() {
            return this.description;
        }

        public int getDescriptionResId() {
            return this.descriptionResId;
        }

        public void setDescription(String desc) {
            this.description = desc;
        }
    }

    /**
     * An unrecognised cntKey makes forKey return null, so this call throws NullPointerException;
     * the first call for a known key also builds and caches its standard.
     */
    public static final QualityIndicator create(Context context, String cntKey, float value) {
        return QualityStandard.forKey(cntKey).toIndicator(context, value);
    }
}
