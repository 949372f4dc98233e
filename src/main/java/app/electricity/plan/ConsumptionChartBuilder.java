/*
 * Turns parsed charge events and a rate plan into chart data. buildChart walks each ChargeData
 * period and groups its CostInfo entries by season description, using each season's fee rate as
 * well for time-based plans. It keeps per-period groups for the bars and running totals in
 * ConsumptionChartData.groups. It then colors each group by its rank among all totals and sorts
 * the periods by start time. Periods that start after the current clock carry -1 usage and cost as
 * a not-yet-reached marker. toChartItems later flattens each period into
 * ConsumptionChart.DataPoint arrays, turning -1 into 0 where a period has real usage and
 * highlighting the lowest and highest period when there is at most one group.
 */
package app.electricity.plan;

import android.content.Context;

import app.energy.plan.PlanLevelColorUtil;
import app.util.DecimalMath;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.mirilin.lib.internal.event.ChargeData;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConsumptionChartBuilder {

    /**
     * Single-entry color arrays that replace a data point's colors for the lowest and highest
     * period in toChartItems.
     */
    public static final int[] MIN_COLOR = new int[] { 0xFF82C6D5 };
    public static final int[] MAX_COLOR = new int[] { 0xFFFF5C68 };

    /**
     * ratePlan and chargeEventData are dereferenced without checks, so both must be non-null. The
     * result's totalCost is filled only for monthly intervals and otherwise stays 0.0.
     */
    public static ConsumptionChartData buildChart(Context context , ChargeEventJsonParser.ChargeEventData chargeEventData, RatePlan ratePlan) {
        boolean isTimeBased = ratePlan.getMeterPlan().isTimeBased();

        ConsumptionChartData chartData = new ConsumptionChartData();

        if(chargeEventData.getTimeIntervalUnit().equals(ChargeEventJsonParser.ChargeEventData.TimeIntervalUnit.MONTH)) {
            chartData.setTotalCost(ratePlan.getCurrentStep().getUsedFee());
        }

        // 拿來存放所有costGroup 的等級 距離時間 , 然後拿來當作color 等級
        Map<String, CostGroup> mapOfGroups = null;

        // Read once, so every period in this call is judged against the same instant.
        long nowTime = Calendar.getInstance().getTimeInMillis();

        // 每期
        for (ChargeData data : chargeEventData.getChargeDataList()) {
            long dataTStart = data.getStartTime();
            PeriodData periodData = new PeriodData();
            periodData.startTime = dataTStart;

            // 這段資料中所有費率級距 的收費資訊 (同一時間各時間資訊的聚合)
            Map<String, CostGroup> costInfoGroup = new TreeMap<>(new CostGroup.KeyComparator());

            // 這段資料中同一時間 所有費率級距 的收費資訊匯總
            Map<String, CostGroup> mapOfPeriodGroups = new HashMap<>(0);

            // Each CostInfo feeds two maps. costInfoGroup becomes this period's bars, and
            // mapOfPeriodGroups is summed into the chart-wide totals. Both get the same keys, but
            // mapOfPeriodGroups holds copies, so additions to one never show up in the other.
            for (ChargeData.CostInfo costInfo : data.getCostInfoList()) {
                // 建立 CostGroup 的 key
                String feeDesc = ratePlan.getUsageFee().findSeason(costInfo.start).getDesc();
                double pFeeLevel = 0;
                // These are taken before the future-period check, so a future period's values are
                // replaced by -1 only through the sentinel test further down.
                double pCost = DecimalMath.roundHalfUp(costInfo.cost, 2);
                double pDegree = DecimalMath.roundHalfUp(costInfo.degree, 2);
                //當此費率的開始時間大於當下時間
                if (dataTStart > nowTime) {
                    // Overwrites degree on the caller's CostInfo with -Double.MAX_VALUE. The
                    // sentinel test after the group setup turns that into -1 for both usage and
                    // cost.
                    costInfo.degree = -(Double.MAX_VALUE);
                }

                // For time-based plans every season gets an empty group keyed by its lowest-tier
                // fee, so each period carries the same set of bars even when a season has no
                // entries in it.
                if (isTimeBased) {
                    // 時間電價的情況下 需要取出當下時間對應的電費級距
                    pFeeLevel = DecimalMath.roundHalfUp(costInfo.getFeeLevel().price, 2);

                    // 建立所有空收費資訊項目
                    for (int i = 0; i < ratePlan.getUsageFee().getUsageSeasons().size(); i++) {

                        double emptyFeeLevel = ratePlan.getUsageFee().getUsageSeasons().get(i).getLowestTier().getFee();
                        String emptyFeeDesc = ratePlan.getUsageFee().getUsageSeasons().get(i).getDesc();
                        CostGroup emptyGroup = new CostGroup(emptyFeeDesc, 0, 0, emptyFeeLevel);
                        String emptyKey = emptyGroup.getKey();

                        // The containsKey guards keep the first group made for a key, so a group
                        // that already holds usage from an earlier CostInfo in this period is not
                        // reset.
                        if (!costInfoGroup.containsKey(emptyKey)) {
                            costInfoGroup.put(emptyKey, emptyGroup);
                        }
                        if (!mapOfPeriodGroups.containsKey(emptyKey)) {
                            mapOfPeriodGroups.put(emptyKey, new CostGroup(emptyGroup));
                        }
                    }
                } else {
                    //階層電價 只以費率階層新增item
                    CostGroup emptyGroup = new CostGroup(feeDesc, 0, 0, 0);
                    // Tiered plans use rate 0, so the key is "0.0," followed by the season
                    // description, e.g. "0.0,Summer".
                    String emptyKey = emptyGroup.getKey();
                    if (!costInfoGroup.containsKey(emptyKey)) {
                        costInfoGroup.put(emptyKey, emptyGroup);
                    }
                    if (!mapOfPeriodGroups.containsKey(emptyKey)) {
                        mapOfPeriodGroups.put(emptyKey, new CostGroup(emptyGroup));
                    }
                }

                //如果當下時間的degree沒有資料 則傳-1進去
                if (costInfo.degree == -(Double.MAX_VALUE)) {
                    pCost = -1;
                    pDegree = -1;
                } else {
                    // hasCost becomes true once any entry belongs to a period that has already
                    // started, even if that entry's cost is 0.
                    chartData.setHasCost(true);
                }

                // 把 pCost pDegree 匯入 costInfoGroup / mapOfPeriodGroups 的對應項目
                String key = CostGroup.findOrMakeKey(feeDesc, pFeeLevel, mapOfPeriodGroups);
                // The key comes from findOrMakeKey, which matches on description alone. In
                // time-based plans, an entry whose fee level differs from the season's lowest-tier
                // fee therefore still lands in that season's group. With group "0.2,Summer" and
                // pFeeLevel 0.35, the key returned is "0.2,Summer".
                if (mapOfPeriodGroups.containsKey(key)) {
                    CostGroup periodGroup = mapOfPeriodGroups.get(key);

                    // Only positive amounts are added, so the -1 marker never lowers the
                    // chart-wide totals.
                    if (pCost > 0) {
                        periodGroup.cost += pCost;
                    }

                    if (pDegree > 0) {
                        periodGroup.usage += pDegree;
                    }
                }
                if (costInfoGroup.containsKey(key)) {

                    // A group still holding a negative marker is cleared before real usage is
                    // added, so a group at -1 receiving 2.5 ends at 2.5 rather than 1.5.
                    if(costInfoGroup.get(key).usage < 0 && pDegree >0){
                        // 因系統尚未運行到此費率時間 設哏-1 ;
                        // 如果此筆資料有真的usage 使用此資料
                        costInfoGroup.get(key).usage = 0;
                        costInfoGroup.get(key).cost = 0;
                    }
                    else if(costInfoGroup.get(key).usage > 0 && pDegree<0){
                        //因爲後面出現了-1值 就要處理0值
                        pDegree=0;
                        // Once a group has real usage, a later -1 is turned into 0 so it does not
                        // subtract from it.
                        pCost=0;
                    }
                }else{
                    AppLog.warn("EleFeeOutputFactory", "can't find the key(" + key + ") on costInfoGroup");
                }
                // When neither branch applied, the values are added as they are. A group that
                // starts at 0 and sees only future entries goes to -1, then -2 and so on, and the
                // loop below folds every negative back to -1.
                costInfoGroup.get(key).usage += pDegree;
                costInfoGroup.get(key).cost += pCost;
            }

            // mapOfPeriodGroups 聚合至 chartData.groups
            for (Map.Entry<String, CostGroup> entry : mapOfPeriodGroups.entrySet()) {
                // The first period to bring a key stores its group object itself. Later periods
                // add cost and usage only when their usage is positive, so a period with zero
                // usage adds none of its cost either.
                if (chartData.groups.containsKey(entry.getKey())) {
                    if (entry.getValue().usage > 0) {
                        chartData.groups.get(entry.getKey()).cost += entry.getValue().cost;
                        chartData.groups.get(entry.getKey()).usage += entry.getValue().usage;
                    }

                } else {
                    CostGroup costGroup = entry.getValue();
                    if (entry.getValue().usage < 0) {
                        costGroup.usage = 0;
                        costGroup.cost = 0;
                    }
                    chartData.groups.put(entry.getKey(), costGroup);

                }
            }

            // chartData.groups 有新增項目時重新取得, 用於對應顏色色階
            // 確保costGroup的等級顏色都是依據chartData.groups的等級顏色
            if (mapOfGroups == null || mapOfGroups.size() != chartData.groups.size()) {
                mapOfGroups = chartData.getGroups();
            }

            // costInfoGroup 匯入 PeriodData.groups
            for (Map.Entry<String, CostGroup> entry : costInfoGroup.entrySet()) {

                CostGroup costGroup = entry.getValue();
                if (costGroup.usage < 0) {
                    //usage 小於0時設為usage=-1 cost=-1
                    costGroup.usage = -1;
                    costGroup.cost = -1;
                }
                // The color depends on the total number of groups and on this group's position in
                // rate order. The index equals mapOfGroups.size() when no description matched.
                costGroup.setColor(PlanLevelColorUtil.getLevelColor(mapOfGroups.size(), indexOfGroup(costGroup, mapOfGroups)).getColor(context));
                periodData.groups.add(costGroup);
            }
            // Clearing the map leaves the CostGroup objects already added to periodData.groups
            // untouched.
            costInfoGroup.clear();

            chartData.periods.add(periodData);
        }

        // 所有期別完成後 依最終的色階重設顏色, 讓每期的顏色一致
        for (PeriodData periodData : chartData.periods) {
            for (CostGroup costGroup : periodData.groups) {
                costGroup.setColor(PlanLevelColorUtil.getLevelColor(mapOfGroups.size(), indexOfGroup(costGroup, mapOfGroups)).getColor(context));
            }
        }

        // Sorting makes the period order ascending by startTime regardless of the order
        // getChargeDataList returned.
        Collections.sort(chartData.periods, new Comparator<PeriodData>() {
            @Override
            public int compare(PeriodData lhs, PeriodData rhs) {
                return Long.compare(lhs.startTime, rhs.startTime);
            }
        });

        return chartData;
    }

    /**
     * Finds the position of the group's description, meaning the text after the first comma of its
     * key, among mapOfGroups' keys, ignoring case and rate. It returns mapOfGroups.size() when
     * nothing matches. With keys "0.1,Winter" then "0.3,Summer", a group keyed "0.5,summer" gets
     * index 1.
     */
    private static synchronized int indexOfGroup(CostGroup cost, Map<String, CostGroup> mapOfGroups) {

        String key = cost.getKey().split(",")[1];
        int index = 0;
        for (Map.Entry<String, CostGroup> entry : mapOfGroups.entrySet()) {
            String nextKey = entry.getKey().split(",")[1];
            if (nextKey.toLowerCase().equals(key.toLowerCase())) {
                return index;
            }
            index++;
        }
        return index;
    }

    /**
     * Holds the chart-wide totals per key, one PeriodData per charge period, and the totalCost and
     * hasCost values read by the view.
     */
    public static class ConsumptionChartData {

        private double totalCost = 0.0;
        private boolean hasCost = false;
        /**
         * Keyed by "rate,desc". buildChart fills it, and outside code sees only the sorted copies
         * returned by getGroups.
         */
        private Map<String, CostGroup> groups = new HashMap<>(0);
        public List<PeriodData> periods;

        public ConsumptionChartData() {
            periods = new ArrayList<>(0);
        }

        public void setHasCost(boolean hasCost) {
            this.hasCost = hasCost;
        }

        public void setTotalCost(double cost) {
            totalCost = cost;
        }

        public boolean hasCost() { return hasCost; }

        public Map<String, CostGroup> getGroups() {
            TreeMap<String, CostGroup> sortedGroup = new TreeMap<>(new CostGroup.KeyComparator());
            sortedGroup.putAll(groups);
            return sortedGroup;
        }

        /**
         * Builds one DataPoint per period, in list order, from parallel usage, cost and color
         * arrays. When hasTotalPrice is set, totalCost is attached to every point as its extra
         * value.
         */
        public List<ConsumptionChart.DataPoint> toChartItems(boolean hasTotalPrice) {

            // Highlighting of the lowest and highest period applies only when the chart has zero
            // or one group.
            boolean canFindMinMax = (groups.size() <= 1) ? true : false;

            double min = Double.MAX_VALUE;
            // max starts at 0, so a period totalling 0 never becomes the max, and if every total
            // is 0, indexOfMax stays 0.
            double max = 0;
            int indexOfMax = 0;
            int indexOfMin = 0;
            int indexOfPeriod = 0;

            List<ConsumptionChart.DataPoint> dataPoints = new ArrayList<>(0);
            for (PeriodData periodData : periods) {

                List<Double> costList = new ArrayList<>(0);
                List<Double> usageList = new ArrayList<>(0);
                List<Integer> colorList = new ArrayList<>(0);

                //把costInfo衝開塞到list中
                for (CostGroup costGroup : periodData.groups) {

                    costList.add(costGroup.cost);
                    usageList.add(costGroup.usage);
                    colorList.add(costGroup.color);
                }

                // list轉array
                double[] costArray = new double[costList.size()];
                for (int i = 0; i < costList.size(); i++) {
                    costArray[i] = costList.get(i);
                }

                double[] usageArray = new double[usageList.size()];
                double totalUsage = 0;
                boolean needFixToZero = false;

                // Negative markers are left out of totalUsage, so usages [-1, 3.5] total 3.5.
                for (int i = 0; i < usageList.size(); i++) {
                    //如果系統時間尚未到此費率時間 -1或0會被轉為0
                    if (usageList.get(i) >= 0) {
                        needFixToZero = true;
                        //負值不參與加總
                        totalUsage += usageList.get(i);
                    }
                    usageArray[i] = usageList.get(i);
                }

                int[] colorArray = new int[colorList.size()];
                for (int i = 0; i < colorList.size(); i++) {
                    colorArray[i] = colorList.get(i);
                }

                // Markers become 0 only when the period has a non-negative entry and a positive
                // total. [-1, 3.5] becomes [0, 3.5], while [-1, -1] and [0, -1] keep their -1.
                if (needFixToZero && totalUsage > 0) {
                    //依據-1 or 0 決定值設為0
                    for (int i = 0; i < usageList.size(); i++) {
                        if (usageArray[i] < 0) usageArray[i] = 0;
                        if (costArray[i] < 0) costArray[i] = 0;
                    }
                }
                // 當只有一個費率時才要找最大最小
                if (canFindMinMax) {
                    if (totalUsage > max) {
                        max = totalUsage;
                        indexOfMax = indexOfPeriod;
                    }
                    // A period whose entries were all markers totals 0 and can be picked as the
                    // minimum.
                    if (totalUsage < min) {
                        min = totalUsage;
                        indexOfMin = indexOfPeriod;
                    }
                }

                ConsumptionChart.DataPoint dataPoint = new ConsumptionChart.DataPoint(usageArray,
                        costArray,
                        colorArray,
                        periodData.startTime);
                if(hasTotalPrice) {
                    dataPoint.setExtraValue(totalCost);
                }
                dataPoints.add(dataPoint);
                indexOfPeriod++;
            }

            //當只有一個費率時 極大及極小要塗色
            if (canFindMinMax) {
                // The min color is set first, so a period that is both min and max ends up with
                // MAX_COLOR. The catch covers an empty period list, where get(0) throws.
                try {
                    dataPoints.get(indexOfMin).setColors(MIN_COLOR);
                    dataPoints.get(indexOfMax).setColors(MAX_COLOR);
                } catch (Exception e) {
                }
                try {
                    dataPoints.get(indexOfMax).setColors(MAX_COLOR);
                } catch (Exception e) {
                }
            }
            return dataPoints;
        }
    }

    /**
     * One charge period: its start time as given by ChargeData, and one CostGroup per key in
     * rising rate order.
     */
    public static class PeriodData {

        public long startTime;
        public List<CostGroup> groups = new ArrayList<>(0);
    }

    /**
     * Usage, cost and rate for one season description. The field key holds only the description,
     * and getKey joins it with rate. Usage and cost of -1 mark a period not yet reached, and color
     * keeps its default until setColor.
     */
    public static class CostGroup {

        public String key;
        public double usage;
        public double cost;
        public double rate;
        public int color = 0x7F000000;

        public CostGroup(String key, double usage, double cost, double rate) {
            this.key = key;
            this.usage = usage;
            this.cost = cost;
            this.rate = rate;
        }

        /**
         * Copies every field, so the copy and the source can be summed separately.
         */
        public CostGroup(CostGroup costGroup) {
            this.key = costGroup.key;
            this.usage = costGroup.usage;
            this.cost = costGroup.cost;
            this.rate = costGroup.rate;
            this.color = costGroup.color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getKey() {
            return makeKey(this.key, this.rate);
        }

        /**
         * Double formatting shapes the key: rate 0 gives "0.0,Summer" and 0.25 gives
         * "0.25,Summer".
         */
        public static String makeKey(String desc, double rate) {
            return rate + "," + desc;
        }

        /**
         * Returns the first existing key whose description equals desc ignoring case, whatever its
         * rate. A new key is built from rate only when none matches. If two keys share a
         * description, the map's iteration order decides which one is returned.
         */
        public static String findOrMakeKey(String desc, double rate, Map<String, CostGroup> costGroups) {

            for (String key : costGroups.keySet()) {
                String pDesc = key.split(",")[1];
                if (desc.toLowerCase().equals(pDesc.toLowerCase())) {
                    return key;
                }
            }
            return makeKey(desc, rate);
        }

        // 因 key 的格式為【rate,desc】, 去除 desc 後讓 rate 比較
        private static class KeyComparator implements Comparator<String> {

            /**
             * Ties on rate fall back to full string order, so different descriptions at the same
             * rate stay distinct in a TreeMap. If either prefix fails to parse, the keys compare
             * equal, and a TreeMap then treats them as the same key.
             */
            @Override
            public int compare(String lhs, String rhs) {
                // 若為相同 key
                if (lhs.equals(rhs)) {
                    return 0;
                }

                try {
                    int result = Double.compare(Double.parseDouble(lhs.split(",")[0]),
                            Double.parseDouble(rhs.split(",")[0]));
                    return result != 0 ? result : lhs.compareTo(rhs);

                } catch (Exception e) {
                    return 0;
                }
            }
        }
    }
}
