/*
 * Meter Rate Lighting B plan whose setUsagePlan also copies the contract-size fee into basicFee,
 * after the parent's bounds check and fee calculation.
 */
package electricity.plan;

import app.log.AppLog;
/**
 * Rate Plan "Meter Rate Lighting C"
 */

public class MeterLightingCPlan extends MeterLightingBPlan {
    public MeterLightingCPlan(String planData) {
        super(planData);
    }

    /**
     * Set usage amount
     */
    @Override
    public void setUsagePlan(double usage) throws IllegalArgumentException {
        super.setUsagePlan(usage);
        // Recomputes the value the parent just set, so both fields stay equal.
        contractBasicFee = usage/unit * chargePerUnit;
        usageBasicFee = contractBasicFee;
        AppLog.debugTagged("ElectricityPlanModel", "MeterRateLightingC" + ": plan basic fee: " + contractBasicFee + ", " +
                usage + "/" + unit + ":" + chargePerUnit);

        basicFee = usageBasicFee;
    }
}
