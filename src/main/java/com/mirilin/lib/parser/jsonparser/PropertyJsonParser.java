/*
 * Reads the whole stream as UTF-8 text, takes its properties array and turns each entry into a
 * name and value pair, keeping the array's order.
 */
package com.mirilin.lib.parser.jsonparser;

import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the getprop reply, which has the shape of the request with the values filled in:
 * {"properties":[{"name":"persist.device_pid","value":"..."}]}.
 */
public class PropertyJsonParser extends JsonParser<List<PropertyJsonParser.Property>> {

	public static class Property {
		public String name;
		public String value;
	}

	@Override
	public List<Property> parse(InputStream inputStream) throws IOException, JsonParseException {
		StringBuilder buffer = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			// readLine drops line breaks, so the JSON text is joined into one line before it is
			// parsed.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			JSONArray array = new JSONObject(buffer.toString()).getJSONArray("properties");
			List<Property> properties = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Property property = new Property();
				property.name = item.optString("name");
				// A missing value or a JSON null gives null; a number or boolean comes back as its
				// text.
				property.value = item.isNull("value") ? null : item.optString("value");
				properties.add(property);
			}
			return properties;
		} catch (JSONException e) {
			throw new JsonParseException(e);
		} finally {
			inputStream.close();
		}
	}
}
