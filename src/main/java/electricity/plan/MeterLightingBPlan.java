/*
 * Tiered usage plan with a contract-size fee. The constructor parses the level table, the fixed
 * quota and the contract_fee block, then calls setUsagePlan with the minimum size to derive
 * contractBasicFee. computeCharge returns the tiered usage charge plus fixedFee and
 * contractBasicFee; basicFee is not part of that sum. Subclasses override setUsagePlan, so their
 * overrides also run during this constructor. Callers can invoke setUsagePlan again later to
 * change the contract size.
 */
package electricity.plan;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLog;
public class MeterLightingBPlan extends PricingPlan {
    protected String planName = "Meter_Rate_Lighting B";
    /**
     * Contract-size fee, usage / unit × chargePerUnit, set by setUsagePlan.
     */
    protected double contractBasicFee = 0;
    protected int minUsage = 0;
    /**
     * A limit of 0, which is what is read when min or max is absent, disables that bound in
     * setUsagePlan.
     */
    protected int maxUsage = Integer.MAX_VALUE;

    /*
     * Rate level - key, integer
     * Rate - value, double
     */
    protected SparseArray<Double> levelRates = new SparseArray<>(3);

    public MeterLightingBPlan(String planData) {
        try {
            JSONObject jobj = new JSONObject(planData);
            parseBasicInfo(jobj);
            basicFee = jobj.optDouble("basic_fee", 0);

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

            JSONObject fixedQuotaObj = jobj.optJSONObject("fixed_quota");
            if (fixedQuotaObj != null) {
                fixedQuota = fixedQuotaObj.optInt("value", 0);
                fixedFee = fixedQuotaObj.optInt("fee", 0);
            }

            // getJSONObject throws when contract_fee is absent, so such a plan stops here with
            // contractBasicFee 0.
            JSONObject contractFee = jobj.getJSONObject("contract_fee");
            if (contractFee != null) {
                this.unitSymbol = contractFee.optString("unit_symbol");
                this.unit = contractFee.optInt("unit");
                this.chargePerUnit = contractFee.optDouble("charge_per_unit");
                this.minUsage = contractFee.optInt("min");
                this.maxUsage = contractFee.optInt("max");
                // An IllegalArgumentException here comes from the bounds check and is caught
                // below, leaving contractBasicFee at 0.
                setUsagePlan(this.minUsage);
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        } catch (IllegalArgumentException iex) {
            AppLog.errorTagged("ElectricityPlanModel", "IllegalArgumentException min usage " + minUsage);
        }
    }

    @Override
    public double computeCharge(double usage) {
        AppLog.debugTagged("ElectricityPlanModel", "calculate(): " + usage);
        double calSum = 0;
        if (usage > 0) {
            // Usage charged at the most recently matched level
            double levelUsage = 0;
            // With levels 0→20 and 120→26, usage 200 gives 80×26 + 120×20 = 4480, plus fixedFee
            // and contractBasicFee.
            for (int i = levelRates.size() - 1; i >= 0; i--) {

                int levelValue = levelRates.keyAt(i);
                AppLog.debugTagged("ElectricityPlanModel", "calculate(): level:" + levelValue);
                double levelRate = levelRates.valueAt(i);

                // If current usage value is greater than the level's threshold,
                // charge the part above it at the level's rate
                if (usage > levelValue) {
                    levelUsage = usage - levelValue;
                    calSum += levelRate * levelUsage;
                    // Leaves usage at the threshold, so lower levels charge only the remainder.
                    usage -= levelUsage;
                }
                AppLog.debugTagged("ElectricityPlanModel", planName + ": level:" + levelValue + ", value:" + levelUsage + ", total:" +
                        calSum);
            }
            AppLog.debugTagged("ElectricityPlanModel", planName + ": total:" + (contractBasicFee + calSum +
                    fixedFee));
            return calSum + fixedFee + contractBasicFee;
        } else {
            AppLog.debugTagged("ElectricityPlanModel", planName + ": basic fee:" + basicFee);
            // At zero or negative usage only fixedFee and contractBasicFee are charged.
            return fixedFee + contractBasicFee;
        }
    }

    /**
     * Set usage for public calculation, mostly fixed value.
     */
    @Override
    public void setUsagePlan(double usage) throws IllegalArgumentException {
        AppLog.info("ElectricityPlanModel", planName + ": setUsagePlan(): " + usage);
        // With min 10 and max 60, the values 5 and 70 throw and leave the fee unchanged; 30 with
        // unit 10 and chargePerUnit 280 gives 30/10×280 = 840.
        if (minUsage != 0 && usage < minUsage) {
            throw new IllegalArgumentException("Usage plan smaller than minimum value.");
        }
        if (maxUsage != 0 && usage > maxUsage) {
            throw new IllegalArgumentException("Usage plan larger than maximum value.");
        }
        super.setUsagePlan(usage);
        // unit reads as 0 when contract_fee has no unit; usage is a double, so the division then
        // yields Infinity or NaN rather than throwing.
        contractBasicFee = usage/unit * chargePerUnit;
        usageBasicFee = contractBasicFee;
        AppLog.debugTagged("ElectricityPlanModel", planName + ": plan basic fee: " + contractBasicFee + ", " + usage + "/" +
                unit + ":" + chargePerUnit);
    }
}
