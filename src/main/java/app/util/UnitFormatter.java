/*
 * Maps unit codes to display symbols and formats integers with US-style digit grouping.
 */
package app.util;

import java.text.NumberFormat;
import java.util.Locale;

public final class UnitFormatter {

    /**
     * 根據單位代碼取得對應單位符號字串
     *
     * @param code 單位代碼
     * @return 單位符號字串
     */
    public static String getUnitSymbol(String code) {
        // Several codes share a symbol. An unknown code yields an empty string, and a null code
        // throws NullPointerException at the switch.
        switch (code) {
            case "88f3":
                return "dbm";
            case "11":
            case "fe14":
                return "\u2103";   // ℃
            case "10":
            case "68":
                return "%";
            case "fe16":
                return "ppm";
            case "fe10":
                return "lx";
            case "fe12":
                return "dB";
            case "fe15":
                return "ppb";
            case "de13":
                return "hPa";
        }

        return "";
    }

    /**
     * 將數字格式化為千分位字串
     *
     * @param value 欲格式化的數字
     * @return 以 Locale.US 千分位格式輸出的數字字串
     */
    public static String formatNumber(long value) {
        // Locale.US fixes comma grouping regardless of device locale, so 1234567 becomes
        // "1,234,567".
        return NumberFormat.getNumberInstance(Locale.US).format(value);
    }

}
