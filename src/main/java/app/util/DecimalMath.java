/*
 * Decimal rounding and arithmetic on doubles through BigDecimal: values pass through their
 * shortest decimal string, are scaled with a rounding mode, and are converted back. Multi-operand
 * operations fold left, rounding the running result and the next operand to the scale before each
 * step.
 */
package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalMath {

    private enum Operation {

        ADD,
        SUBTRACT,
        DIVIDE,
        MULTIPLY,

    }

    /**
     * FLOOR rounds toward negative infinity, so roundDown(-1.234, 2) gives -1.24, not -1.23.
     */
    public static double roundDown(double value, int scale) {
        return toScaledDecimal(Double.toString(value), scale, RoundingMode.FLOOR).doubleValue();
    }

    public static double roundHalfUp(double value, int scale) {
        return toScaledDecimal(Double.toString(value), scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static double add(int scale, double... values) {
        return calculate(Operation.ADD, scale, values);
    }

    public static double multiply(int scale, double... values) {
        return calculate(Operation.MULTIPLY, scale, values);
    }

    /**
     * Only the operands are rounded, not the final result: multiply(2, 1.005, 1.005) rounds each
     * operand to 1.01 and returns 1.0201. A single value is just rounded half up, and an empty
     * array throws ArrayIndexOutOfBoundsException.
     */
    private static double calculate(Operation operation, int scale, double... values) {
        if (values.length == 1) {
            return roundHalfUp(values[0], scale);
        }

        double result = values[0];
        for (int i = 1; i < values.length; i++) {
            BigDecimal value1 = toScaledDecimal(Double.toString(result), scale, RoundingMode.HALF_UP);
            BigDecimal value2 = toScaledDecimal(Double.toString(values[i]), scale, RoundingMode.HALF_UP);

            switch (operation) {
                case SUBTRACT:
                    result = value1.subtract(value2).doubleValue();
                    break;
                case MULTIPLY:
                    result = value1.multiply(value2).doubleValue();
                    break;
                case DIVIDE:
                    result = value1.divide(value2).doubleValue();
                    break;
                case ADD:
                default:
                    result = value1.add(value2).doubleValue();
                    break;
            }
        }

        return result;
    }

    public static float roundFloat(float value, int scale) {
        return toScaledDecimal(Float.toString(value), scale, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Parsing the decimal string keeps 0.1 exact rather than its binary expansion. A negative
     * scale throws IllegalArgumentException, and NaN or infinity throw NumberFormatException in
     * the BigDecimal constructor.
     */
    private static BigDecimal toScaledDecimal(String num, int scale, RoundingMode mode) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }

        return new BigDecimal(num).setScale(scale, mode);
    }

}
