/*
 * History queries of the gateway stand-in (see GatewayStandIn): accessory events by time range or
 * id, aggregation per interval and the electricity fee, all answered from the values the stand-in
 * stored.
 */
package standin.gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GatewayHistory {

    private GatewayHistory() {
    }

    /** accessory_event: method "get" lists events, method "aggregate" gives min/max/avg per interval. */
    static JSONObject query(GatewayStandIn gw, JSONObject q) throws JSONException {
        List<GatewayStandIn.Reading> found = new ArrayList<>();
        JSONArray ids = q.optJSONArray("id_array");
        synchronized (gw.readings) {
            for (GatewayStandIn.Reading r : gw.readings) {
                if (ids != null ? contains(ids, r.id) : matches(q, r)) {
                    found.add(r);
                }
            }
        }
        if ("aggregate".equals(q.optString("method"))) {
            return aggregate(q, found);
        }
        JSONArray points = q.optJSONArray("time_array");
        if (points != null) {
            return atTimePoints(gw, points, found);
        }
        int limit = q.optInt("limit", Integer.MAX_VALUE);
        JSONArray events = new JSONArray();
        for (GatewayStandIn.Reading r : found) {
            if (events.length() == limit) {
                break;
            }
            events.put(event(gw, r));
        }
        return new JSONObject().put("result", "ok").put("accessory_events", events);
    }

    /**
     * time_array: one event per time point, in the points' order: the last reading at or before
     * it, or an event with no value when none is that old; the list closes with a repeat of the
     * last point's event, which the app's parser (AccessoryEventJsonParser) drops.
     */
    private static JSONObject atTimePoints(GatewayStandIn gw, JSONArray points, List<GatewayStandIn.Reading> found) throws JSONException {
        JSONArray events = new JSONArray();
        for (int i = 0; i < points.length(); i++) {
            long point = points.getLong(i);
            GatewayStandIn.Reading latest = null;
            for (GatewayStandIn.Reading r : found) {
                if (r.timestamp <= point && (latest == null || r.timestamp >= latest.timestamp)) {
                    latest = r;
                }
            }
            events.put(latest != null ? event(gw, latest) : new JSONObject().put("id", 0).put("gateway_uid", gw.id).put("timestamp", point));
        }
        if (events.length() > 0) {
            events.put(events.get(events.length() - 1));
        }
        return new JSONObject().put("result", "ok").put("accessory_events", events);
    }

    private static JSONObject event(GatewayStandIn gw, GatewayStandIn.Reading r) throws JSONException {
        JSONObject event = new JSONObject().put("id", r.id).put("accessory_uid", r.accessoryId)
                .put("gateway_uid", gw.id).put("srv_type", r.service).put("char_type", r.characteristic)
                .put("value", String.valueOf(r.value)).put("timestamp", r.timestamp).put("bookmark", false);
        if (r.trigger != null) {
            event.put("triggered", true).put("trigger", r.trigger);
        }
        return event;
    }

    /**
     * video_recording "get": the recordings inside time_start..time_end (newest first for order
     * "desc"), each with the ids of the events recorded during it and the path its file is served at.
     */
    static JSONObject recordings(GatewayStandIn gw, JSONObject q) throws JSONException {
        if (!"get".equals(q.optString("method")) || !q.has("time_start")) {
            return new JSONObject().put("result", "failed").put("reason", "not found");
        }
        List<GatewayStandIn.Recording> found = new ArrayList<>();
        synchronized (gw.recordings) {
            for (GatewayStandIn.Recording v : gw.recordings) {
                if (v.timestamp >= q.getLong("time_start") && v.timestamp <= q.getLong("time_end")) {
                    found.add(v);
                }
            }
        }
        if ("desc".equals(q.optString("order"))) {
            Collections.reverse(found);
        }
        int limit = q.optInt("limit") > 0 ? q.optInt("limit") : Integer.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (GatewayStandIn.Recording v : found.subList(0, Math.min(limit, found.size()))) {
            JSONArray associated = new JSONArray();
            synchronized (gw.readings) {
                for (GatewayStandIn.Reading r : gw.readings) {
                    if (r.trigger != null && r.timestamp >= v.timestamp && r.timestamp <= v.timestamp + v.length) {
                        associated.put(r.id);
                    }
                }
            }
            // The thumbnail path is the recording's key in the app; the stand-in has no picture for it.
            list.put(new JSONObject().put("id", v.id).put("event_id", associated.optLong(0))
                    .put("url", "/mirilin.api?command_type=file&sub_command_type=recording&id=" + v.id)
                    .put("thumbnail", "/mirilin.api?command_type=file&sub_command_type=thumbnail&id=" + v.id)
                    .put("size", v.content.length).put("length", v.length).put("timestamp", v.timestamp).put("bookmark", false).put("associated_events", associated));
        }
        return new JSONObject().put("result", "ok").put("video_recordings", list);
    }

    private static JSONObject aggregate(JSONObject q, List<GatewayStandIn.Reading> found) throws JSONException {
        long start = q.getLong("time_start");
        long end = q.getLong("time_end");
        long interval = q.getLong("interval");
        JSONArray results = new JSONArray();
        for (long t = start; t < end; t += interval) {
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
            int count = 0;
            for (GatewayStandIn.Reading r : found) {
                if (r.timestamp >= t && r.timestamp < t + interval) {
                    double v = Double.parseDouble(String.valueOf(r.value));
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                    sum += v;
                    count++;
                }
            }
            if (count > 0) {
                results.put(new JSONObject().put("time", t).put("min", min).put("max", max).put("avg", sum / count));
            }
        }
        return new JSONObject().put("result", "ok").put("accessory_id", q.optString("accessory_id"))
                .put("aggregation_results", results);
    }

    /**
     * electricity_fee: for every charge of the plan, each period window (start..end, repeated count
     * times every repeat ms) gets the energy used in it, from the cumulative readings, priced by
     * the fee whose range holds that energy. With a timeIntervalUnit the windows come back as one
     * charge row per unit (see perUnit), as the app's charts read them.
     */
    static JSONObject fee(GatewayStandIn gw, JSONObject q) throws JSONException {
        JSONObject plan = q.getJSONObject("elePlan");
        JSONArray charges = plan.getJSONArray("charge");
        JSONArray out = new JSONArray();
        for (int i = 0; i < charges.length(); i++) {
            JSONObject charge = charges.getJSONObject(i);
            JSONArray periods = charge.getJSONArray("periods");
            JSONArray fees = charge.getJSONArray("fees");
            JSONArray costInfos = new JSONArray();
            long chargeStart = Long.MAX_VALUE, chargeEnd = Long.MIN_VALUE;
            for (int p = 0; p < periods.length(); p++) {
                JSONObject period = periods.getJSONObject(p);
                long repeat = period.optLong("repeat");
                int count = Math.max(1, period.optInt("count", 1));
                for (int n = 0; n < count; n++) {
                    long s = period.getLong("start") + n * repeat;
                    long e = period.getLong("end") + n * repeat;
                    double degree = cumulative(gw, q, e) - cumulative(gw, q, s);
                    JSONObject fee = pickFee(fees, degree);
                    double cost = fee == null ? 0 : degree * fee.optDouble("price", 0);
                    JSONObject info = new JSONObject().put("start", s).put("end", e).put("degree", degree).put("cost", cost);
                    if (fee != null) {
                        info.put("fee", fee);
                    }
                    costInfos.put(info);
                    chargeStart = Math.min(chargeStart, s);
                    chargeEnd = Math.max(chargeEnd, e);
                }
            }
            out.put(new JSONObject().put("start", chargeStart).put("end", chargeEnd).put("costInfos", costInfos));
        }
        JSONObject elePlan = new JSONObject().put("charges", out);
        if (plan.has("timeIntervalUnit")) {
            elePlan.put("timeIntervalUnit", plan.getString("timeIntervalUnit"));
            elePlan.put("charges", perUnit(out, plan.getString("timeIntervalUnit"), plan.optJSONArray("billingDay")));
        }
        return new JSONObject().put("result", "ok").put("elePlan", elePlan);
    }

    /**
     * One charge row per unit of time (hour, day, or the billing month that starts at the latest
     * of the plan's billing days), holding the windows of every charge that start in it.
     */
    private static JSONArray perUnit(JSONArray charges, String unit, JSONArray billingDays) throws JSONException {
        java.util.TreeMap<Long, JSONArray> rows = new java.util.TreeMap<>();
        java.util.Map<Long, Long> ends = new java.util.HashMap<>();
        for (int i = 0; i < charges.length(); i++) {
            JSONArray infos = charges.getJSONObject(i).getJSONArray("costInfos");
            for (int j = 0; j < infos.length(); j++) {
                JSONObject info = infos.getJSONObject(j);
                long key = unitStart(info.getLong("start"), unit, billingDays);
                rows.computeIfAbsent(key, k -> new JSONArray()).put(info);
                ends.put(key, Math.max(ends.getOrDefault(key, Long.MIN_VALUE), info.getLong("end")));
            }
        }
        JSONArray out = new JSONArray();
        for (java.util.Map.Entry<Long, JSONArray> row : rows.entrySet()) {
            out.put(new JSONObject().put("start", row.getKey()).put("end", ends.get(row.getKey())).put("costInfos", row.getValue()));
        }
        return out;
    }

    private static long unitStart(long time, String unit, JSONArray billingDays) throws JSONException {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        if ("hour".equals(unit)) {
            return c.getTimeInMillis();
        }
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        if (!"month".equals(unit)) {
            return c.getTimeInMillis();
        }
        long start = Long.MIN_VALUE;
        for (int i = 0; billingDays != null && i < billingDays.length(); i++) {
            if (billingDays.getLong(i) <= time) {
                start = Math.max(start, billingDays.getLong(i));
            }
        }
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return start != Long.MIN_VALUE ? start : c.getTimeInMillis();
    }

    private static JSONObject pickFee(JSONArray fees, double degree) throws JSONException {
        for (int i = 0; i < fees.length(); i++) {
            JSONObject fee = fees.getJSONObject(i);
            // An upper bound below 0 (the plans' -1) marks the open-ended top band.
            double upper = fee.optDouble("upper", Double.MAX_VALUE);
            if (degree >= fee.optDouble("lower", 0) && (upper < 0 || degree < upper)) {
                return fee;
            }
        }
        return fees.length() > 0 ? fees.getJSONObject(fees.length() - 1) : null;
    }

    /** Last cumulative reading at or before the time, 0 before the first one. */
    private static double cumulative(GatewayStandIn gw, JSONObject q, long time) {
        double value = 0;
        long latest = Long.MIN_VALUE;
        synchronized (gw.readings) {
            for (GatewayStandIn.Reading r : gw.readings) {
                if (matches(q, r) && r.timestamp <= time && r.timestamp >= latest) {
                    latest = r.timestamp;
                    value = Double.parseDouble(String.valueOf(r.value));
                }
            }
        }
        return value;
    }

    /** Same accessory, service and characteristic (one or an array), inside time_start..time_end when given. */
    private static boolean matches(JSONObject q, GatewayStandIn.Reading r) {
        if (!r.accessoryId.equals(q.optString("accessory_id"))
                || !hex4(r.service).equals(hex4(q.optString("srv_type")))) {
            return false;
        }
        JSONArray chars = q.optJSONArray("char_type");
        boolean charMatch = chars == null && hex4(r.characteristic).equals(hex4(q.optString("char_type")));
        for (int i = 0; chars != null && i < chars.length(); i++) {
            charMatch |= hex4(r.characteristic).equals(hex4(chars.optString(i)));
        }
        return charMatch
                && (!q.has("time_start") || r.timestamp >= q.optLong("time_start"))
                && (!q.has("time_end") || r.timestamp <= q.optLong("time_end"));
    }

    /** Type ids are hex, sent with or without leading zeros: "288" and "0288" are one service. */
    private static String hex4(String type) {
        String padded = type.toLowerCase();
        while (padded.length() % 4 != 0) {
            padded = "0" + padded;
        }
        return padded;
    }

    private static boolean contains(JSONArray ids, long id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return true;
            }
        }
        return false;
    }
}
