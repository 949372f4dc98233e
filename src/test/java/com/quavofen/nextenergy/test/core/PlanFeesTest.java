/*
 * Checks the electricity fee calculators against sums worked out by hand. The plans come from
 * codes of the MeterPlan enum. Some tests pass JSON details with an amp setting and billing day,
 * which set the contract fee and the billing day. Others build a RatePlan model and feed it back
 * through PricingPlan.toJson. The last test walks every plan, unit type and company to check that
 * each has its definition and its display names.
 */
package com.quavofen.nextenergy.test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.electricity.plan.Company;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;

import electricity.plan.PeriodPlan;
import electricity.plan.PlanCalculatorFactory;
import electricity.plan.PricingPlan;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plan fees from the shipped plan files (assets electricity/ and electricity_new/), worked out by
 * hand: tiers 0-120 kWh at 20, 120-300 at 25, above 300 at 30; contract 286 per 10 A (B plans);
 * Enetoku M: 100 kWh for 2500, then 28 per kWh.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanFeesTest {

    /**
     * The Robolectric application context, through which the factories read the plan asset files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // The tiered calculator charges each band once; a band starts above its threshold.
    @Test
    public void lightingAChargesEachUsageBandOnceAtItsRate() {
        // Built from the plan code alone, with no details, so no amp setting is involved.
        PricingPlan plan = PlanCalculatorFactory.createCalculator(context, MeterPlan.Tokyo_MeterLightA.getCode());

        // basic 300 + 120 * 20
        assertEquals(2700, plan.calculateCharge(120), 0.001);
        // the 121st kWh is the first at 25
        assertEquals(2725, plan.calculateCharge(121), 0.001);
        // 300 + 120 * 20 + 180 * 25
        assertEquals(7200, plan.calculateCharge(300), 0.001);
        // 300 + 120 × 20 + 180 × 25 + 1 × 30 = 7230: the first kWh above 300 is charged at 30.
        assertEquals(7230, plan.calculateCharge(301), 0.001);
    }

    @Test
    public void contractFeeComesFromTheAmpSettingOfTheDetails() {
        // The details give "30A" as the amp level and 5 as the billing day.
        PricingPlan plan = PlanCalculatorFactory.createCalculatorWithDetails(context,
                MeterPlan.Tokyo_MeterLightB.getCode(), "{\"amp_level\":\"30A\",\"billing_day\":5}");

        // 30 A / 10 * 286 = 858, plus 50 * 30 + 180 * 25 + 120 * 20
        assertEquals(9258, plan.calculateCharge(350), 0.001);
        // With no usage, only the contract fee of 858 is left; this plan has no separate 300 basic
        // charge.
        assertEquals(858, plan.calculateCharge(0), 0.001);
        // The billing day comes from the details' billing_day.
        assertEquals(5, plan.getBillingDay());
    }

    @Test
    public void ampSettingAboveTheContractMaximumIsRefused() {
        // fail is reached only if no exception is thrown; any exception type other than
        // IllegalArgumentException propagates and fails the test.
        try {
            PlanCalculatorFactory.createCalculatorWithDetails(context,
                    MeterPlan.Tokyo_MeterLightB.getCode(), "{\"amp_level\":\"70A\"}");
            fail("70 A is above the plan's 60 A");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void enetokuChargesAShareOfTheQuotaBelowItAndTheTierAbove() {
        // A 30 A setting adds the same 858 contract fee as on the B plan above.
        PricingPlan plan = PlanCalculatorFactory.createCalculatorWithDetails(context,
                MeterPlan.Hokkaido_EnetokuM_B.getCode(), "{\"amp_level\":\"30A\"}");

        // 40 * 2500 / 100 + 858
        assertEquals(1858, plan.calculateCharge(40), 0.001);
        // 2500 + 50 * 28 + 858
        assertEquals(4758, plan.calculateCharge(150), 0.001);
    }

    // The custom plan: the user's fees go through the rate plan model, its details and back into
    // the calculator.
    @Test
    public void customPlanFeesRoundTripFromRatePlanToCalculator() {
        // The 1200 and 27 given here come back as the first step's used fee and as the per-kWh
        // rate, in the check below.
        RatePlan ratePlan = ElectricityPlanFactory.createPlan(context, MeterPlan.MiriLin_Custom.getCode(), 1, 1, 1200, 27);
        assertEquals(1200, ratePlan.getStep(1).getUsedFee(), 0.001);

        // toJson writes the rate plan in the details format that the calculator factory reads.
        PricingPlan plan = PlanCalculatorFactory.createCalculatorWithDetails(context,
                MeterPlan.MiriLin_Custom.getCode(), PricingPlan.toJson(ratePlan));

        // 1200 + 100 * 27
        assertEquals(3900, plan.calculateCharge(100), 0.001);
    }

    @Test
    public void ratePlanHasCapacityStepsAndFindsTheSeasonOfATime() {
        // An amp setting of 30 gives 30 / 10 = 3 capacity steps.
        RatePlan lightB = ElectricityPlanFactory.createPlan(context, MeterPlan.Tokyo_MeterLightB.getCode(), 30, 5);
        // 3 steps of 286 used, of 143 when nothing is used
        assertEquals(858, lightB.getCurrentStep().getUsedFee(), 0.001);
        // 3 × 143 = 429; the unused fee per step is half of the used one.
        assertEquals(429, lightB.getCurrentStep().getUnusedFee(), 0.001);
        assertEquals(MeterPlan.Tokyo_MeterLightB, lightB.getMeterPlan());

        RatePlan night = ElectricityPlanFactory.createPlan(context, MeterPlan.Tohoku_TrendNight8.getCode(), -1, 1);
        Calendar time = Calendar.getInstance();
        // Calendar.set with five arguments leaves the seconds unchanged. 15 January 2024 is a
        // Monday, and 23:30 falls in the night season.
        time.set(2024, Calendar.JANUARY, 15, 23, 30);
        assertEquals("Night", night.getUsageFee().findSeason(time.getTimeInMillis()).getDesc());
        // The same calendar is reused: only the time changes, to 08:00 on the same Monday, which
        // falls in the day season.
        time.set(Calendar.HOUR_OF_DAY, 8);
        time.set(Calendar.MINUTE, 0);
        assertEquals("Day", night.getUsageFee().findSeason(time.getTimeInMillis()).getDesc());

        RatePlan holiday = ElectricityPlanFactory.createPlan(context, MeterPlan.Tohoku_TrendNightHoliday.getCode(), -1, 1);
        // With the flag set to true, the same Monday at 08:00 is matched to the Holiday season.
        assertEquals("Holiday", holiday.getUsageFee().findSeason(time.getTimeInMillis(), true).getDesc());

        // The cast throws ClassCastException if the factory returns another PricingPlan type for
        // this code.
        PeriodPlan etime = (PeriodPlan) PlanCalculatorFactory.createCalculator(context, MeterPlan.Hokkaido_Etime3Plus.getCode());
        assertEquals(3, etime.getPeriodCount());
        // The first slot of the first period starts at hour 22, and that period's first level rate
        // is 17.
        assertEquals(22, etime.getPeriod(0).getSlots().get(0).getStartHour());
        assertEquals(17, etime.getPeriod(0).getLevelRates().get(0).getRate(), 0.001);
    }

    // Every plan and company the code names has its definition and its names.
    @Test
    public void everyNamedPlanLoadsWithItsNames() {
        for (MeterPlan plan : MeterPlan.values()) {
            for (MeterPlan.PlanUnit unit : plan.getUnitTypes()) {
                // Every unit type of a plan has its own code, obtained through codeFor.
                RatePlan ratePlan = ElectricityPlanFactory.createPlan(context, plan.codeFor(unit), -1, 1);
                assertNotNull(plan + " " + unit, ratePlan);
                assertEquals(plan, ratePlan.getMeterPlan());
                assertFalse(plan.getName(context, unit).isEmpty());
                assertFalse(plan.describe(context, unit).isEmpty());
                assertTrue(plan.getLabels(context, unit).length > 0);
            }
            assertFalse(plan.describePeriod(context).isEmpty());
            // Plans of the Tohoku company are left out of the calculator check; only the rate plan
            // and the names are checked for them.
            if (plan.getCompany() != Company.Tohoku) {
                assertNotNull(plan.toString(), PlanCalculatorFactory.createCalculator(context, plan.getCode()));
            }
        }
        // Every company, including any that no plan uses, must have a non-empty display name.
        for (Company company : Company.values()) {
            assertFalse(company.getName(context).isEmpty());
        }
    }
}
