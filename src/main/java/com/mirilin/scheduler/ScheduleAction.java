/*
 * Describes what a schedule does: a type string plus a free-form parameter map, which Gson
 * serializes under type and params.
 */
package com.mirilin.scheduler;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class ScheduleAction {
	@SerializedName("type")
	protected final String type;
	
	@SerializedName("params")
	protected Map<String, Object> params;
	
	public ScheduleAction(String type) {
		this.type = type;
		this.params = new HashMap<String, Object>();
	}
	
	public void addParam(String key, Object value){
		this.params.put(key, value);
	}
	
	/**
	 * Needs an Integer power param. Type control-ir100-air-conditioner with power 1 gives
	 * "control-ir100-air-conditioner|power-on", and any other value gives power-off.
	 */
	public String generateExtraType(){
		int power = ((Integer) this.getParam(NDScheduleSchema.AIRCON_SETTING_POWER)).intValue();
		String powerStr = power==1 ? "power-on" : "power-off";
		return String.format("%s|%s", this.type, powerStr);
	}
	
	public Object getParam(String key){
		return this.params.get(key);
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Replaces the whole map, discarding params added earlier through addParam.
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
