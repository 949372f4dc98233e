/*
 * Turns a plan id into a PricingPlan calculator. The plan's JSON asset is read from
 * electricity/<id>.json, its company_id picks a per-company builder, and that builder picks the
 * concrete plan class by plan id and passes it the same JSON. createCalculatorWithDetails follows
 * the same path and then loads user-specific details into the new calculator. A missing asset,
 * asset JSON that fails to parse or lacks company_id or plan_type, an unknown company or an
 * unlisted plan id gives null.
 */
package electricity.plan;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.electricity.plan.Company;
import app.electricity.plan.MeterPlan;
import app.log.AppLog;
import app.log.DiagnosticsReport;

/**
 * Plan calculation factory
 *
 */

public class PlanCalculatorFactory {

    /**
     * Create plan calculator with plan definition
     */
    public static PricingPlan createCalculator(Context context, long planId) {
        AppLog.debug("ElectricityCalculator::createPlanCalculator(): " + planId);
        // Plan id 12 reads the asset electricity/12.json.
        String planFile = "electricity/" + planId + ".json";
        PricingPlan pricingPlan = null;
        try {
            String planStringForJson = readAsset(context, planFile);
            JSONObject planJobj = new JSONObject(planStringForJson);

            int companyId = planJobj.getInt("company_id");
            // The value is unused, but getInt makes plan_type required: an absent or non-integer
            // value throws and the method returns null.
            planJobj.getInt("plan_type");

            // Dispatch is on company. An unknown company id returns null. MiriLin plans always
            // become CustomPlan, whatever the plan id.
            if (Company.Tokyo.getId() == companyId) {
                // Builders receive the raw asset string, which each plan constructor parses again.
                pricingPlan = createTokyoCalculator(planId, planStringForJson);
            } else if (Company.Chubu.getId() == companyId) {
                pricingPlan = createChubuCalculator(planId, planStringForJson);
            } else if (Company.Hokkaido.getId() == companyId) {
                pricingPlan = createHokkaidoCalculator(planId, planStringForJson);
            } else if (Company.MiriLin.getId() == companyId) {
                pricingPlan = new CustomPlan(planStringForJson);
            }
        } catch (IOException ie) {
            // Errors are only printed; the caller detects failure by the null return.
            ie.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return pricingPlan;
    }

    /**
     * Create Hokkaido Electricity Plan Calculator
     */
    private static PricingPlan createHokkaidoCalculator(final long planId, String planData) {
        // Each Hokkaido plan id maps to one class. Hokkaido_EnetokuM_B and Hokkaido_EnetokuL_B
        // both build EnetokuBPlan, the two _C ids both build EnetokuCPlan, and an id not listed
        // gives null.
        return MeterPlan.Hokkaido_MeterLightA.getCode() == planId ?
                new MeterLightingAPlan(planData) :
                MeterPlan.Hokkaido_MeterLightB.getCode() == planId ?
                        new MeterLightingBPlan(planData) :
                        MeterPlan.Hokkaido_MeterLightC.getCode() == planId ?
                                new MeterLightingCPlan(planData) :
                                MeterPlan.Hokkaido_EnetokuM_B.getCode() == planId ?
                                        new EnetokuBPlan(planData) :
                                        MeterPlan.Hokkaido_EnetokuM_C.getCode() == planId ?
                                                new EnetokuCPlan(planData) :
                                                MeterPlan.Hokkaido_EnetokuL_B.getCode() == planId ?
                                                        new EnetokuBPlan(planData) :
                                                        MeterPlan.Hokkaido_EnetokuL_C.getCode() == planId ?
                                                                new EnetokuCPlan(planData) :
                                                                MeterPlan.Hokkaido_SeasonPlusB.getCode() == planId ?
                                                                        new SeasonPlusBPlan(planData) :
                                                                        MeterPlan.Hokkaido_SeasonPlusC.getCode() == planId ?
                                                                                new SeasonPlusCPlan(planData) :
                                                                                MeterPlan.Hokkaido_Etime3Plus.getCode() == planId ?
                                                                                        new Etime3Plan(planData) :
                                                                                        MeterPlan.MiriLin_Custom.getCode() == planId ?
                                                                                                new CustomPlan(planData) :
                                                                                                null;
    }

    /**
     * Create Tokyo Electricity Plan Calculator
     */
    private static PricingPlan createTokyoCalculator(final long planId, String planData) {
        // Tokyo ids map only to the three Meter Rate Lighting classes and the custom plan; any
        // other id, including Hokkaido-only ids, gives null.
        return MeterPlan.Tokyo_MeterLightA.getCode() == planId ?
                new MeterLightingAPlan(planData) :
                MeterPlan.Tokyo_MeterLightB.getCode() == planId ?
                        new MeterLightingBPlan(planData) :
                        MeterPlan.Tokyo_MeterLightC.getCode() == planId ?
                                new MeterLightingCPlan(planData) :
                                MeterPlan.MiriLin_Custom.getCode() == planId ?
                                        new CustomPlan(planData) :
                                        null;
    }

    /**
     * Create plan calculator with plan_json details
     */
    public static PricingPlan createCalculatorWithDetails(Context context, final long planId,
                                                      String planDetails) {
        // Uses the same asset lookup and company dispatch as createCalculator, so the asset values
        // stand until load overrides them.
        String planFile = "electricity/" + planId + ".json";
        PricingPlan pricingPlan = null;
        try {
            String planStringForJson = readAsset(context, planFile);
            JSONObject planJobj = new JSONObject(planStringForJson);
            int companyId = planJobj.getInt("company_id");
            planJobj.getInt("plan_type");

            if (Company.Tokyo.getId() == companyId) {
                pricingPlan = createTokyoCalculator(planId, planStringForJson);
            } else if (Company.Chubu.getId() == companyId) {
                pricingPlan = createChubuCalculator(planId, planStringForJson);
            } else if (Company.Hokkaido.getId() == companyId) {
                pricingPlan = createHokkaidoCalculator(planId, planStringForJson);
            } else if (Company.MiriLin.getId() == companyId) {
                // A MiriLin company asset becomes CustomPlan even when its plan id is not
                // MiriLin_Custom, so load below runs CustomPlan's override.
                pricingPlan = new CustomPlan(planStringForJson);
            }

            if (pricingPlan != null) {
                AppLog.debugTagged("ElectricityCalculator", pricingPlan.getPlanId() + " - details: " +
                        planDetails);
                // load replaces the billing day and contract size, or the fees for CustomPlan. If
                // it throws JSONException, the calculator built above is still returned with
                // whatever load had set before the error. An IllegalArgumentException from
                // setUsagePlan is not caught here and reaches the caller.
                pricingPlan.load(planDetails);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
            // Only JSON failures are reported with the details string; a missing asset is just
            // printed.
            DiagnosticsReport.logError("ElectricityCalculator",
                    "Create plan calculator error: " + planDetails);
        }
        return pricingPlan;
    }

    /**
     * Reads content of asset file specified by file name (with path).
     *
     * @param fileName File name in assets folder.
     *
     * @return File content in String format.
     */
    private static String readAsset(Context context, String fileName) throws IOException {
        // The buffer is sized from available() and filled by one read, then decoded as UTF-8; an
        // IOException from open or read reaches the caller.
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = assetManager.open(fileName);
        int size;
        size = inputStream.available();
        byte[] buffer = new byte[size];
        inputStream.read(buffer);

        String planJson = new String(buffer, "UTF-8");
        inputStream.close();
        return planJson;
    }

    /**
     * Create Chubu Electricity Plan Calculator
     */
    private static PricingPlan createChubuCalculator(final long planId, String planData) {
        // Chubu ids follow the same pattern as Tokyo; unmatched ids give null.
        return MeterPlan.Chubu_MeterLightA.getCode() == planId ? new MeterLightingAPlan(planData) :
                MeterPlan.Chubu_MeterLightB.getCode() == planId ? new MeterLightingBPlan(planData) :
                        MeterPlan.Chubu_MeterLightC.getCode() == planId ? new MeterLightingCPlan(planData) :
                                MeterPlan.MiriLin_Custom.getCode() == planId ? new CustomPlan(planData) :
                                null;
    }
}
