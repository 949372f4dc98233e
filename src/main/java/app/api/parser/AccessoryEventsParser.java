package app.api.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavofen.ecogenie.cloudapi.data.CloudEvent;
import com.quavofen.ecogenie.cloudapi.data.CloudEvent.CloudEventBuilder;

/**
 * This class is the parser for querying events information.
 */
public class AccessoryEventsParser extends ApiResultParser<List<CloudEvent>> {

    @Override
    public List<CloudEvent> parseData(JSONObject json) throws JSONException {
        List<CloudEvent> events = null;

        JSONArray eventsArr = json.optJSONArray("accessory_events");
        if (eventsArr != null) {
            // Sized for every entry, but events without a "trigger" array are not added, so the
            // list can end up shorter.
            events = new ArrayList<CloudEvent>(eventsArr.length());
            for (int j = 0; j < eventsArr.length(); j++) {
                JSONObject eventJson = eventsArr.optJSONObject(j);
                CloudEvent event = new CloudEvent();
                // Top-level fields use opt* readers, so a missing key becomes 0, "" or false
                // instead of throwing.
                event.setCreatedTime(eventJson.optLong("id"));
                event.setModifiedTime(eventJson.optLong("timestamp"));
                event.setGatewayUuid(eventJson.optString("accessory_uid"));
                event.setUuid(eventJson.optString("gateway_uid"));
                event.setTag(eventJson.optString("srv_type"));
                event.setType(eventJson.optString("char_type"));
                event.setDataText(eventJson.optString("value"));
                event.setActive(eventJson.optBoolean("bookmark"));
                event.setSynced(eventJson.optBoolean("triggered"));

                // If created time is empty, we use modified time.
                if (event.getCreatedTime() == 0) {
                    event.setCreatedTime(event.getModifiedTime());
                }

                // Parse the event detail into each CloudEvent
                JSONArray array = eventJson.optJSONArray("trigger");
                if (array != null) {
                    // There is one detail per "trigger" element, kept in the same order as the
                    // array.
                    CloudEvent.Event[] events_ = new CloudEvent.Event[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        // A fresh builder for each element means a schedule, budget or amount from
                        // one trigger never carries into the next.
                        CloudEventBuilder builder = new CloudEventBuilder();
                        JSONObject obj = array.optJSONObject(i);
                        JSONObject schedObj = obj.optJSONObject("schedule");
                        // handle the "schedule" item
                        if (schedObj != null) {
                            CloudEvent.BudgetReportEvent.ReportSchedule schedule = new CloudEvent.BudgetReportEvent.ReportSchedule();
                            schedule.setYear(schedObj.optString("year"));
                            schedule.setMonth(schedObj.optString("month"));
                            schedule.setDay(schedObj.optString("day"));
                            schedule.setHour(schedObj.optString("hour"));
                            schedule.setMinute(schedObj.optString("min"));
                            schedule.setSecond(schedObj.optString("sec"));

                            // "week" is optional. When it is present, its entries are read with
                            // getString, so a failure there aborts the whole parse with
                            // JSONException.
                            JSONArray weekArr = schedObj.optJSONArray("week");
                            if (weekArr != null) {
                                String[] weeks = new String[weekArr.length()];
                                for (int w = 0; w < weekArr.length(); w++) {
                                    // weeks keeps the array's length and order.
                                    weeks[w] = weekArr.getString(w);
                                }
                                schedule.setWeek(weeks);
                            }
                            builder.setSchedule(schedule);
                        }

                        // handle the "budget" item
                        JSONObject budgetObj = obj.optJSONObject("budget");
                        if (budgetObj != null) {
                            CloudEvent.BudgetInfo budget = new CloudEvent.BudgetInfo();
                            budget.setValue(budgetObj.optInt("value"));
                            budget.setUnit(budgetObj.optString("unit"));
                            budget.setPeriodBegin(budgetObj.optJSONObject("period").optLong("begin"));
                            budget.setPeriodEnd(budgetObj.optJSONObject("period").optLong("end"));

                            builder.setBudget(budget);
                        }

                        // handle the "amount" item
                        JSONObject amountObj = obj.optJSONObject("amount");
                        if (amountObj != null) {
                            CloudEvent.AmountInfo amount = new CloudEvent.AmountInfo();
                            amount.setToday(amountObj.optDouble("today"));
                            amount.setAverage(amountObj.optDouble("avg"));
                            amount.setThreshold(amountObj.optInt("threshold"));
                            amount.setPeriodDays(amountObj.optInt("period_days"));
                            amount.setUnit(amountObj.optString("unit"));
                            amount.setPeriodBegin(amountObj.optJSONObject("period").optLong("begin"));
                            amount.setPeriodEnd(amountObj.optJSONObject("period").optLong("end"));

                            builder.setAmount(amount);
                        }

                        // handle the "trigger_reason" item
                        builder.setTriggerReason(obj.optString("trigger_reason"));
                        // handle the "timestamp" item
                        builder.setTimestamp(obj.optLong("timestamp"));
                        // handle the "timezone"
                        builder.setTimezone(obj.optString("timezone"));
                        events_[i] = builder.build();
                    }
                    event.setDetails(events_);
                    // Only events that carry a "trigger" array reach the result list.
                    events.add(event);
                }
            }
        }

        return events;
    }

}
