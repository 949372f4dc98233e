/*
 * Holds one cloud event for a gateway: identifiers, a type, raw data text, timestamps and an array
 * of typed detail Events. getMessage turns it into notification text. It looks up the accessory by
 * gateway uuid, takes the single detail, and picks a string resource by event type, filling it
 * from the detail's parameters and, for budget events, from the number parsed out of the data
 * text. CloudEventBuilder creates the Event subclass that matches each type, which is what lets
 * getMessage's instanceof checks succeed and its casts hold. Several setters accept a value and
 * keep nothing.
 */
package com.quavofen.ecogenie.cloudapi.data;

import android.content.Context;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.log.AppLog;
import com.quavofen.nextenergy.R;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Java representation of accessory event object.
 */
public class CloudEvent {
    private String uuid;
    private String gatewayUuid;
    private String type;
    /**
     * Raw text. The budget branches of getMessage parse it as a double, and under_threshold shows
     * it exactly as stored.
     */
    private String data;

    private long createdTime;
    private long modifiedTime;

    /**
     * getMessage only produces text when this holds exactly one entry.
     */
    private Event[] details;

    public CloudEvent() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGatewayUuid() {
        return gatewayUuid;
    }

    public void setGatewayUuid(String gatewayUuid) {
        this.gatewayUuid = gatewayUuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getDataText() {
        return data;
    }

    @SuppressWarnings("unused")
    public void setDataText(String data) {
        this.data = data;
    }

    /**
     * Returns the details array. The raw text is read with getDataText instead.
     */
    public Event[] getData() {
        return details;
    }

    @SuppressWarnings("unused")
    public void setDetails(Event[] details) {
        this.details = details;
    }

    /**
     * Returns null when no accessory matches the gateway uuid, when there is not exactly one
     * detail, when the type and class pair is not one of the five handled, or when a needed value
     * is null.
     */
    public String getMessage(Context context) {
        GatewayManager gatewayManager = GatewayManager.getInstance(context);
        Accessory accessory = gatewayManager.findAccessory(getGatewayUuid());

        // The accessory is looked up first, so its name is available for every message format
        // below.
        if (accessory != null && getData() != null && getData().length == 1) {
            Event event = getData()[0];
            String eventName = event.getEventType();

            if ("over_budget".equals(eventName) && event instanceof OverBudgetEvent) {
                return String.format(context.getString(R.string.str_notification_over_budget_data), accessory.getName());
            } else if ("budget_report".equals(eventName) && event instanceof BudgetReportEvent) {
                BudgetReportEvent budgetReportEvent = (BudgetReportEvent) event;

                try {
                    // diff is round(budget - actual). With budget 100 and data "112.4", diff is
                    // -12 and the over-budget text shows 12. With data "87.6", diff is 12. US
                    // number formatting groups thousands, so 1234 prints as "1,234".
                    int budget = Objects.requireNonNull(budgetReportEvent.getValue()).getAmount();
                    double actual = Double.parseDouble(getDataText());
                    int diff = (int) Math.round(budget - actual);

                    if (diff < 0) {
                        return String.format(context.getString(R.string.str_notification_weekly_budget_report_over), accessory.getName(), NumberFormat.getNumberInstance(Locale.US).format(Math.abs(diff)));
                    } else {
                        return String.format(context.getString(R.string.str_notification_weekly_budget_report), accessory.getName(), NumberFormat.getNumberInstance(Locale.US).format(diff));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    AppLog.error("CloudApiAccessoryEvent::getMessage(): budget should not be empty");

                    return null;
                }
            } else if ("budget_warning".equals(eventName) && event instanceof OverBudgetEvent) {
                OverBudgetEvent overBudgetEvent = (OverBudgetEvent) event;

                try {
                    int budget = Objects.requireNonNull(overBudgetEvent.getValue()).getAmount();
                    double actual = Double.parseDouble(getDataText());
                    // actual is a double, so the division is floating-point. With budget 200 and
                    // data "150", percent is 25 and diff is 50.
                    int percent = (int) Math.round((budget - actual) / budget * 100);
                    int diff = (int) Math.round(budget - actual);

                    return String.format(context.getString(R.string.str_notification_budget_warning), accessory.getName(), NumberFormat.getNumberInstance(Locale.US).format(diff), percent + "%");

                } catch (NullPointerException e) {
                    e.printStackTrace();
                    AppLog.error("CloudApiAccessoryEvent::getMessage(): budget should not be empty");

                    return null;
                }
            } else if ("under_amount".equals(eventName) && event instanceof UnderAmountEvent) {
                UnderAmountEvent underAmountEvent = (UnderAmountEvent) event;

                try {
                    AmountInfo amount = Objects.requireNonNull(underAmountEvent.getValue());
                    // Two decimals in the default locale, for example 3.456 becomes "3.46". The
                    // budget branches instead format numbers in the US locale.
                    String actual = String.format("%.02f", amount.getAmount());
                    String threshold = String.format("%.02f", amount.getLimit());
                    String period = String.valueOf(amount.getPeriodLength());
                    String unit = amount.getUnit();

                    return String.format(context.getString(R.string.str_notification_sale_energy_low), accessory.getName(), actual, threshold, period, unit);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    AppLog.error("CloudApiAccessoryEvent::getMessage(): amount should not be empty");

                    return null;
                }
            } else if ("under_threshold".equals(eventName) && event instanceof UnderAmountEvent) {
                UnderAmountEvent underAmountEvent = (UnderAmountEvent) event;

                try {
                    AmountInfo amount = Objects.requireNonNull(underAmountEvent.getValue());
                    // Unlike under_amount, the value shown here is the raw data text, not a
                    // parameter field.
                    String actual = getDataText();
                    String threshold = String.valueOf(amount.getThreshold());
                    String unit = amount.getUnit();

                    return String.format(context.getString(R.string.str_notification_sale_energy_low_threshold), accessory.getName(), actual, threshold, unit);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    AppLog.error("CloudApiAccessoryEvent::getMessage(): amount should not be empty");

                    return null;
                }
            }
        }

        return null;
    }

    @SuppressWarnings("unused")
    public void setTag(String tag) {
    }

    @SuppressWarnings("unused")
    public void setActive(boolean active) {
    }

    @SuppressWarnings("unused")
    public void setSynced(boolean synced) {
    }

    /**
     * A generic container for an event type name and its parameter object. The subclasses below
     * fix T for each kind of event.
     */
    public static class Event<T> {
        private String eventType;
        private T parameters;

        public Event() {
        }

        public void setEventType(String eventType) {
            this.eventType = eventType;
        }

        public String getEventType() {
            return eventType;
        }

        public T getValue() {
            return parameters;
        }

        public void setValue(T parameters) {
            this.parameters = parameters;
        }

        /**
         * Keeps nothing, so a duration passed by the builder is dropped.
         */
        @SuppressWarnings("unused")
        public void setDuration(long duration) {
        }

        @SuppressWarnings("unused")
        public void setLabel(String label) {
        }
    }

    /**
     * Keeps only amount, which the budget branches of getMessage read. The other setters discard
     * their values.
     */
    public static class BudgetInfo {
        private int amount;

        public BudgetInfo() {
        }

        public int getAmount() {
            return this.amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        @SuppressWarnings("unused")
        public void setDuration(long duration) {
        }

        @SuppressWarnings("unused")
        public void setLabel(String label) {
        }

        @SuppressWarnings("unused")
        public void setTimestamp(long timestamp) {
        }
    }

    /**
     * Carries the values the under_amount and under_threshold messages need. amount and limit are
     * shown with two decimals, while threshold and periodLength are printed as whole numbers.
     */
    public static class AmountInfo {
        private int periodLength;
        private int threshold;
        private double amount;
        private double limit;
        private String unit;

        public AmountInfo() {
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public int getThreshold() {
            return threshold;
        }

        public double getLimit() {
            return limit;
        }

        public void setLimit(double limit) {
            this.limit = limit;
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        public void setPeriodLength(int periodLength) {
            this.periodLength = periodLength;
        }

        public int getPeriodLength() {
            return periodLength;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        @SuppressWarnings("unused")
        public void setDuration(long duration) {
        }

        @SuppressWarnings("unused")
        public void setTimestamp(long timestamp) {
        }
    }

    /**
     * Picks the Event subclass from the type so that getMessage's instanceof checks line up.
     * Unknown types get a plain Event, which getMessage never formats. A parameter that was never
     * supplied leaves the value null.
     */
    public static class CloudEventBuilder {
        private String eventType;
        private long duration;
        private String label;
        /**
         * Holds parameters under the keys "budget", "amount" and "schedule". build casts each one
         * to the type its event expects.
         */
        private Map<String, Object> params = new HashMap<>();

        public CloudEventBuilder() {
        }

        public CloudEventBuilder withEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public CloudEventBuilder withLabel(String label) {
            this.label = label;
            return this;
        }

        public CloudEventBuilder withDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public CloudEventBuilder withBudget(BudgetInfo budget) {
            params.put("budget", budget);

            return this;
        }

        public CloudEventBuilder withAmount(AmountInfo amount) {
            params.put("amount", amount);

            return this;
        }

        public CloudEventBuilder withSchedule(BudgetReportEvent.ReportSchedule schedule) {
            params.put("schedule", schedule);

            return this;
        }

        /**
         * Each type reads only its own key. For example, building "under_amount" after only
         * withBudget leaves the value null, and getMessage then returns null.
         */
        public Event build() {
            Event event;

            if ("under_amount".equals(this.eventType) || "under_threshold".equals(this.eventType)) {
                event = new UnderAmountEvent();
                ((UnderAmountEvent) event).setValue((AmountInfo) params.get("amount"));
            } else if ("over_budget".equals(this.eventType) || "budget_warning".equals(this.eventType)) {
                event = new OverBudgetEvent();
                ((OverBudgetEvent) event).setValue((BudgetInfo) params.get("budget"));
            } else if ("budget_report".equals(this.eventType)) {
                event = new BudgetReportEvent();
                ((BudgetReportEvent) event).setValue((BudgetInfo) params.get("budget"));
                ((BudgetReportEvent) event).setSchedule((BudgetReportEvent.ReportSchedule) params.get("schedule"));
            } else {
                event = new Event();
            }

            // Event's setDuration and setLabel keep nothing, so only the type and the value set
            // above survive.
            event.setEventType(this.eventType);
            event.setDuration(this.duration);
            event.setLabel(this.label);

            return event;
        }
    }

    /**
     * These subclasses fix the parameter type that getMessage relies on when it casts.
     */
    public static class UnderAmountEvent extends Event<AmountInfo> {
    }

    /**
     * Built for both over_budget and budget_warning, since both carry a BudgetInfo.
     */
    public static class OverBudgetEvent extends Event<BudgetInfo> {
    }

    /**
     * setSchedule keeps nothing, so the schedule passed to the builder is not retained.
     */
    public static class BudgetReportEvent extends Event<BudgetInfo> {
        public BudgetReportEvent() {
        }

        public void setSchedule(ReportSchedule schedule) {
        }

        public static class ReportSchedule {
            public ReportSchedule() {
            }

            @SuppressWarnings("unused")
            public void setEndTime(String endTime) {
            }

            @SuppressWarnings("unused")
            public void setTimeZone(String timeZone) {
            }

            @SuppressWarnings("unused")
            public void setStartTime(String startTime) {
            }

            @SuppressWarnings("unused")
            public void setNote(String note) {
            }

            @SuppressWarnings("unused")
            public void setRepeat(String repeat) {
            }

            @SuppressWarnings("unused")
            public void setPeriod(String period) {
            }

            @SuppressWarnings("unused")
            public void setDays(String[] days) {
            }
        }
    }

}
