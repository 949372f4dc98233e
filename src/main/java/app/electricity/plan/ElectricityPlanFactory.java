/*
 * Builds RatePlan objects from JSON assets bundled with the app, one file per plan code under the
 * electricity_new folder. createPlan reads the asset through readAsset, parses it, and passes
 * caller-supplied fees only for the custom plan code. Any load or parse failure is printed and
 * returned as null instead of being thrown. createDefaultPlan fixes one plan code, a capacity of
 * 20 and billing day 1.
 */
package app.electricity.plan;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ElectricityPlanFactory {
    public static RatePlan createPlan(Context context, int code, int startCapacity, int billingDay) {
        // Fees of 0 are passed here; they only take effect for the custom plan code.
        return createPlan(context, code, startCapacity, billingDay, 0, 0);
    }

    public static RatePlan createPlan(Context context, int code, int startCapacity, int billingDay, double basicFee, double usageFee) {
        RatePlan plan = null;
        // The decimal code forms the asset path, so code 7 reads "electricity_new/7.json".
        String config = readAsset(context, String.valueOf(code));
        
        // Negative prices are clamped to zero, e.g. usageFee -5.0 becomes 0.0.
        double customBasicFee = basicFee < 0 ? 0 : basicFee;
        double customUsageFee = usageFee < 0 ? 0 : usageFee;
        try {
            if (config == null) {
                // Thrown inside the try so the catch below turns it into a null return.
                throw new IllegalArgumentException("can't load the plan("+ code +") config.");
            }
            JSONObject json = new JSONObject(config);
            // Only the custom plan receives the clamped fees; every other code ignores basicFee
            // and usageFee.
            if (code == MeterPlan.MiriLin_Custom.codeFor(MeterPlan.PlanUnit.Normal)) {
                plan = new RatePlan(json, startCapacity, billingDay, customBasicFee, customUsageFee);
            } else {
                plan = new RatePlan(json, startCapacity, billingDay);
            }
        } catch (Exception e) {
            // Callers get null on any failure and must check for it.
            e.printStackTrace();
        }

        return plan;
    }

    public static RatePlan createDefaultPlan(Context context) {
        // Can return null if the default plan's asset cannot be read or parsed.
        return createPlan(context, MeterPlan.Chubu_MeterLightB.getCode(), 20, 1);
    }

    private static String readAsset(Context ctx, String planID) {
        String json = null;
        InputStream is = null;
        try {
            is = ctx.getAssets().open("electricity_new/" + planID + ".json");
            // The buffer is sized by available() and filled with a single read.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            json = new String(buffer, StandardCharsets.UTF_8.name());
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closing in finally releases the asset stream whether or not the read failed; on an
            // IOException the method returns null.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
}
