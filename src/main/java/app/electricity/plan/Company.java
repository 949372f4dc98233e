/*
 * Lists the supported electricity companies, each with a fixed numeric ID, and gives each company
 * its meter plans. fromId turns an external ID into a company by numeric ranges and falls back to
 * MiriLin. getAvailablePlans returns the plans offered for selection, while getMeterPlans returns
 * every plan the company has; MiriLin's selectable list is taken from getMeterPlans. Each call
 * builds a new array, and getName reads a string resource whose name ends in the company ID.
 */
package app.electricity.plan;

import android.content.Context;
import android.content.res.Resources;

/**
 *電力会社の一覧。
 */
public enum Company {
	Tokyo(1),
	Chubu(2),
	Hokkaido(3),
	Tohoku(4),
	MiriLin(65535);

	/**
	 * Set once per constant; getId returns it and getName builds the resource key from it.
	 */
	private int companyId;

	Company(int companyId) {
		this.companyId = companyId;
	}

	/**
	 * 根据ID编号获取电力公司，范围外时返回NextDrive。
	 *
	 * @param companyID 关联ID编号
	 */
	public static Company fromId(int companyID) {
		// This maps ID ranges, not the enum's own IDs. fromId(2) gives Tokyo although
		// Chubu.getId() is 2, and fromId(65535) gives MiriLin only through the fallback. IDs
		// 311–400, zero, negatives and values above 421 also fall back to MiriLin.
		Company company = MiriLin;

		// Ranges are tested in order and the first hit wins: fromId(5) falls in 4–6 and returns
		// Chubu, and fromId(350) matches no branch and keeps MiriLin.
		if (companyID >= 1 && companyID <= 3) {
			company = Tokyo;
		} else if (companyID >= 4 && companyID <= 6) {
			company = Chubu;
		} else if (companyID >= 7 && companyID <= 310) {
			company = Hokkaido;
		} else if (companyID >= 401 && companyID <= 421) {
			company = Tohoku;
		}

		return company;
	}
	
	/**
     * 可选择的电力公司清单。
     *
     * @return 电力公司集合
     *
     */
	public static Company[] supportedCompanies() {
		// Tohoku is not in this list, although fromId returns Tohoku for IDs 401–421.
		return new Company[] { Tokyo, Chubu, Hokkaido, MiriLin };
	}
	
	/**
     * 可选择的契约类型清单。
     *
     * @return 契约类型集合
     *
     */
	public MeterPlan[] getAvailablePlans() {
		MeterPlan[] plans;
		switch (this) {
		case Tokyo:
			plans = new MeterPlan[]{
					MeterPlan.Tokyo_MeterLightA,
					MeterPlan.Tokyo_MeterLightB,
					MeterPlan.Tokyo_MeterLightC };
			break;
		case Chubu:
			plans = new MeterPlan[]{
					MeterPlan.Chubu_MeterLightA,
					MeterPlan.Chubu_MeterLightB,
					MeterPlan.Chubu_MeterLightC };
			break;
		case Hokkaido:
			plans = new MeterPlan[]{
					MeterPlan.Hokkaido_MeterLightA,
					MeterPlan.Hokkaido_MeterLightB,
					MeterPlan.Hokkaido_MeterLightC,
					MeterPlan.Hokkaido_EnetokuM_B,
					MeterPlan.Hokkaido_EnetokuM_C,
					MeterPlan.Hokkaido_EnetokuL_B,
					MeterPlan.Hokkaido_EnetokuL_C };
			break;
		case Tohoku:
			// Tohoku offers no plans for selection here, while getMeterPlans lists fifteen Tohoku
			// plans.
			plans = new MeterPlan[0];
			break;
		default:
			// Only MiriLin reaches this, and it gets the custom plan from getMeterPlans.
			plans = getMeterPlans();
			break;
		}
		
		return plans;
	}
	
	/**
     * 获取该电力公司的全部契约类型。
     *
     * @return 契约类型集合
     *
     */
	public MeterPlan[] getMeterPlans() {
		MeterPlan[] plans;
		switch (this) {
		case Tokyo:
			plans = new MeterPlan[]{
					MeterPlan.Tokyo_MeterLightA,
					MeterPlan.Tokyo_MeterLightB,
					MeterPlan.Tokyo_MeterLightC };
			break;
		case Chubu:
			plans = new MeterPlan[]{
					MeterPlan.Chubu_MeterLightA,
					MeterPlan.Chubu_MeterLightB,
					MeterPlan.Chubu_MeterLightC };
			break;
		case Hokkaido:
			// Hokkaido's full list adds the SeasonPlus and Etime3Plus plans to the seven returned
			// by getAvailablePlans.
			plans = new MeterPlan[]{
					MeterPlan.Hokkaido_MeterLightA,
					MeterPlan.Hokkaido_MeterLightB,
					MeterPlan.Hokkaido_MeterLightC,
					MeterPlan.Hokkaido_EnetokuM_B,
					MeterPlan.Hokkaido_EnetokuM_C,
					MeterPlan.Hokkaido_EnetokuL_B,
					MeterPlan.Hokkaido_EnetokuL_C,
					MeterPlan.Hokkaido_SeasonPlusB,
					MeterPlan.Hokkaido_SeasonPlusC,
					MeterPlan.Hokkaido_Etime3Plus};
			break;
		case Tohoku:
			plans = new MeterPlan[]{
					MeterPlan.Tohoku_MeterLightA,
					MeterPlan.Tohoku_MeterLightB,
					MeterPlan.Tohoku_TimeMeterLightA,
					MeterPlan.Tohoku_TimeMeterLightB,
					MeterPlan.Tohoku_TimeMeterLightS,
					MeterPlan.Tohoku_SeasonTimeMeterLight,
					MeterPlan.Tohoku_TrendNight8,
					MeterPlan.Tohoku_TrendNight10,
					MeterPlan.Tohoku_TrendNightS,
					MeterPlan.Tohoku_TrendSummerSave,
					MeterPlan.Tohoku_TrendE_NetValue,
					MeterPlan.Tohoku_TrendFamily,
					MeterPlan.Tohoku_TrendSeasonTime,
					MeterPlan.Tohoku_TrendNight12,
					MeterPlan.Tohoku_TrendNightHoliday };
			break;
		default:
			plans = new MeterPlan[] { MeterPlan.MiriLin_Custom };
			break;
		}
		
		return plans;
	}

	/**
     * 获取电力公司的ID。
     *
     * @return 电力公司ID
     *
     */
	public int getId() {
		return companyId;
	}
	
	/**
     * 从字符串资源获取电力公司名称。
     *
     * @return 供应商名称
     *
     */
	public String getName(Context context) {
		Resources resource = context.getResources();
		// For Chubu the resource looked up is mapping_str_electricity_company_2; if no such string
		// exists, getIdentifier returns 0 and getString throws Resources.NotFoundException.
		return context.getString(resource.getIdentifier(
				"mapping_str_electricity_company_" + this.companyId,
				"string",
				context.getPackageName()));
	}
}
