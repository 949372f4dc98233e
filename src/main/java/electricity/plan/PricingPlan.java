package electricity.plan;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;

/**
 * Base of all plan calculators. Subclasses parse the plan definition in their constructors, and
 * load() then applies per-user details on top.
 */
abstract public class PricingPlan {
    protected int planId;
    protected int unit;
    protected String unitSymbol;
    protected double chargePerUnit;
    protected double fixedFee = 0;    //Fee for the fixed quota
    protected int fixedQuota = 0;        //Usage covered by the fixed fee
    protected double basicFee = 0;    //Basic fee
    protected double usageBasicFee = 0; //Basic fee calculated from the contract usage
    protected String planJson;
    protected int billingDay = 1;

    public PricingPlan() {
    }

    public int getBillingDay() {
        return billingDay;
    }

    public int getPlanId() {
        return planId;
    }

    /**
     * Returns the plan details last loaded
     */
    @Override
    public String toString() {
        return planJson;
    }

    protected void parseBasicInfo(JSONObject jobj) {
        planId = jobj.optInt("plan_id");
        // Only plan_id is kept. The other reads have no effect.
        jobj.optString("plan");
        jobj.optInt("company_id");
        jobj.optString("company");
        jobj.optInt("plan_type");
    }

    /**
     * Calculates total amount for the usage
     */
    public double calculateCharge(double usage) {
        return computeCharge(usage);
    }

    /**
     * Compute total of charges for specified usage value.
     * @param usage Usage value for calculation
     *
     * @return Amount
     */
    abstract public double computeCharge(double usage);

    /**
     * Convert text to double value
     */
    private double parseAmpLevel(String ampLevel) {
        // A default capacity of 10 applies when the text is empty or a single character.
        double ampSize = 10;

        if (!TextUtils.isEmpty(ampLevel) && ampLevel.length() > 1) {
            // The last character is dropped as the unit, so "30A" gives 30. A non-numeric
            // remainder throws NumberFormatException.
            ampSize = Integer.valueOf(ampLevel.substring(0, ampLevel.length() - 1));
        }
        return ampSize;
    }

    /**
     * Set usage in calculation, mostly fixed value.
     */
    public void setUsagePlan(double usage) throws IllegalArgumentException {}

    /**
     *  Load plan details
     * @param planDetails Plan details in raw JSON format
     */
    public void load(final String planDetails) throws JSONException {
        planJson = planDetails;
        JSONObject detailsJson = new JSONObject(planDetails);

        // Set billing day
        billingDay = detailsJson.optInt("billing_day", 1);
        // A zero or negative billing_day falls back to 1.
        billingDay = billingDay > 0 ? billingDay : 1;

        // Set contract capacity
        double amp = 0;
        // amp_level takes precedence over amp_size. With neither key, setUsagePlan receives 0.
        if (detailsJson.has("amp_level")) {
            amp = parseAmpLevel(detailsJson.getString("amp_level"));
        } else if (detailsJson.has("amp_size")) {
            amp = detailsJson.getInt("amp_size");
        }
        setUsagePlan(amp);
    }

    /**
     * Returns plan details to be stored into RatePlan
     */
    public static String toJson(RatePlan ratePlan) {
        try {
            JSONObject detailsJson = new JSONObject();
            detailsJson.put("billing_day", ratePlan.getBillingDay());

            // The custom plan writes level_fee and basic_fee, the keys CustomPlan.load reads. Other
            // plans write capacity in the form load() parses.
            if (ratePlan.getPlanId() != MeterPlan.MiriLin_Custom.getCode()) {
                if (ratePlan.getSymbol().equals("A")) {
                    // Written as, for example, "30A", so that parseAmpLevel restores 30.
                    detailsJson.put("amp_level", String.valueOf(ratePlan.getStartCapacity()) + "A");
                } else {
                    detailsJson.put("amp_size", ratePlan.getStartCapacity());
                }
            } else {
                RatePlan.UsageFee usageFee = ratePlan.getUsageFee();
                RatePlan.Season season = usageFee.getUsageSeasons().get(0);
                RatePlan.Season.Fee fee = season.getFees().get(0);
                detailsJson.put("level_fee", fee.getFee());
                detailsJson.put("basic_fee", ratePlan.getCurrentStep().getUsedFee());
            }
            return detailsJson.toString();
        } catch (JSONException je) {
            je.printStackTrace();
            return "";
        }
    }
}
