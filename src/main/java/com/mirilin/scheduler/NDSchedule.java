/*
 * Holds one schedule entry as Gson maps it to and from JSON under the keys id, enable, schedule,
 * action and extra. ScheduleBuilder fills it locally, and ScheduleManagerV2 fills it from gateway
 * data.
 */
package com.mirilin.scheduler;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class NDSchedule {

	@SerializedName("id")
	protected String id;
	
	@SerializedName("enable")
	protected boolean enable;

	@SerializedName("schedule")
	protected ScheduleTime schedule;
	
	@SerializedName("action")
	protected ScheduleAction action;
	
	@SerializedName("extra")
	protected Map<String, Object> extra;
	
	
	public ScheduleAction getAction() {
		return action;
	}

	public boolean getEnabled() {
		return enable;
	}
	

	public Map<String, Object> getExtra() {
		return extra;
	}
	
	/**
	 * Returns null both when no extra map was set and when the key is absent, so callers cannot
	 * tell these two cases apart.
	 */
	public Object getExtraInfo(String key){
		if(this.extra!=null){
			return this.extra.get(key);
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public ScheduleTime getSchedule() {
		return schedule;
	}
	
	public void setAction(ScheduleAction action) {
		this.action = action;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	/**
	 * Writes the same field as setEnable, so either name has the same effect.
	 */
	public void setEnabled(boolean enable) {
		this.enable = enable;
	}

	public void setExtra(Map<String, Object> extra) {
		this.extra = extra;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setScheduleTime(ScheduleTime schedule) {
		this.schedule = schedule;
	}
}
