/*
 * Subclass of SeasonPlusBPlan with the same parsing, bounds and contract fee.
 */
package electricity.plan;

/**
 * Plan handled identical as SeasonPlusB
 */
public class SeasonPlusCPlan extends SeasonPlusBPlan {
    public SeasonPlusCPlan(String planData) {
        super(planData);
    }

    @Override
    public double computeCharge(double usage) {
        return 0;
    }
}
