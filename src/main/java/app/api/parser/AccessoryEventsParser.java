/*
 * Turns the data object of an accessory events response into a list of CloudEvent objects. It
 * walks the accessory_events array and copies each entry's flat fields onto a CloudEvent. It then
 * builds one detail per trigger entry with CloudEventBuilder, attaching an optional schedule,
 * budget and amount plus the trigger reason. It runs as the parseData step of
 * ApiResultParser.parse, which has already pulled out the data object.
 */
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
        // Stays null when accessory_events is missing or not an array, so callers get null rather
        // than an empty list in that case.
        List<CloudEvent> events = null;

        JSONArray eventsArr = json.optJSONArray("accessory_events");
        if (eventsArr != null) {
            // The array length is only the starting capacity; the list can end up shorter because
            // events are added further down.
            events = new ArrayList<CloudEvent>(eventsArr.length());
            for (int j = 0; j < eventsArr.length(); j++) {
                JSONObject eventJson = eventsArr.optJSONObject(j);
                CloudEvent event = new CloudEvent();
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
                    // optLong returns 0 for a missing id, so an entry with no id takes its
                    // timestamp value; for example, timestamp 1500 gives a created time of 1500.
                    event.setCreatedTime(event.getModifiedTime());
                }

                // Parse the event detail into each CloudEvent
                JSONArray array = eventJson.optJSONArray("trigger");
                // Only events that carry a trigger array are added to the returned list; an entry
                // without one is built and then dropped.
                if (array != null) {
                    // There is one detail slot per trigger entry, filled in order, so details[i]
                    // matches trigger entry i.
                    CloudEvent.Event[] details = new CloudEvent.Event[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        CloudEventBuilder builder = new CloudEventBuilder();
                        JSONObject obj = array.optJSONObject(i);
                        JSONObject schedObj = obj.optJSONObject("schedule");
                        // handle the "schedule" item
                        if (schedObj != null) {
                            CloudEvent.BudgetReportEvent.ReportSchedule schedule = new CloudEvent.BudgetReportEvent.ReportSchedule();
                            // Joins the parts as given, without padding, into year-month-day
                            // hour:min:sec; numeric parts keep their JSON form, so month 3 stays
                            // "3", and a missing part leaves an empty gap between separators.
                            schedule.setStartTime(schedObj.optString("year") + "-" + schedObj.optString("month") + "-" + schedObj.optString("day")
                                    + " " + schedObj.optString("hour") + ":" + schedObj.optString("min") + ":" + schedObj.optString("sec"));

                            JSONArray weekArr = schedObj.optJSONArray("week");
                            if (weekArr != null) {
                                String[] weeks = new String[weekArr.length()];
                                for (int w = 0; w < weekArr.length(); w++) {
                                    // Unlike the surrounding opt calls, getString can throw
                                    // JSONException, which ends the whole parse.
                                    weeks[w] = weekArr.getString(w);
                                }
                                schedule.setDays(weeks);
                            }
                            builder.withSchedule(schedule);
                        }

                        // handle the "budget" item
                        JSONObject budgetObj = obj.optJSONObject("budget");
                        if (budgetObj != null) {
                            CloudEvent.BudgetInfo budget = new CloudEvent.BudgetInfo();
                            budget.setAmount(budgetObj.optInt("value"));
                            budget.setLabel(budgetObj.optString("unit"));
                            budget.setTimestamp(budgetObj.optJSONObject("period").optLong("begin"));
                            // Duration is the period length, end minus begin; for example, begin
                            // 1000 and end 4600 give 3600.
                            budget.setDuration(budgetObj.optJSONObject("period").optLong("end") - budgetObj.optJSONObject("period").optLong("begin"));

                            builder.withBudget(budget);
                        }

                        // handle the "amount" item
                        JSONObject amountObj = obj.optJSONObject("amount");
                        if (amountObj != null) {
                            CloudEvent.AmountInfo amount = new CloudEvent.AmountInfo();
                            // A missing today or avg becomes NaN through optDouble, while missing
                            // integer fields become 0.
                            amount.setAmount(amountObj.optDouble("today"));
                            amount.setLimit(amountObj.optDouble("avg"));
                            amount.setThreshold(amountObj.optInt("threshold"));
                            amount.setPeriodLength(amountObj.optInt("period_days"));
                            amount.setUnit(amountObj.optString("unit"));
                            amount.setTimestamp(amountObj.optJSONObject("period").optLong("begin"));
                            amount.setDuration(amountObj.optJSONObject("period").optLong("end") - amountObj.optJSONObject("period").optLong("begin"));

                            builder.withAmount(amount);
                        }

                        // handle the "trigger_reason" item
                        builder.withEventType(obj.optString("trigger_reason"));
                        // the trigger's "timestamp" and "timezone" have no place in the built event
                        details[i] = builder.build();
                    }
                    event.setDetails(details);
                    events.add(event);
                }
            }
        }

        return events;
    }

}
