/*
 * Parses a temperature aggregation report: when "result" is "ok", it copies accessory_id, srv_type
 * and char_type and one ThermoData (min, max, avg, time) per element of "aggregation_results". A
 * report object is returned whenever reading the stream succeeds; a JSON error is printed and the
 * report keeps whatever was filled before it. ThermoData orders by average only, so sorting a
 * report's list ranks entries by avg rather than by time.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermoDataJsonParser extends JsonParser {

    public static class ThermoData implements Comparable<ThermoData> {
        double min;
        double max;
        double avg;
        long time;

        public double min(){return this.min;}
        public double max(){return this.max;}
        public double avg(){return this.avg;}
        public long time(){return this.time;}

        public void setMin(double d){this.min = d;}
        public void setMax(double d){this.max = d;}
        public void setAvg(double d){this.avg = d;}
        public void setTime(long t){this.time = t;}

        @Override
        public int compareTo(ThermoData lhs) {
            // Compares avg alone, ignoring min, max and time; avg 21.5 against 19.0 gives 1, and
            // equal averages give 0 even at different times.
            return (this.avg == lhs.avg) ? 0 : ((this.avg > lhs.avg) ? 1 : -1 );
        }
    }

    /**
     * Report for one accessory; the three id strings stay null unless the result is "ok" and the
     * array is read.
     */
    public static class ThermoAggregationData {
        String accessory_id;
        String srv_type;
        String char_type;
        List<ThermoData> aggregation_results = null;

        /**
         * size is only the list's initial capacity, not a limit; parse passes 30.
         */
        public ThermoAggregationData(int size) {
            aggregation_results = new ArrayList<ThermoData>(size);
        }

        public void addThermoData(ThermoData td) {
            aggregation_results.add(td);
        }

        /**
         * Returns the live list, not a copy, so edits by the caller change the report.
         */
        public List<ThermoData> getAggregationResult() {
            return aggregation_results;
        }

        /**
         * Replaces the list with a fresh copy, so later changes to tdList do not reach the report.
         */
        public void setThermoData(List<ThermoData> tdList) {
            aggregation_results = new ArrayList<ThermoData>();
            aggregation_results.addAll(tdList);
        }
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        ThermoAggregationData report = new ThermoAggregationData(30);
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));

        String nextLine = null;
        while ((nextLine = in.readLine()) != null) {
            sb.append(nextLine);
        }

        try {
            JSONObject root = new JSONObject(sb.toString());
            // A missing "result" key throws and leaves the report empty; any value other than "ok"
            // does the same without an error.
            String response = root.getString("result");

            if (response != null && response.equals("ok")) {
                JSONArray arr_obj = root.getJSONArray("aggregation_results");

                if (arr_obj != null) {
                    // The header strings are set only once the array is read, so a report without
                    // aggregation_results keeps them null.
                    report.accessory_id = root.getString("accessory_id");
                    report.srv_type = root.getString("srv_type");
                    report.char_type = root.getString("char_type");

                    // A bad element stops the loop; entries already added stay in the report.
                    for (int i=0; i<arr_obj.length(); ++i) {
                        JSONObject thermo_data_obj = arr_obj.getJSONObject(i);
                        ThermoData td = new ThermoData();
                        td.setMin(thermo_data_obj.getDouble("min"));
                        td.setMax(thermo_data_obj.getDouble("max"));
                        td.setAvg(thermo_data_obj.getDouble("avg"));
                        td.setTime(thermo_data_obj.getLong("time"));
                        report.addThermoData(td);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return report;
    }
}
