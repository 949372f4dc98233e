/*
 * Tiered usage plan. The constructor reads the basic fee, an optional fixed quota and the
 * usage_fee level table. computeCharge adds to the basic fee each slice of usage above a level's
 * threshold, priced at that level's rate. A JSONException stops parsing and keeps whatever was
 * read before it.
 */
package electricity.plan;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLog;
/**
 * Plan defined for Meter Rate Lighting A
 */

public class MeterLightingAPlan extends PricingPlan {
    protected String planName = "Meter_Rate_Lighting A";

    /**
     * Maps each threshold to a per-unit rate. SparseArray keeps keys ascending, so computeCharge
     * walks from the highest threshold down, and a repeated usage_level keeps the last rate.
     */
    protected SparseArray<Double> levelRates = new SparseArray<>(3);

    public MeterLightingAPlan(String planData) {
        AppLog.debugTagged("ElectricityPlanModel", planName + ": " + planData);
        try {
            JSONObject jobj = new JSONObject(planData);
            parseBasicInfo(jobj);
            basicFee = jobj.optDouble("basic_fee", 0);
            usageBasicFee = basicFee;

            // parse fixed quota
            if (jobj.optJSONObject("fixed_quota") != null) {
                fixedQuota = jobj.optJSONObject("fixed_quota").optInt("value");
                fixedFee = jobj.optJSONObject("fixed_quota").optInt("fee");
            }

            JSONObject usageFeeObj = jobj.getJSONObject("usage_fee");

            JSONArray levelJsonArray = usageFeeObj.optJSONArray("level");
            usageFeeObj.optInt("unit");
            usageFeeObj.optString("unit_symbol");

            if (levelJsonArray != null) {
                for (int i = 0; i < levelJsonArray.length(); i++) {
                    JSONObject levelObj = levelJsonArray.getJSONObject(i);
                    levelRates.put(levelObj.getInt("usage_level"), levelObj.getDouble("charge_per_unit"));
                }
            }

        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    @Override
    public double computeCharge(double usage) {
        // With levels 0→20, 120→26 and 300→30, usage 350 gives 50×30 + 180×26 + 120×20 = 8580 plus
        // basicFee; usage of 0 or less returns basicFee alone.
        double total = basicFee;
        if (usage > 0) {

            // Current sum of calculated value
            double calSum = 0;

            for (int i=levelRates.size()-1; i>=0; i--) {

                double levelValue = levelRates.keyAt(i);
                double levelRate = levelRates.valueAt(i);

                // If current usage value is greater than the level's threshold,
                // charge the part above it at the level's rate
                if (usage > levelValue) {
                    calSum = (usage - levelValue) * levelRate;
                    total += calSum;
                    // Leaves usage at the threshold, so the next lower level charges only down to
                    // its own threshold.
                    usage -= usage - levelValue;
                }
            }
        }
        return total;
    }
}
