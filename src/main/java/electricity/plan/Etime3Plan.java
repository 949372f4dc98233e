/*
 * Builds a period-based plan whose basic fee comes from the contract size. The constructor parses
 * the periods and an optional contract_fee block. setUsagePlan then looks the size up in the
 * standard table, or falls back to a linear formula when there is no entry. The resulting fee is
 * written to both usageBasicFee and basicFee.
 */
package electricity.plan;

import android.util.SparseArray;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLog;
/**
 * Etime3 Plan for Hokkaido Electric Power, a time-dependent and level-dependent plan
 */
public class Etime3Plan extends PeriodPlan {
    protected int minUsage = 0;
    private SparseArray<Double> standardRates = new SparseArray<>();

    public Etime3Plan(String planData) {
        try {
            JSONObject jobj = new JSONObject(planData);
            parseBasicInfo(jobj);
            JSONObject usageFeeObj = jobj.getJSONObject("usage_fee");
            usageFeeObj.optInt("unit");
            usageFeeObj.optString("unit_symbol");
            parsePeriods(usageFeeObj.getJSONArray("period"));

            if (jobj.has("contract_fee")) {
                JSONObject contractFee = jobj.getJSONObject("contract_fee");
                this.unitSymbol = contractFee.optString("unit_symbol");
                this.unit = contractFee.optInt("unit");
                this.chargePerUnit = contractFee.optDouble("charge_per_unit");
                this.minUsage = contractFee.optInt("min");
                contractFee.optInt("max");
                // Runs before the standard table below is read, so this first fee always comes
                // from the formula branch.
                setUsagePlan(this.minUsage);
                AppLog.debug("unit: " + this.unitSymbol);
                if (contractFee.has("standard")) {
                    JSONObject stdRates = contractFee.getJSONObject("standard");
                    Iterator<String> stdKeysIter = stdRates.keys();
                    while (stdKeysIter.hasNext()) {
                        String rateKey = stdKeysIter.next();
                        double rateVal = stdRates.getDouble(rateKey);
                        // Keys must be integer strings; a non-numeric key throws
                        // NumberFormatException, which the JSONException handler does not catch.
                        standardRates.put(Integer.valueOf(rateKey), rateVal);
                        AppLog.debug(rateKey + ": " + rateVal);
                    }
                }
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    @Override
    public void setUsagePlan(double usage) throws IllegalArgumentException {
        super.setUsagePlan(usage);
        // The lookup truncates the size, so 30.7 finds the entry for 30.
        if (standardRates.get((int)usage) != null) {
            usageBasicFee = standardRates.get((int)usage);
        } else {
            // With unit 10 and chargePerUnit 280, usage 30 gives 20/10×280 + 3175.2 = 3735.2.
            usageBasicFee = (usage - 10)/unit*chargePerUnit + 3175.2;
        }

        basicFee = usageBasicFee;
    }

    @Override
    public double computeCharge(double usage) {
        return 0;
    }
}
