package app.energy.service.plan.model;

/**
 * A rate of a usage period: the charge per unit, its type, the usage level it starts at and its
 * limit.
 */
public class LevelRate {
    private final double rate;
    private final String type;
    private final int usageLevel;
    private final int limit;

    public LevelRate(double value, String type, int usageLevel, int limit) {
        this.rate = value;
        this.type = type;
        this.usageLevel = usageLevel;
        this.limit = limit;
    }

    public double getRate() {
        return rate;
    }
}
