/*
 * Stores a schedule's date and time as strings, the form Gson writes them in, along with the
 * weekday names it repeats on. An empty day list means a one-shot schedule. The class converts
 * between those names and the NDScheduleSchema bit mask and computes the epoch time. It can also
 * roll the date forward to the next occurrence of the stored hour and minute.
 */
package com.mirilin.scheduler;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleTime {
	
	@SerializedName("year")
	private String year;

	@SerializedName("month")
	private String month;

	@SerializedName("day")
	private String day;
	
	@SerializedName("hour")
	private String hour;
	
	@SerializedName("min")
	private String min;
	
	/**
	 * The constructor always sets this to "0", and getTimestamp uses zero seconds regardless of
	 * it.
	 */
	@SerializedName("sec")
	private String sec;
		
	/**
	 * Starts as an empty array so the day loops and isExpired work before any days are set.
	 */
	@SerializedName("dayofweek")
	private String [] dayofweek = new String [] {};
				
	/**
	 * Expects a month from 1 to 12, not Calendar's zero-based value.
	 */
	public ScheduleTime(int year, int month, int day, int hour, int min){

		this.year = String.valueOf(year);
		this.month = String.valueOf(month);
		this.day = String.valueOf(day);
		this.hour = String.valueOf(hour);
		this.min = String.valueOf(min);
		this.sec = "0";
	}
			
	/**
	 * Works in the default time zone. A moment already past moves one day ahead with the same hour
	 * and minute, so 08:30 today requested at 09:00 gives 08:30 tomorrow.
	 */
	public static final ScheduleTime newSchedule(long timeMillis){

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		
		if (timeMillis < System.currentTimeMillis()) {// +1 Day
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		return new ScheduleTime(
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH)+1,
				calendar.get(Calendar.DAY_OF_MONTH), 
				calendar.get(Calendar.HOUR_OF_DAY), 
				calendar.get(Calendar.MINUTE));
		
	}
	
	
	/**
	 * A null list leaves the current days unchanged.
	 */
	public void addWorkingDayRepeating(List<String> weekList){
		if(weekList!=null)
			this.dayofweek = weekList.toArray(new String[0]);
	}
	
	//getter
	public String getDay() {
		return day;
	}

	public String getHour() {
		return hour;
	}

	public String getMinute() {
		return min;
	}


	/**
	 * Subtracts one from the month for Calendar; every field must parse as an integer, or
	 * Integer.parseInt throws NumberFormatException.
	 */
	public long getTimestamp(){
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.parseInt(year));
		cal.set(Calendar.MONTH, Integer.parseInt(month)-1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		cal.set(Calendar.MINUTE, Integer.parseInt(min));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Adds the flag for each known day name, and unknown names add nothing; ["monday","friday"]
	 * gives 1 + 16 = 17.
	 */
	public int getWorkingDayRepeating(){
		
		int repeat=0;
		
		for(String day : this.dayofweek){
			 if(day.equals(NDScheduleSchema.MONDAY))
				 repeat+=NDScheduleSchema.REPEAT_MONDAY;
			 else if(day.equals(NDScheduleSchema.TUESDAY))
				 repeat+=NDScheduleSchema.REPEAT_TUESDAY;
			 else if(day.equals(NDScheduleSchema.WEDNESDAY))
				 repeat+=NDScheduleSchema.REPEAT_WEDNESDAY;
			 else if(day.equals(NDScheduleSchema.THURSDAY))
				 repeat+=NDScheduleSchema.REPEAT_THURSDAY;
			 else if(day.equals(NDScheduleSchema.FRIDAY))
				 repeat+=NDScheduleSchema.REPEAT_FRIDAY;
			 else if(day.equals(NDScheduleSchema.SATURDAY))
				 repeat+=NDScheduleSchema.REPEAT_SATURDAY;
			 else if(day.equals(NDScheduleSchema.SUNDAY))
				 repeat+=NDScheduleSchema.REPEAT_SUNDAY;
		 }
		 return repeat;
	}
	
	/**
	 * Only a one-shot schedule can expire, once its timestamp has passed; a schedule with repeat
	 * days never does.
	 */
	public boolean isExpired(){
		
		long timeNow = Calendar.getInstance().getTimeInMillis();
		return (this.dayofweek.length==0 && timeNow>this.getTimestamp());
	}
	
	//setter
	public void setWorkingDayRepeating(int cycle){
		
		// Tests each bit, listing Sunday first and then Monday to Saturday. A mask of 17 becomes
		// ["monday","friday"], 0 clears the days, and bits above 64 are ignored.
		List<String> daysList = new ArrayList<String>();
		 if(cycle!=NDScheduleSchema.REPEAT_NO){
			 if((cycle & NDScheduleSchema.REPEAT_SUNDAY)==NDScheduleSchema.REPEAT_SUNDAY)
				 daysList.add(NDScheduleSchema.SUNDAY);
			 if((cycle & NDScheduleSchema.REPEAT_MONDAY)==NDScheduleSchema.REPEAT_MONDAY)
				 daysList.add(NDScheduleSchema.MONDAY);
			 if((cycle & NDScheduleSchema.REPEAT_TUESDAY)==NDScheduleSchema.REPEAT_TUESDAY)
				 daysList.add(NDScheduleSchema.TUESDAY);
			 if((cycle & NDScheduleSchema.REPEAT_WEDNESDAY)==NDScheduleSchema.REPEAT_WEDNESDAY)
				 daysList.add(NDScheduleSchema.WEDNESDAY);
			 if((cycle & NDScheduleSchema.REPEAT_THURSDAY)==NDScheduleSchema.REPEAT_THURSDAY)
				 daysList.add(NDScheduleSchema.THURSDAY);
			 if((cycle & NDScheduleSchema.REPEAT_FRIDAY)==NDScheduleSchema.REPEAT_FRIDAY)
				 daysList.add(NDScheduleSchema.FRIDAY);
			 if((cycle & NDScheduleSchema.REPEAT_SATURDAY)==NDScheduleSchema.REPEAT_SATURDAY)
				 daysList.add(NDScheduleSchema.SATURDAY);
		 }
		 this.dayofweek = daysList.toArray(new String[0]);
	}
	
	@Override
	public String toString(){
		
		// Formats only the hour and minute, on today's date, so hour "7" and min "5" give "07:05".
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Calendar cal =Calendar.getInstance();
		
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        cal.set(Calendar.MINUTE, Integer.parseInt(min));
		
		return formatter.format(cal.getTimeInMillis());
	}
	
	//auto-adjust function
	public void updateDate() {		
		this.updateDateAfterBaseTime(Calendar.getInstance().getTimeInMillis());
	}
	
	/**
	 * Keeps hour and minute and rewrites only the date: today at that time, or tomorrow if that is
	 * before baseTime. Today comes from the clock, not from baseTime; with 08:00 stored and
	 * baseTime today at 09:00, the date becomes tomorrow.
	 */
	public void updateDateAfterBaseTime(long baseTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(this.hour).intValue());
		calendar.set(Calendar.MINUTE,Integer.valueOf(this.min).intValue());
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);

		if (calendar.getTimeInMillis() < baseTime) {//+1 Day
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		this.year = String.valueOf(calendar.get(Calendar.YEAR));
		this.month = String.valueOf(calendar.get(Calendar.MONTH)+1);
		this.day =String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	}
}
