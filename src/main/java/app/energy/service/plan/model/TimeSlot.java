package app.energy.service.plan.model;

/**
 * A time slot of a usage period: start hour and minute, length in hours.
 */
public class TimeSlot {
    private final int startHour;
    private final int startMinute;
    private final int hours;

    public TimeSlot(int hour, int min, int length) {
        this.startHour = hour;
        this.startMinute = min;
        this.hours = length;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getHours() {
        return hours;
    }
}
