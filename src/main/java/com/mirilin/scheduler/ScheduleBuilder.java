/*
 * Assembles an NDSchedule step by step: callers set an id, a time with a weekday mask and one
 * action, then call build. Each action setter creates a fresh ScheduleAction, so the last one
 * called wins.
 */
package com.mirilin.scheduler;

public class ScheduleBuilder {
	
	private ScheduleTime scheduleTime;
	private ScheduleAction scheduleAction;
	private String _id;
	private boolean enabled;
	
	/**
	 * Every schedule this builder produces is enabled, since no method here changes the flag.
	 */
	public ScheduleBuilder(){
		enabled = true;
	}
	
	/**
	 * Copies references, so schedules built from one builder share the same time and action
	 * objects; extra stays null.
	 */
	public NDSchedule build(){
		NDSchedule schedule = new NDSchedule();
		schedule.setId(_id);
		schedule.setEnable(enabled);
		schedule.setScheduleTime(scheduleTime);
		schedule.setAction(scheduleAction);
		
		return schedule;
	}
	
	public void setActionType(String actionType){
		scheduleAction = new ScheduleAction(actionType);
	}
	
	public void setAirconControl(String sensorId, boolean on, int temperature, int mode, int fan){
		scheduleAction = new ScheduleAction(NDScheduleSchema.ACTION_TYPE_AIRCON);
		scheduleAction.addParam(NDScheduleSchema.SCHEDULE_SENSOR_ID, sensorId);
		scheduleAction.addParam(NDScheduleSchema.AIRCON_SETTING_POWER, on ? 1 : 0);
		scheduleAction.addParam(NDScheduleSchema.AIRCON_SETTING_MODE, mode);
		scheduleAction.addParam(NDScheduleSchema.AIRCON_SETTING_TEMPERATURE, temperature);
		scheduleAction.addParam(NDScheduleSchema.AIRCON_SETTING_VOLUME, fan);
	}
	
	/**
	 * Sets only the sensor and power params, while the five-argument overload also sets mode,
	 * temperature and fan volume.
	 */
	public void setAirconControl(String sensorId, boolean on){
		scheduleAction = new ScheduleAction(NDScheduleSchema.ACTION_TYPE_AIRCON);
		scheduleAction.addParam(NDScheduleSchema.SCHEDULE_SENSOR_ID, sensorId);
		scheduleAction.addParam(NDScheduleSchema.AIRCON_SETTING_POWER, on ? 1 : 0);
	}
	
	public void setIRControl(String sensorId, int irIndex){
		scheduleAction = new ScheduleAction(NDScheduleSchema.ACTION_TYPE_IR);
		scheduleAction.addParam(NDScheduleSchema.SCHEDULE_SENSOR_ID, sensorId);
		// "index" has no constant in NDScheduleSchema and is written literally.
		scheduleAction.addParam("index", irIndex);
	}
	
	public void setScheduleId(String id){
		_id = id;
	}
	
	/**
	 * Builds the date from the millis, moving a time already past to the next day. It then
	 * replaces the day list from the mask, so mask 17 repeats on Monday and Friday.
	 */
	public void setScheduleTime(long timeMillis, int workingDayRepeat){
		scheduleTime = ScheduleTime.newSchedule(timeMillis);
		scheduleTime.setWorkingDayRepeating(workingDayRepeat);	
	}
}
