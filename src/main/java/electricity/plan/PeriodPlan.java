/*
 * Base for plans priced by usage periods. Subclasses pass the usage_fee period array to
 * parsePeriods, which builds one UsagePeriod per entry from its months, time slots and level
 * rates. Callers then read the periods back by index through getPeriod and getPeriodCount.
 */
package electricity.plan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.energy.service.plan.model.LevelRate;
import app.energy.service.plan.model.TimeSlot;
import app.energy.service.plan.model.UsagePeriod;

/**
 * Calculation for plan with usage period.
 */

abstract public class PeriodPlan extends PricingPlan {
    private List<UsagePeriod> periods = new ArrayList<>();

    public PeriodPlan() {
    }

    /**
     * Get period information for index
     */
    public UsagePeriod getPeriod(int index) {
        // index must not be negative: a negative value passes this check and ArrayList.get throws
        // IndexOutOfBoundsException; an index at or past the end returns null.
        if (periods != null && index < periods.size()) {
            return periods.get(index);
        }
        return null;
    }

    /**
     * Get number of periods in array
     */
    public int getPeriodCount() {
        if (periods != null) {
            return periods.size();
        }
        return 0;
    }

    /**
     * Parse JSON containing period definations
     */
    protected void parsePeriods(JSONArray jsonArr) {
        // Each call replaces any earlier periods; a null array leaves the list empty.
        periods = new ArrayList<UsagePeriod>();
        if (jsonArr != null) {
            // One try covers the whole loop, so a JSONException in any entry stops parsing and
            // keeps only the periods already added.
            try {
                for (int i = 0; i < jsonArr.length(); i++) {
                    UsagePeriod period = new UsagePeriod();
                    JSONObject pjobj = jsonArr.getJSONObject(i);
                    JSONArray months = pjobj.optJSONArray("months");
                    if (months != null) {
                        for (int m = 0; m < months.length(); m++) {
                            period.addMonth(months.getInt(m));
                        }
                    }
                    JSONArray times = pjobj.optJSONArray("times");
                    if (times != null) {
                        for (int t = 0; t < times.length(); t++) {
                            // Each time object must hold integer hour, min and length, or the
                            // whole parse stops there.
                            period.addTimeSlot(new TimeSlot(times.getJSONObject(t).getInt("hour"),
                                    times.getJSONObject(t).getInt("min"),
                                    times.getJSONObject(t).getInt("length")));
                        }
                    }
                    // Unlike months and times, level is required: getJSONArray throws when it is
                    // missing, which drops this period and every one after it.
                    JSONArray levels = pjobj.getJSONArray("level");
                    if (levels != null) {
                        for (int l = 0; l < levels.length(); l++) {
                            period.addLevel(new LevelRate(levels.getJSONObject(l).getDouble
                                    ("value"),
                                    levels.getJSONObject(l).getString("type"),
                                    levels.getJSONObject(l).getInt("usage_level"),
                                    levels.getJSONObject(l).getInt("limit")));
                        }
                    }
                    periods.add(period);
                }
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }
    }
}
