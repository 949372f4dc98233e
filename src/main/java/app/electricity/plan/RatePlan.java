/*
 * Builds an electricity tariff from a JSON config and answers fee lookups on it. loadConfig
 * validates the required keys, creates one CapacityStep per contract capacity and fills their
 * basic fees from basic_fee. It then loads the usage_fee and holiday_fee periods into a UsageFee
 * as Season objects. A Season matches a month and, when it has time slots, an hour and minute;
 * UsageFee.findSeason picks the season for a timestamp, and adjustedFee raises a fee to the fixed
 * fee of the month's season. The custom-plan constructor writes the given fees into the config
 * before the same loading runs.
 */
package app.electricity.plan;

import android.util.SparseArray;
import android.util.SparseIntArray;

import app.util.DecimalMath;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RatePlan {
	private int planId, companyId;
	private String companyName, planName, symbol;
	private int capacityUnit;
	private double minimumFee;
	private UsageFee usageFee;
	private SparseArray<CapacityStep> capacities;
	/**
	 * -1 means no capacity was given; loadConfig then sets it to the range minimum.
	 */
	private int startCapacity = -1;
	/**
	 * Kept within 1–28 by loadConfig; out-of-range input becomes 1.
	 */
	private int billingDay = 1;

    /**
     * 构造函数。
     *
     * @param config  config 內容
     * @param startAt 当前契约容量，不大于0时使用容量范围的最小值
     * @param billingDay 抄表日（1～28，超出范围时为1）
     *
     * @throws Exception 费率表的设置出错了
     */
    RatePlan(JSONObject config, int startAt, int billingDay) throws Exception {
        loadConfig(config, startAt, billingDay);
    }

	/**
	 * 构造函数。自定义契约时以指定的料金覆盖配置中的料金。
	 *
	 * @param config  config 內容
	 * @param startAt 当前契约容量，不大于0时使用容量范围的最小值
	 * @param billingDay 抄表日（1～28，超出范围时为1）
	 * @param basicFee 基本料金
     * @param usageFee 电力量料金
	 *
	 * @throws Exception 费率表的设置出错了
	 */
	RatePlan(JSONObject config, int startAt, int billingDay, double basicFee, double usageFee) throws Exception {
		// 自定义契约的 plan_id
		if (config.optInt("plan_id", -1) == MeterPlan.MiriLin_Custom.getCode()) {
			// Only the first used and non_used basic fee entries and the first fee of the first
			// usage period are overwritten, in the caller's JSONObject itself; a config lacking
			// any of them throws JSONException before loading.
			JSONObject contract = config.getJSONObject("contract");
			JSONObject basic = contract.getJSONObject("basic_fee");
			JSONArray used = basic.getJSONArray("used");
			JSONArray unused = basic.getJSONArray("non_used");
			used.getJSONObject(0).put("fee", basicFee);
			unused.getJSONObject(0).put("fee", basicFee);
			JSONObject f = contract.getJSONObject("usage_fee");
			JSONArray periods = f.getJSONArray("periods");
			periods.getJSONObject(0).getJSONArray("fees").getJSONObject(0).put("fee", usageFee);
		}
		loadConfig(config, startAt, billingDay);
	}

	/**
     * 获取当前契约容量的基本料金。
     *
     * @return 当前契约容量的基本料金
     *
	 */
	public CapacityStep getCurrentStep() {
		// Returns null when startCapacity is not a key of capacities, for example a startAt that
		// is not on the range grid and not a singularity.
		return this.getStep(this.startCapacity);
	}
	
	/**
     * 获取指定契约容量的基本料金。
     *
     * @param startCapacity 契约容量
     *
     * @return 该契约容量的基本料金，不存在时为null
     *
     */
	public CapacityStep getStep(int startCapacity) {
		return capacities.get(startCapacity);
	}
	
	/**
     * 获取抄表日。
     */
	public int getBillingDay() {
		return billingDay;
	}
	/**
	 * 同じ契約プランのを判断する
	 *
	 * @param other  比較対象契約プラン
	 *
	 * @return true-同じ ; false-違う
	 *
	 */
	public boolean isSameTariff(RatePlan other) {
		int selfPlanId = this.getPlanId();
		int otherPlanId = other.getPlanId();
		if (selfPlanId == otherPlanId) {
			// Custom plans share one plan ID, so they are told apart by the current step's used
			// basic fee, the first season's first usage fee and the billing day.
			if (this.getPlanId() == MeterPlan.MiriLin_Custom.getCode()) {
				return this.getCurrentStep().getUsedFee() == other.getCurrentStep().getUsedFee()
						&& this.getUsageFee().getUsageSeasons().get(0).getFees().get(0).fee
						   == other.getUsageFee().getUsageSeasons().get(0).getFees().get(0).fee
						&& this.getBillingDay() == other.getBillingDay();
			} else {
				// For other plans only the chosen capacity and billing day are compared; fees are
				// not.
				return this.getStartCapacity() == other.getStartCapacity()
						&& this.getBillingDay() == other.getBillingDay();
			}
		}

		return false;
	}
	
	/**
     * 获取当前契约容量。
     *
     * @return 契约容量
     *
     */
	public int getStartCapacity() {
		return this.startCapacity;
	}
	
	/**
     * 获取该契约可选择的契约容量一览。
     *
     * @return 契约容量集合
     *
     */
	public int[] getCapacityKeys() {
		// SparseArray keeps keys sorted, so the capacities come back in ascending order,
		// singularities included.
		int[] capacityKeys = new int[this.capacities.size()];
		for (int i=0; i < this.capacities.size(); i++) {
			capacityKeys[i] = this.capacities.keyAt(i);
		}		
		
		return capacityKeys;
	}
	
	/**
     * 获取该契约的电力公司ID。
     *
     * @return 电力公司ID
     *
     */
	public int getCompanyId() {
		return this.companyId;
	}
	
	/**
     * 获取契约容量的单位记号。
     *
     * @return 单位记号
     *
     */
	public String getSymbol() {
		return this.symbol;
	}
	
	/**
     * 获取该契约的最低料金。
     *
     * @return 最低料金
     *
     */
	public double getMinimumFee() {
		return this.minimumFee;
	}
	
	/**
     * 获取该契约ID。
     *
     * @return 契约ID
     *
     */
	public int getPlanId() {
		return this.planId;
	}
	
	/**
     * 获取该契约的名称。
     *
     * @return 契约名称
     *
     */
	public String getPlanName() {
		return this.planName;
	}
	
	/**
     * 获取该契约的电力量料金设置。
     *
     * @return 电力量料金设置
     *
     */
	public UsageFee getUsageFee() {
		return this.usageFee;
	}
	
	/**
     * 获取该契约的契约类型。
     *
     * @return 契约类型
     *
     */
	public MeterPlan getMeterPlan() {
		return MeterPlan.fromCode(planId);
	}
	
	private void loadBasicFee(JSONObject config) throws Exception {
		// Both lists are optional; a missing one leaves the matching fee of every step at 0.
		JSONArray used = config.optJSONArray("used");
		JSONArray unused = config.optJSONArray("non_used");
		
		if (used != null) {
			this.applyFees(used, true);
		}
		
		if (unused != null) {
			this.applyFees(unused, false);
		}		
	}
	
	private void applyFees(JSONArray feeList, boolean isUsed) throws Exception {
		for (int i = 0; i < feeList.length(); i++) {
			JSONObject jsonfee = feeList.getJSONObject(i);
			
			// Missing base, min and max read as 0; a missing fee reads as NaN from optDouble.
			double base = DecimalMath.roundHalfUp(jsonfee.optDouble("base", 0), 2);
			int min = jsonfee.optInt("min", 0);
			int max = jsonfee.optInt("max", 0);
			double fee = DecimalMath.roundHalfUp(jsonfee.optDouble("fee"), 2);
			
			int start = min;
			while (start <= max) {
				// A later entry covering the same capacity overwrites the fee set by an earlier
				// one.
				CapacityStep step = capacities.get(start, null);
				if (step != null) {
					// The multiplier counts units from min, starting at 1: with min 10, unit 10,
					// base 0 and fee 280, step 10 gets 280, step 20 gets 560 and step 30 gets 840.
					float multiplier = ((float) (start - (min - this.capacityUnit))) / this.capacityUnit;
					multiplier = multiplier > 0 ? multiplier : 0;
					if (isUsed) {
						step.setUsedFee(DecimalMath.add(2, base, DecimalMath.multiply(2, fee, multiplier)));
					} else {
						step.setUnusedFee(DecimalMath.add(2, base, DecimalMath.multiply(2, fee, multiplier)));
					}
				} else {
					// Every capacity an entry covers must already exist from the range or
					// singularity list, otherwise loading fails.
					throw new IllegalArgumentException("\"basic fee\" range doesn't match the capacity list, please check the json config file...");
				}
				start += this.capacityUnit;
			}
		}
	}
	
	private void loadConfig(JSONObject config, int startAt, int billingDay) throws Exception {
		// The identity fields are read with sentinel defaults and checked below, so a missing
		// plan_id, company_id, company or plan fails with IllegalArgumentException.
		planId = config.optInt("plan_id", -1);
		companyId = config.optInt("company_id", -1);
		companyName = config.optString("company", "Unknown Company");
		planName = config.optString("plan", "Unknown Plan");
		// A non-positive startAt leaves startCapacity at -1 so that it is replaced by the range
		// minimum further down.
		if (startAt > 0) {
			this.startCapacity = startAt;
		}
		// For example 31 and 0 both become 1.
		if (billingDay > 0 && billingDay <= 28) {
			this.billingDay = billingDay;
		} else {
			this.billingDay = 1;
		}
		
		if (this.planId == -1) {
			throw new IllegalArgumentException("checkout the \"planId\" on json config.");
		}
		
		if (this.companyId == -1) {
			throw new IllegalArgumentException("checkout the \"companyId\" on json config.");
		}
		
		if (this.companyName.equals("Unknown Company")) {
			throw new IllegalArgumentException("checkout the \"company\" on json config.");
		}
		
		if (this.planName.equals("Unknown Plan")) {
			throw new IllegalArgumentException("checkout the \"plan\" on json config.");
		}
		
		JSONObject contract = config.optJSONObject("contract");
		if (contract == null) {
			throw new IllegalArgumentException("checkout the \"contract\" on json config.");
		}
		
		JSONObject capacity = contract.optJSONObject("capacity");
		if (capacity == null) {
			throw new IllegalArgumentException("checkout the \"capacity\" on json config.");
		}
		
		JSONObject range = capacity.optJSONObject("range");
		JSONObject basicFee = contract.optJSONObject("basic_fee");
		JSONObject holidayFee = contract.optJSONObject("holiday_fee");
		JSONObject usageFee = contract.optJSONObject("usage_fee");
		
		if (range == null) {
			throw new IllegalArgumentException("checkout the \"capacity: range\" on json config.");
		}
		
		if (basicFee == null) {
			throw new IllegalArgumentException("checkout the \"contract: basic_fee\" on json config.");
		}
		
		// holiday_fee must be present as an object even though its periods array may be absent.
		if (holidayFee == null) {
			throw new IllegalArgumentException("checkout the \"contract: holiday_fee\" on json config.");
		}
		
		if (usageFee == null) {
			throw new IllegalArgumentException("checkout the \"contract: usage_fee\" on json config.");
		}
		
		this.minimumFee = contract.optDouble("minimum_fee", 0);
		this.symbol = contract.optString("symbol", "A");
		// capacityUnit must be at least 1 for the step loops below and in applyFees to advance.
		this.capacityUnit = contract.optInt("capacity_unit", 1);
		
		// If range has neither min nor max, both read as -1 and a single step keyed -1 is created.
		int min = range.optInt("min", -1);
		int max = range.optInt("max", -1);
		JSONArray singularity = capacity.optJSONArray("singularity");		
		if (this.startCapacity == -1) {
			this.startCapacity = min;
		}
				
		this.capacities = new SparseArray<CapacityStep>(0);
		// Keys run from min up to max in capacityUnit steps: min 10, max 60, unit 10 gives 10, 20,
		// 30, 40, 50 and 60; a max off the grid, such as 55, is not added.
		while (min <= max) {
			this.capacities.put(min, new CapacityStep());
		    min = min + this.capacityUnit;
		}
		
		if (singularity != null) {
			for (int i = 0; i < singularity.length(); i++) {
				// Singularities add capacities off the regular grid; a singularity keeps a fee of
				// 0 unless a basic_fee entry's range and unit step onto it.
				this.capacities.put(singularity.getInt(i), new CapacityStep());
			}
		}
		
		// The steps must exist before the basic fees are applied, because applyFees rejects
		// capacities it cannot find.
		this.loadBasicFee(basicFee);
		
		JSONArray periods = usageFee.optJSONArray("periods");
		if (periods == null) {
			throw new IllegalArgumentException("checkout the \"contract: periods\" on json config.");
		}
		
		this.usageFee = new UsageFee();
		this.usageFee.setSymbol(usageFee.optString("symbol", "kWh"));
		this.usageFee.setUnit(usageFee.optInt("unit", 1));
		this.usageFee.loadUsagePeriods(periods);
		
		JSONArray hPeriods = holidayFee.optJSONArray("periods");
		// A missing holiday periods array leaves the holiday seasons unset, and holiday lookups
		// then fall back to the usage seasons.
		this.usageFee.loadHolidayPeriods(hPeriods);
	}
	
	/**
     * 按指定时间所在季節的固定料金调整料金。
     *
     * @param currentFee 当前料金
     * @param plan 契约
     * @param when 时间（毫秒）
     *
     * @return 当前料金低于固定料金时返回固定料金，否则返回当前料金。
     *
     */
    public static double adjustedFee(float currentFee, RatePlan plan, long when) {
        double usageFee = currentFee;

        // The time is read in the device's default time zone.
        Calendar logicalTime = Calendar.getInstance();
        logicalTime.setTimeInMillis(when);

        Season currentSeason = null;
        for (Season s : plan.getUsageFee().getUsageSeasons()) {
            // Hour and minute 0 are passed, so a season with time slots matches only if one of its
            // slots covers midnight; the last matching season wins.
            if (s.matches(logicalTime.get(Calendar.MONTH) + 1, 0, 0)) {
                currentSeason = s;
            }
        }

        if (null != currentSeason) {
            double basicFee = 0;
            for (Season.Fee f : currentSeason.getFees()) {
                // If the season has several fixed fees the last one is used; with none, basicFee
                // stays 0 and the fee is returned unchanged.
                if (f.getType() == Season.Fee.FeeType.Fixed) {
                    basicFee = f.getFee();
                }
            }

            // Example: a current fee of 300 with a fixed fee of 858 returns 858, and 900 returns
            // 900.
            usageFee = currentFee < basicFee ? basicFee : currentFee;
        }

        return usageFee;
    }

	/**
     * 各契约容量的基本料金。
     */
	public class CapacityStep {
		double usedFee = 0;
		double unusedFee = 0;
		
		void setUnusedFee(double fee) {
			this.unusedFee = fee;
		}
		
		void setUsedFee(double fee) {
			this.usedFee = fee;
		}
		
		/**
         * 未使用时的基本料金。
         *
         * @return 未使用时的基本料金
         *
         */
		public double getUnusedFee() {
			return DecimalMath.roundDown(this.unusedFee, 2);
		}
		/**
         * 使用时的基本料金。
         *
         * @return 使用时的基本料金
         *
         */
		public double getUsedFee() {
			return DecimalMath.roundDown(this.usedFee, 2);
		}
	}
	
	/**
     * 电力量料金设置。
     */
	public class UsageFee {
		/**
		 * usageSeasons is created in the constructor; holidaySeasons stays null until
		 * loadHolidayPeriods gets a periods array.
		 */
		ArrayList<Season> usageSeasons;
		ArrayList<Season> holidaySeasons = null;
		
		UsageFee() {
			usageSeasons = new ArrayList<Season>(0);
		}
		
		/**
         * 获取休息日的季節，未设置时返回普通的季節。
         *
         * @return 季節集合
         *
         */
		public List<Season> getEffectiveSeasons() {
		    List<Season> seasons;
		    // A loaded but empty holiday list is still returned, so holiday lookups then find no
		    // season.
		    if (holidaySeasons != null) {
		        seasons = Collections.unmodifiableList(holidaySeasons);
            } else {
		        seasons = getUsageSeasons();
            }

		    return seasons;
        }
		/**
         * 获取使用电力量契约的季節。
         *
         * @return 季節集合
         *
         */
		public List<Season> getUsageSeasons() {
			return Collections.unmodifiableList(usageSeasons);
		}
		
		/**
		 * 载入普通的季節。相同月份组的时段长度合计必须为24小时。
		 */
		synchronized void loadUsagePeriods(JSONArray config) throws Exception {
			if (config == null) {
				return;
			}
			
			for (int i = 0; i < config.length(); i++) {
				usageSeasons.add(new Season(config.getJSONObject(i)));
			}
			
			// Seasons are grouped by their set of month numbers, and each group's slot lengths
			// must total 24 hours. Seasons without time slots match by month alone and are not
			// counted. Invalid slots were already dropped and do not count.
			// Seasons append, so a second call adds to the first.
			SparseIntArray matchedMonth = new SparseIntArray(0);
			for (Season s : usageSeasons) {
				if (s.getTimeSlots().isEmpty()) {
					continue;
				}
				int sum = 0;
				for (int m : s.getMonths()) {
					// Months become a bitmask so the same set in any order forms one group: months
					// 7, 8 and 9 give 128 + 256 + 512 = 896.
					sum |= 1 << m;
				}
				
				int totalLength = 0;
				for (Season.TimeSlot slot : s.getTimeSlots()) {
					totalLength += slot.getLength();
				}
				// Example: two seasons for months 7–9 with 8-hour and 16-hour slots add up to 24
				// under key 896 and pass.
				matchedMonth.put(sum, (totalLength + matchedMonth.get(sum, 0)));
			}
			
			for (int i=0; i < matchedMonth.size(); i++) {
				if (matchedMonth.valueAt(i) != 24) {
					throw new IllegalArgumentException("\"usage_fee\" period time not match 24 hour, check the config about period times length setting...");
				}
			}
		}

        /**
         *@param timestamp 时间
         *@return 对应的季節，没有时为null
         */
		public Season findSeason(long timestamp) {
			return findSeason(timestamp, false);
		}

        /**
         *@param timestamp 時間
         *@param holiday 为true时从休息日的季節中查找
         *@return 对应的季節，没有时为null
         */
		public Season findSeason(long timestamp, boolean holiday) {
		    // The first matching season in list order wins, read in the device's default time
		    // zone; seconds are ignored.
		    Season matched = null;

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(timestamp);
			int month = c.get(Calendar.MONTH) + 1;
			int h = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);

            List<Season> applySeason = holiday ? getEffectiveSeasons() : getUsageSeasons();
			for (Season s : applySeason) {
				if (s.matches(month, h, min)) {
					matched = s;
					break;
				}
			}
			
			return matched;
		}

        /**
         * 载入休息日的季節。
         *
         * @param config 休息日的时段设置
         */
		void loadHolidayPeriods(JSONArray config) throws JSONException {
			if (config == null) {
				return;
			}
			
			// Each call replaces the holiday list, and holiday seasons are not checked for a
			// 24-hour total.
			holidaySeasons = new ArrayList<Season>(0);
			for (int i = 0; i < config.length(); i++) {
				holidaySeasons.add(new Season(config.getJSONObject(i), true));
			}
		}
		
		void setUnit(int unit) {
		}
		
		void setSymbol(String symbol) {
		}
	}
	
	/**
     * 季節的月份、时段和料金设置。
     */
	public static class Season {
		private String key;
		private String desc;
		private ArrayList<Integer> months;
		private ArrayList<TimeSlot> timeSlots;
		private ArrayList<Fee> fees;
		
		Season(JSONObject config) throws JSONException {
			this(config, false);
		}

        /**
         *@param isHoliday 如果为休息日料金契约、以true設置
         */
		Season(JSONObject config, boolean isHoliday) throws JSONException {
			months = new ArrayList<Integer>(0);
			timeSlots = new ArrayList<TimeSlot>(0);
			fees = new ArrayList<Fee>(0);
			
			desc = config.optString("desc", "None");
			
			StringBuilder sb = new StringBuilder();
			
			JSONArray m = config.optJSONArray("months");
			if (m != null) {
				for (int i = 0; i < m.length(); i++) {
					months.add(m.getInt(i));
					sb.append(m.getInt(i));
				}
			}
			
			JSONArray times = config.optJSONArray("times");
			if (times != null) {
				for (int i = 0; i < times.length(); i++) {
					JSONObject slotConfig = times.optJSONObject(i);
					if (slotConfig != null) {
						// A missing hour, min or length reads as -1 and fails isValid, so the slot
						// is dropped from timeSlots.
						TimeSlot t = new TimeSlot(slotConfig.optInt("hour", -1), slotConfig.optInt("min", -1), slotConfig.optInt("length", -1));
						if (t.isValid()) {
							timeSlots.add(t);
						}
						
						// The slot's values join the key whether or not the slot was kept; with
						// months 1 and 2, a slot at 22:00 of length 8 and isHoliday false, the key
						// is 122208false.
						sb.append(t.hour);
						sb.append(t.minute);
						sb.append(t.length);
					}					
				}
			}
			
			JSONArray f = config.optJSONArray("fees");
			if (f != null) {
				for (int i = 0; i < f.length(); i++) {
					JSONObject feeConfig = f.optJSONObject(i);
					if (feeConfig != null) {
						// Missing lower or upper read as -1, and a missing type as unknown, which
						// getType treats as PerkWh.
						fees.add(new Fee(feeConfig.optString("type", "unknown"), feeConfig.optInt("lower", -1), feeConfig.optInt("upper", -1), feeConfig.optDouble("fee")));
					}
				}
			}
			
			sb.append(isHoliday);
			
			key = sb.toString();
		}

		/**
         * 获取料金明细項目集合。
         *
         * @return 料金明细集合
         * @see RatePlan.Season.Fee
         */
		public List<Fee> getFees() {
			return Collections.unmodifiableList(fees);
		}
		/**
         * 获取料金項目中的最低段料金。
         * @return 最低段料金項目
         */
		public Fee getLowestTier() {
			// Picks the fee with the smallest lower bound, keeping the first on ties; returns null
			// when there are no fees.
			Fee lowest = null;
			
			for (Fee f : fees) {
				if (lowest == null) {
					lowest = f;
				} else if (lowest.lower > f.lower) {
					lowest = f;
				}
			}
			
			return lowest;
		}
		/**
         * 获取时段列表。
         * @return 時段集
         */
		public List<TimeSlot> getTimeSlots() {
			return Collections.unmodifiableList(timeSlots);
		}
		/**
         * 获取该季節适用的月份一覽。
         * @return 月份集合
         */
		public List<Integer> getMonths() {
			return Collections.unmodifiableList(months);
		}
		
		/**
         * 查詢此季節的月份和时段是否与指定的月份、时分一致。
         * 没有时段时只比较月份。
         *
         * @param month  月份数
         * @param hour  時
         * @param minute  分
         *
         * @return true-一致 false-不一致
         */
		public boolean matches(int month, int hour, int minute) {
			// A season with no months never matches.
			boolean monthMatched = false;
			for (int m : months) {
				if (m == month) {
					monthMatched = true;
					break;
				}
			}
			
			if (monthMatched) {
				// With no time slots the month check alone decides; otherwise any one slot
				// containing the time is enough.
				for (TimeSlot slot : timeSlots) {
					monthMatched = slot.contains(hour, minute);
					if (monthMatched) {
						break;
					}
				}
			}
			
			return monthMatched;
		}
		
		/**获取说明*/
		public String getDesc() {
			return this.desc;
		}

        /**获取由月份、时段和是否休息日组成的key*/
		public String getKey() {
			return this.key;
		}

		/**
         * 季節内的时段。
         *
         */
		public class TimeSlot {
			private int hour, minute, length;
			
			TimeSlot(int hour, int min, int length) {
				this.hour = hour;
				this.minute = min;
				this.length = length;
			}

			/**获取时段长度（小时）。*/
			public int getLength() {
				return this.length;
			}

            /**
             *获取基准日中该时段的开始时间。
             * @param base 基準时间
             *@return 毫秒单位时间
             */
			public long startMillis(long base) {
				// The start keeps base's calendar date in the default time zone and replaces only
				// the time of day.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(base);
				c.set(Calendar.HOUR_OF_DAY, this.hour);
				c.set(Calendar.MINUTE, this.minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTimeInMillis();
			}

            /**
             *获取基准日中该时段的结束时间。
             * @param base 基準时间
             *@return 毫秒单位时间
             */
			public long endMillis(long base) {
				long start = this.startMillis(base);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(start);
				// Adding the length in hours can roll into the next day: 22:00 plus 8 hours ends
				// at 06:00 the following day.
				c.add(Calendar.HOUR_OF_DAY, length);
				return c.getTimeInMillis();
			}

            /**
             * 判断时分是否在该时段内。
             *@param hour 时
             *@param minute 分
             *@return true-一致 ; false不一致
             */
			boolean contains(int hour, int minute) {
				// Half-open range in seconds since midnight. For 22:00 length 8 the range is
				// [79200, 108000); times before the start are moved to the next day so that
				// 00:00–05:59 also match.
				long checkTime = (hour * 3600L) + (minute * 60L);
				long start = (this.hour * 3600L) + (this.minute * 60L);
				long end = start + (this.length * 3600L);
				if (checkTime < start) {
					checkTime += 24 * 3600L;
				}

				return (checkTime >= start && checkTime < end);
			}

			boolean isValid() {
				// Lengths are whole hours from 1 to 24.
				return ((this.hour >= 0 && this.hour < 24)
						&& (this.minute >= 0 && this.minute < 60)
						&& (this.length >= 1 && this.length <= 24));
			}
		}
		
		/**
         * 季節の料金項目を設置するクラス。
         */
		public static class Fee {
			private final double fee;
			private final int upper, lower;
			private final String type;
			
			Fee(String type, int lower, int upper, double fee) {
				this.type = type;
				this.lower = lower;
				this.upper = upper;
				this.fee = fee;
			}


            /**获取费用类型。*/
			public FeeType getType() {
				FeeType result;
				
				// The match is case-sensitive, and anything other than fixed, including the
				// unknown default, counts as PerkWh.
				if (this.type.equals("fixed")) {
					result = FeeType.Fixed;
				} else {
					result = FeeType.PerkWh;
				}
				
				return result;
			}

            /**获取阶梯上限值。*/
			public int getUpper() {
				return this.upper;
			}

            /**获取阶梯下限值。*/
			public int getLower() {
				return this.lower;
			}

            /**
             * 获取该项目的料金。
             *
             */
			public double getFee() {
				return fee;
			}
			
			/**
             * 費用設置類型說明。
             */
			public enum FeeType {
				/**
             * 固定料金。
             */
				Fixed, 
                /**
                 * 以kWh为单位的。
                 */
				PerkWh;

                /**
                 * 获取显示用标签。
                 *@return 显示用标签
                 */
				public String getLabel() {
                    return (this ==  Fixed ? "fix" : "perkWh");
				}
			}
		}
	}
}
