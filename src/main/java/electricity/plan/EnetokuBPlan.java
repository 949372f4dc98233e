/*
 * Meter Rate Lighting B variant that prorates the fixed-quota fee when usage is below the quota
 * and keeps basicFee equal to the contract fee.
 */
package electricity.plan;

public class EnetokuBPlan extends MeterLightingBPlan {

    public EnetokuBPlan(String planData) {
        super(planData);
    }

    /**
     * Calculate charge for the usage
     */
    @Override
    public double calculateCharge(double usage) {
        // Quota 10, fee 300, usage 4: 4 × 30 + contract fee.
        if (fixedQuota > 0 && usage < fixedQuota) {
            return usage * (fixedFee / fixedQuota) + contractBasicFee;
        }
        return super.computeCharge(usage);
    }

    /**
     * Set usage for calculation
     */
    @Override
    public void setUsagePlan(double usage) throws IllegalArgumentException {
        super.setUsagePlan(usage);
        basicFee = usageBasicFee;
    }
}
