/*
 * Meter Rate Lighting C variant that charges the prorated quota fee plus the contract fee when
 * usage is below the fixed quota.
 */
package electricity.plan;

public class EnetokuCPlan extends MeterLightingCPlan {

    public EnetokuCPlan(String planData) {
        super(planData);
    }

    @Override
    public double calculateCharge(double usage) {
        if (fixedQuota > 0 && usage < fixedQuota) {
            return usage * (fixedFee / fixedQuota) + contractBasicFee;
        }

        return super.computeCharge(usage);
    }
}
