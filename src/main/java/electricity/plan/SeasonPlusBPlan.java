/*
 * Period-based plan with a contract-size fee. The constructor parses the periods and the required
 * contract_fee block, then sets the minimum contract size through setUsagePlan. setUsagePlan
 * checks the min and max bounds and stores usage / unit × chargePerUnit as both usageBasicFee and
 * basicFee.
 */
package electricity.plan;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLog;
/**
 * Period Plan with Contract Fee
 */

public class SeasonPlusBPlan extends PeriodPlan{
    /**
     * Bounds come from contract_fee; a value of 0 turns that bound off in setUsagePlan.
     */
    protected int minUsage = 0;
    protected int maxUsage = Integer.MAX_VALUE;

    public SeasonPlusBPlan(String planData) {
        try {
            JSONObject jobj = new JSONObject(planData);
            parseBasicInfo(jobj);
            basicFee = jobj.optDouble("basic_fee", 0);
            JSONObject usageFeeObj = jobj.getJSONObject("usage_fee");
            usageFeeObj.optInt("unit");
            usageFeeObj.optString("unit_symbol");
            parsePeriods(usageFeeObj.getJSONArray("period"));

            // A missing contract_fee throws JSONException, leaving basicFee as read from
            // basic_fee.
            JSONObject contractFee = jobj.getJSONObject("contract_fee");
            if (contractFee != null) {
                this.unitSymbol = contractFee.optString("unit_symbol");
                this.unit = contractFee.optInt("unit");
                this.chargePerUnit = contractFee.optDouble("charge_per_unit");
                this.minUsage = contractFee.optInt("min");
                // An absent max reads as 0, which setUsagePlan treats as no upper limit.
                this.maxUsage = contractFee.optInt("max");
                setUsagePlan(this.minUsage);
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        } catch (IllegalArgumentException iex) {
            // Reached when max is non-zero and below min, since min is the value checked here;
            // basicFee then keeps the basic_fee value.
            AppLog.errorTagged("EnetokuSeasonPlus", "IllegalArgumentException min usage " + minUsage);
        }
    }

    @Override
    public void setUsagePlan(double usage) throws IllegalArgumentException {
        AppLog.info("EnetokuSeasonPlus", "setUsagePlan(): " + usage);
        if (minUsage != 0 && usage < minUsage)
            throw new IllegalArgumentException("Usage plan smaller than minimum value.");
        if (maxUsage != 0 && usage > maxUsage)
            throw new IllegalArgumentException("Usage plan larger than maximum value.");
        super.setUsagePlan(usage);
        // Unit 10, chargePerUnit 280 and usage 30 give 30/10×280 = 840.
        usageBasicFee = usage/unit * chargePerUnit;
        AppLog.debugTagged("EnetokuSeasonPlus",  "plan basic fee: " + usageBasicFee + ", " + usage + "/"
                +unit + ":" + chargePerUnit);

        basicFee = usageBasicFee;
    }

    @Override
    public double computeCharge(double usage) {
        return 0;
    }
}
