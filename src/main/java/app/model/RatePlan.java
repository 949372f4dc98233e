/*
 * Stores one accessory's electricity plan settings and converts them to and from
 * app.electricity.plan.RatePlan through ElectricityPlanFactory. Only the custom plan id carries a
 * Tariff of basic and degree fee. RatePlanJson writes that Tariff as JSON with basic_fee and
 * degree_fee keys and reads it back.
 */
package app.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.electricity.plan.MeterPlan;

public class RatePlan {

	public String accessoryId;
	/**
	 * fromRateResult replaces each of these defaults.
	 */
	public int planId = 5;
	public int capacity = 10;
	public String capacityUnit = "NONE";
	public int billingDay = 1;
	public RatePlan.Tariff tariff = null;

	/**
	 * The custom plan with no tariff yields null, so callers must handle a missing plan; other
	 * plan ids go to the factory without fees.
	 */
	public app.electricity.plan.RatePlan toRateResult(Context context) {
		app.electricity.plan.RatePlan ratePlan;
		if (this.planId == MeterPlan.MiriLin_Custom.getCode()) {
			if (this.tariff != null) {
				ratePlan = app.electricity.plan.ElectricityPlanFactory.createPlan(
						context, this.planId, this.capacity, this.billingDay,
						this.tariff.getBasicFee(), this.tariff.getDegreeFee()
				);
			} else {
				ratePlan = null;
			}
		} else {
			ratePlan = app.electricity.plan.ElectricityPlanFactory.createPlan(
					context, this.planId, this.capacity, this.billingDay
			);
		}
		return ratePlan;
	}

	public static RatePlan fromRateResult(String accessoryId, app.electricity.plan.RatePlan ratePlan) {
		RatePlan plan = new  RatePlan();
		plan.accessoryId = accessoryId;
		plan.planId = ratePlan.getPlanId();
		plan.capacity = ratePlan.getStartCapacity();
		plan.capacityUnit = ratePlan.getSymbol();
		plan.billingDay = ratePlan.getBillingDay();
		// The basic fee comes from step 1 and the degree fee from the first fee of the first usage
		// season; empty season or fee lists make get(0) throw.
		if (ratePlan.getPlanId() == MeterPlan.MiriLin_Custom.getCode()) {
			plan.tariff = new RatePlan.Tariff(
					ratePlan.getStep(1).getUsedFee(),
					ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()
			);
		}
		return plan;
	}

	public static class RatePlanJson {

		/**
		 * A null string gives no tariff; any other string builds one, even one that cannot be
		 * parsed.
		 */
		public static RatePlan.Tariff parseTariff(String basicFeeContent) {
			RatePlan.Tariff result = null;
			if (basicFeeContent != null) {
				result = new RatePlan.Tariff(basicFeeContent);
			}
			return result;
		}

		/**
		 * Returns null for a null tariff, and also when put rejects a fee, as org.json does for
		 * NaN or infinite values; e.g. fees 1.5 and 2.5 give {"basic_fee":1.5,"degree_fee":2.5}.
		 */
		public static String serializeTariff(RatePlan.Tariff tariff) {
			if (tariff == null) {
				return null;
			}

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("basic_fee", tariff.getBasicFee());
				jsonObj.put("degree_fee", tariff.getDegreeFee());
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return jsonObj.toString();
		}
	}

	public static class Tariff {

		private double basicFee = 0;
		private double degreeFee = 0;

		public Tariff(double basicFee, double degreeFee) {
			this.basicFee = basicFee;
			this.degreeFee = degreeFee;
		}

		double getBasicFee() {
			return this.basicFee;
		}

		double getDegreeFee() {
			return this.degreeFee;
		}

		/**
		 * Missing keys read as 0, and malformed JSON is logged and leaves both fees at 0 instead
		 * of throwing.
		 */
		Tariff(String basicFeeContent) {
			try {
				JSONObject jsonObj = new JSONObject(basicFeeContent);
				this.basicFee = jsonObj.optDouble("basic_fee", 0);
				this.degreeFee = jsonObj.optDouble("degree_fee", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
