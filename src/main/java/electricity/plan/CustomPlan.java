package electricity.plan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom plan calculator.
 *
 * This is used to store single level of usage and corresponding fee (fixed fee, no usage period, no
 * seasonal).
 */

public class CustomPlan extends MeterLightingAPlan {
    /**
     * Constructor
     */
    public CustomPlan(String planData) {
        super(planData);
    }

    /**
     * Load plan data
     */
    @Override
    public void load(final String planDetails) {
        // Replaces the base load entirely. Only basic_fee, level_fee and billing_day are read, and
        // capacity keys are ignored.
        try {
            JSONObject detailsJson = new JSONObject(planDetails);
            String basicFeeStr = detailsJson.optString("basic_fee");
            // optString returns an empty string when the key is missing
            if (basicFeeStr != null && !basicFeeStr.isEmpty()) {
                // A non-numeric value throws NumberFormatException, which the JSONException catch
                // does not handle.
                basicFee = Double.valueOf(basicFeeStr);
                usageBasicFee = basicFee;
            }
            String fee = detailsJson.optString("level_fee");
            if (fee != null && !fee.isEmpty()) {
                // Stored at level 0, so this rate applies to all positive usage.
                levelRates.put(0, Double.valueOf(fee));
            }
            billingDay = detailsJson.optInt("billing_day", 1);
            billingDay = billingDay > 0 ? billingDay : 1;

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

}
