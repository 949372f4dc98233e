/*
 * Supplies the bar-chart colors for plans with one, two, three or five price levels, and builds
 * the matching level labels. getLevelSet picks a whole set by level count, and getLevelColor picks
 * one color by count and index, falling back to the normal bar color. buildLevelLabels turns the
 * level names inside cost-group keys into localized strings for time-based plans. Each set begins
 * with the first peak color, and every set of two or more ends with the fifth.
 */
package app.energy.plan;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.electricity.plan.ConsumptionChartBuilder;
import app.electricity.plan.MeterPlan;
import app.log.AppLog;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 電気量棒グラフ時間色定数.
 */
public class PlanLevelColorUtil {

    private static PlanColorSet levelOne = new PlanColorSet(
        new PlanColor[] {
            new PlanColor("", R.color.chart_bar_peak_color1)
        }
    );

    private static PlanColorSet levelTwo = new PlanColorSet(
        new PlanColor[] {
            new PlanColor("", R.color.chart_bar_peak_color1),
            new PlanColor("", R.color.chart_bar_peak_color5)
        }
    );

    private static PlanColorSet levelThree = new PlanColorSet(
        new PlanColor[] {
            new PlanColor("", R.color.chart_bar_peak_color1),
            new PlanColor("", R.color.chart_bar_peak_color2),
            new PlanColor("", R.color.chart_bar_peak_color5)
        }
    );

    private static PlanColorSet levelFive = new PlanColorSet(
        new PlanColor[] {
            new PlanColor("", R.color.chart_bar_peak_color1),
            new PlanColor("", R.color.chart_bar_peak_color2),
            new PlanColor("", R.color.chart_bar_peak_color3),
            new PlanColor("", R.color.chart_bar_peak_color4),
            new PlanColor("", R.color.chart_bar_peak_color5)
        }
    );

    /**
     * 使用色
     */
    public static PlanColorSet getLevelSet(int levelSize) {

        // Any count other than 2, 3 or 5, including 0 and 4, gets the one-color set.
        switch (levelSize) {
            default:
            case 1: return levelOne;
            case 2: return levelTwo;
            case 3: return levelThree;
            case 5: return levelFive;
        }
    }

    /**
     * レベル数とインデックスに対応する色を返す。
     */
    public static PlanColor getLevelColor(int levelSize, int index) {
        // When the index is in range but the size has no set, such as 4, no warning is logged and
        // the normal color is returned. Each fallback is a new PlanColor.
        if (index < levelSize) {
            if (levelSize == 1) {
                return levelOne.colors[index];
            }
            else if (levelSize == 2) {
                return levelTwo.colors[index];
            }
            else if (levelSize == 3) {
                return levelThree.colors[index];
            }
            else if (levelSize == 5) {
                return levelFive.colors[index];
            }

        } else {
            AppLog.warn("PlanLevelColorUtil", "LevelSize: " + levelSize + " ,index(" + index + ") is greater than levelSize.");
        }
        // 異常処理はnormal colorを返す。
        return new PlanColor("", R.color.chart_bar_normal_color);
    }

    public static String[] buildLevelLabels(Context context, MeterPlan plan, Map<String, ConsumptionChartBuilder.CostGroup> costs) {

        // Plans that are not time based get no labels at all.
        if (!plan.isTimeBased()) {
            return new String[0];
        }

        ArrayList<String> levels = new ArrayList<>(0);

        for (Map.Entry<String, ConsumptionChartBuilder.CostGroup> entry : costs.entrySet()) {
            // The level name is the part after the first comma, so every key must contain a comma
            // or the lookup below throws.
            String[] keyParts = entry.getKey().split(",");

            // None and unknown names add no label. Labels follow the map's iteration order, and
            // two keys with the same level name add the same label twice.
            switch (keyParts[1]) {
                default:
                case "None": break;
                case "Noon":
                    levels.add(context.getString(R.string.str_energy_charge_plan_etime3plus_info_3));
                    break;
                case "Day":
                    // The Day label depends on the plan: the off-peak text for
                    // Tohoku_TrendSeasonTime, its own text for Hokkaido_Etime3Plus, and the plain
                    // daytime text otherwise.
                    if (plan == MeterPlan.Tohoku_TrendSeasonTime) {
                        levels.add(context.getString(R.string.str_power_contract_plan_non_peak_time_usage));
                    } else if (plan == MeterPlan.Hokkaido_Etime3Plus) {
                        levels.add(context.getString(R.string.str_energy_charge_plan_etime3plus_info_2));
                    } else {
                        levels.add(context.getString(R.string.str_power_contract_plan_day_time_usage));
                    }
                    break;
                case "Peak":
                    levels.add(context.getString(R.string.str_power_contract_plan_sprint_autumn_peak_time_usage));
                    break;
                case "SummerPeak":
                    levels.add(context.getString(R.string.str_power_contract_plan_summer_peak_time_usage));
                    break;
                case "WinterPeak":
                    levels.add(context.getString(R.string.str_power_contract_plan_winter_peak_time_usage));
                    break;
                case "Night":
                    if (plan == MeterPlan.Hokkaido_Etime3Plus) {
                        levels.add(context.getString(R.string.str_energy_charge_plan_etime3plus_info_1));
                    } else {
                        levels.add(context.getString(R.string.str_power_contract_plan_night_time_usage));
                    }
                    break;
                case "Holiday":
                    levels.add(context.getString(R.string.str_power_contract_plan_holiday_time_usage));
                    break;
            }
        }

        return levels.toArray(new String[0]);
    }

    public static class PlanColorSet {
        private PlanColor[] colors;
        private PlanColorSet(PlanColor[] colors) {
            this.colors = colors;
        }

        /**
         * Resource ids are listed in the same order as the colors.
         */
        public int[] getColorIds() {
            int[] colorIds = new int[colors.length];
            int i = 0;
            for (PlanColor color : colors) {
                colorIds[i++] = color.colorRes;
            }

            return colorIds;
        }

        /**
         * Returns the set's own array, and sets are shared statics, so writing to it changes the
         * colors for every caller.
         */
        public PlanColor[] getColors() {
            return colors;
        }
    }

    public static class PlanColor {
        private int colorRes;
        PlanColor(String name, int colorRes) {
            this.colorRes = colorRes;
        }

        /**
         * Resolves the color resource to a packed ARGB int through the given context.
         */
        public int getColor(Context context) {
            return ContextCompat.getColor(context, this.colorRes);
        }
    }
}
