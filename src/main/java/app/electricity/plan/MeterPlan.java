/*
 * Lists the supported meter plans, each with a numeric plan id and a company resolved from that id
 * when the constant is created. Display strings are Android string resources whose names are built
 * from the company id and the plan code. Plans reported by isTrendNight come in KVA and KW
 * variants whose codes differ by one, and fromCode maps either code back to the same constant.
 * isTimeBased decides how ConsumptionChartBuilder groups charges.
 */
package app.electricity.plan;

import android.content.Context;
import android.content.res.Resources;

import com.quavofen.nextenergy.R;

public enum MeterPlan {

    Tokyo_MeterLightA(1),
    Tokyo_MeterLightB(2),
    Tokyo_MeterLightC(3),
    Chubu_MeterLightA(4),
    Chubu_MeterLightB(5),
    Chubu_MeterLightC(6),
    Hokkaido_MeterLightA(7),
    Hokkaido_MeterLightB(8),
    Hokkaido_MeterLightC(9),
    Hokkaido_EnetokuM_B(304),
    Hokkaido_EnetokuM_C(305),
    Hokkaido_EnetokuL_B(306),
    Hokkaido_EnetokuL_C(307),
    Hokkaido_SeasonPlusB(308),
    Hokkaido_SeasonPlusC(309),
    Hokkaido_Etime3Plus(310),
    Tohoku_MeterLightA(401),
    Tohoku_MeterLightB(402),
    Tohoku_TimeMeterLightA(403),
    Tohoku_TimeMeterLightB(404),
    Tohoku_TimeMeterLightS(405),
    Tohoku_SeasonTimeMeterLight(406),
    Tohoku_TrendNight8(407),
    Tohoku_TrendNight10(409),
    Tohoku_TrendNightS(411),
    Tohoku_TrendSummerSave(413),
    Tohoku_TrendE_NetValue(415),
    Tohoku_TrendFamily(416),
    Tohoku_TrendSeasonTime(417),
    Tohoku_TrendNight12(419),
    Tohoku_TrendNightHoliday(421),
    MiriLin_Custom(0xFFFF); // 自定義

    /**
     * fromCode scans this array in this order, so a plan left out of it can never be found by its
     * code.
     */
    private static MeterPlan[] allPlan = {

            Tokyo_MeterLightA,
            Tokyo_MeterLightB,
            Tokyo_MeterLightC,
            Chubu_MeterLightA,
            Chubu_MeterLightB,
            Chubu_MeterLightC,
            Hokkaido_MeterLightA,
            Hokkaido_MeterLightB,
            Hokkaido_MeterLightC,
            Hokkaido_EnetokuM_B,
            Hokkaido_EnetokuM_C,
            Hokkaido_EnetokuL_B,
            Hokkaido_EnetokuL_C,
            Hokkaido_SeasonPlusB,
            Hokkaido_SeasonPlusC,
            Hokkaido_Etime3Plus,
            Tohoku_MeterLightA,
            Tohoku_MeterLightB,
            Tohoku_TimeMeterLightA,
            Tohoku_TimeMeterLightB,
            Tohoku_TimeMeterLightS,
            Tohoku_SeasonTimeMeterLight,
            Tohoku_TrendNight8,
            Tohoku_TrendNight10,
            Tohoku_TrendNightS,
            Tohoku_TrendSummerSave,
            Tohoku_TrendE_NetValue,
            Tohoku_TrendFamily,
            Tohoku_TrendSeasonTime,
            Tohoku_TrendNight12,
            Tohoku_TrendNightHoliday,
            MiriLin_Custom
    };

    private int planId;
    private Company company;

    /**
     * Company.fromId runs once per constant during enum initialization.
     */
    MeterPlan(int id) {
        planId = id;
        company = Company.fromId(planId);
    }

    public String describeDefault(Context context) {
        return describe(context, PlanUnit.Normal);
    }

    public String describe(Context context, PlanUnit unitType) {
        return lookupString(context, "mapping_str_plan_describe_%1$d_%2$d", unitType);
    }

    public String describePeriod(Context context) {
        return lookupString(context, "mapping_str_plan_period_describe_%1$d_%2$d", PlanUnit.Normal);
    }

    public String getLabel(Context context) {
        return getName(context, PlanUnit.Normal);
    }

    public String getName(Context context, PlanUnit unitType) {
        return lookupString(context, "mapping_str_plan_name_%1$d_%2$d", unitType);
    }

    /**
     * Builds a plan for this plan's code in the given unit. Each label is a capacity key followed
     * directly by the plan's symbol, with no separator.
     */
    public String[] getLabels(Context context, PlanUnit unitType) {
        RatePlan plan = ElectricityPlanFactory.createPlan(context, this.codeFor(unitType), -1, 1);
        String[] labels = new String[plan.getCapacityKeys().length];
        for (int i = 0; i < plan.getCapacityKeys().length; i++) {
            labels[i] = plan.getCapacityKeys()[i] + plan.getSymbol();
        }
        // return array of label
        return labels;
    }

    public Company getCompany() {
        return company;
    }

    public boolean isEnetoku() {
        switch (this) {
            case Hokkaido_EnetokuM_B:
            case Hokkaido_EnetokuM_C:
            case Hokkaido_EnetokuL_B:
            case Hokkaido_EnetokuL_C:
            case Hokkaido_SeasonPlusB:
            case Hokkaido_SeasonPlusC:
                return true;
            default:
                return false;
        }
    }

    /**
     * These six plans have a separate KW code; see codeFor.
     */
    public boolean isTrendNight() {
        switch (this) {
            case Tohoku_TrendNight8:
            case Tohoku_TrendNight10:
            case Tohoku_TrendNightS:
            case Tohoku_TrendSummerSave:
            case Tohoku_TrendSeasonTime:
            case Tohoku_TrendNight12:
                return true;
            default:
                return false;
        }
    }

    public boolean isMeterLightA() {
        switch (this) {
            case Tokyo_MeterLightA:
            case Chubu_MeterLightA:
            case Hokkaido_MeterLightA:
            case Tohoku_MeterLightA:
                return true;
            default:
                return false;
        }
    }

    /**
     * ConsumptionChartBuilder uses this to choose between per-season fee-level groups and plain
     * tier groups. Every trend-night plan is also listed here.
     */
    public boolean isTimeBased() {
        switch (this) {
            case Hokkaido_Etime3Plus:
            case Tohoku_TimeMeterLightA:
            case Tohoku_TimeMeterLightB:
            case Tohoku_TimeMeterLightS:
            case Tohoku_SeasonTimeMeterLight:
            case Tohoku_TrendNight8:
            case Tohoku_TrendNight10:
            case Tohoku_TrendNightS:
            case Tohoku_TrendSummerSave:
            case Tohoku_TrendSeasonTime:
            case Tohoku_TrendNight12:
            case Tohoku_TrendNightHoliday:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a resource name such as mapping_str_plan_name_ followed by company id and code, then
     * resolves it at run time. getIdentifier returns 0 for a missing name, and getString(0) then
     * throws Resources.NotFoundException.
     */
    private String lookupString(Context context, String format, PlanUnit unitType) {
        Resources res = context.getResources();
        String id = String.format(format, this.company.getId(), this.codeFor(unitType));
        return context.getString(res.getIdentifier(id, "string", context.getPackageName()));
    }

    public enum PlanUnit {
        Normal, KVA, KW
    }

    /**
     * Trend-night plans offer only KVA and KW, and every other plan offers only Normal.
     */
    public PlanUnit[] getUnitTypes() {
        if (isTrendNight()) {
            return new PlanUnit[]{PlanUnit.KVA, PlanUnit.KW};
        }
        return new PlanUnit[]{PlanUnit.Normal};
    }

    public int getCode() {
        return codeFor(PlanUnit.Normal);
    }

    /**
     * Only trend-night plans in KW get planId + 1. For example, Tohoku_TrendNight8 (407) gives 408
     * for KW and 407 otherwise. The one-number gaps among the Tohoku ids are these KW codes.
     */
    public int codeFor(PlanUnit unitType) {
        if (isTrendNight() && unitType == PlanUnit.KW) {
            return planId + 1;
        }
        return planId;
    }

    /**
     * For example, 408 matches Tohoku_TrendNight8 through its KW code.
     */
    public static MeterPlan fromCode(int code) {
        for (MeterPlan plan : allPlan) {
            if (plan.codeFor(PlanUnit.Normal) == code || plan.codeFor(PlanUnit.KVA) == code || plan.codeFor(PlanUnit.KW) == code) {
                return plan;
            }
        }
        // An unknown code never yields null. It falls back to MiriLin_Custom.
        return MiriLin_Custom;
    }

    /**
     * A null unitType makes the switch throw NullPointerException, and the final return only
     * satisfies the compiler.
     */
    public String getContractLabel(Context context, PlanUnit unitType) {

        switch (unitType) {
            case Normal:
                return "";
            case KVA:
                return context.getString(R.string.str_main_switch_contract);
            case KW:
                return context.getString(R.string.str_real_usage_contract);
        }
        return "";
    }
}
