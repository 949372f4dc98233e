/*
 * Converts between Celsius and Fahrenheit in float. The int variants round with Math.round, so
 * 37°C gives 98.6 and rounds to 99.
 */
package app.util;

public class TemperatureConverter {

    /**
     * Resolves to the Celsius symbol that UnitFormatter returns for code "11".
     */
    public static final String celsiusUnit = UnitFormatter.getUnitSymbol("11");

    public static int celsiusToFahrenheitRounded(int celsius) {
        return Math.round(celsiusToFahrenheit(1f * celsius));
    }

    public static int fahrenheitToCelsiusRounded(int fahrenheit) {
        return Math.round(fahrenheitToCelsius(1f * fahrenheit));
    }

    public static float celsiusToFahrenheit(float celsius) {
        return 1.8f * celsius + 32f;
    }

    public static float fahrenheitToCelsius(float fahrenheit) {
        return 5.0f * (fahrenheit - 32f) / 9f;
    }

}
