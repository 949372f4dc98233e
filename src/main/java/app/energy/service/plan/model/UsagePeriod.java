package app.energy.service.plan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One usage period of a period plan: the months it applies to, its time slots and its level rates.
 */
public class UsagePeriod {
    private final List<Integer> months = new ArrayList<>();
    private final List<TimeSlot> slots = new ArrayList<>();
    private final List<LevelRate> levelRates = new ArrayList<>();

    public void addMonth(int month) {
        months.add(month);
    }

    public void addTimeSlot(TimeSlot slot) {
        slots.add(slot);
    }

    public void addLevel(LevelRate level) {
        levelRates.add(level);
    }

    public List<TimeSlot> getSlots() {
        return slots;
    }

    public List<LevelRate> getLevelRates() {
        return levelRates;
    }
}
