/*
 * Two-way mapping between a config type and its JSON form.
 */
package com.mirilin.lib.internal.parser.config;

import org.json.JSONObject;

public interface ConfigConverter<T> {
    JSONObject fromConfig(T config) throws Exception;
    T toConfig(JSONObject obj) throws Exception;
}
