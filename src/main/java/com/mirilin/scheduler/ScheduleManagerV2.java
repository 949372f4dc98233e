/*
 * Keeps an in-memory list of schedules for each gateway ID, mirroring what the gateway publishes
 * on its "<id>/schedulers" topic, and can push that list back. start registers this object as a
 * raw-message handler and creates a parser thread. Each message is posted to that thread, where
 * ParserRunnable rebuilds the gateway's list from JSON and sends an UPDATE to mHandler, which
 * notifies listeners. Each access to the schedule map goes through a method synchronized on this
 * instance, and the parser locks the same monitor. Local edits change only memory until
 * synchronize sends the list.
 */
package com.mirilin.scheduler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import com.google.gson.Gson;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.rulesengine.RuleWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleManagerV2 implements UndefinedAccessorySupportGatewayImpl.IRawMessageHandler {
	private final String TAG = "ScheduleManager";

	/**
	 * Created lazily by getInstance.
	 */
	private static ScheduleManagerV2 mInstance;
	
	/**
	 * The listener list has its own lock, so notifyListener never takes the instance monitor that
	 * parsing holds.
	 */
	private Object mListenersLock;
	private List<ScheduleChangeListener> mListeners;
	
	private HandlerThread mThread;
	/**
	 * Written by start and stop and read once per message in parseSchedule; volatile makes a
	 * cleared handler visible there.
	 */
	private volatile Handler mThreadHandler;
	private NDGateway mGateway;

	private final int UPDATE = 1;
	
	private final String GATEWAY_ID = "gatewayId";
	/**
	 * Created in the constructor with the no-argument Handler, so it is bound to the looper of the
	 * thread that first calls getInstance, and listener callbacks run on that thread.
	 */
	private Handler mHandler;

	/**
	 * Maps a gateway ID to its schedules, kept in the order they were parsed or added.
	 */
	private Map<String, List<NDSchedule>> mSchedules;

	private ScheduleManagerV2(){
		this.mSchedules = new HashMap<String, List<NDSchedule>>();
		this.mListenersLock = new Object();
		this.mListeners = new ArrayList<ScheduleChangeListener>();

		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only UPDATE is handled, and a message without a gateway ID notifies no one.
				switch (msg.what) {
				case UPDATE:
					Bundle bundle = msg.getData();
					String gatewayId = bundle.getString(GATEWAY_ID);
					
					// notify listeners that the schedules of this gateway changed
					if (gatewayId != null) {
						notifyListener(gatewayId);
					}
					break;
				}
			}
		};	
	}
	
	/**
	 * Synchronized so that concurrent first calls create just one instance.
	 */
	public static synchronized ScheduleManagerV2 getInstance(){
		if(mInstance == null)
			mInstance = new ScheduleManagerV2();
		
		return mInstance;
	}
	
	/**
	 * Returns {"scheduler":[...]} with each schedule as its Gson JSON. A gateway with no list at
	 * all gives an empty object with no scheduler key, while an empty list gives an empty array.
	 */
	private synchronized JSONObject getScheduleContent(String gatewayId) throws JSONException{
		
		Gson gson = new Gson();
		JSONObject scheduleWrapper = new JSONObject();
		JSONArray scheduleArray = new JSONArray();
		
		List<NDSchedule> schedules = mSchedules.get(gatewayId);
		
		if(schedules!=null){
			for(NDSchedule schedule : schedules){
				String jsonStr = gson.toJson(schedule, NDSchedule.class);
				AppLog.debugTagged(TAG,"gson str: "+jsonStr);
				// The Gson string is reparsed into a JSONObject so it can nest inside the org.json
				// tree.
				JSONObject scheduleJSON = new JSONObject(gson.toJson(schedule, NDSchedule.class));
				scheduleArray.put(scheduleJSON);
			}
			AppLog.debugTagged(TAG,"schedule array: "+scheduleArray.toString());
			scheduleWrapper.put(NDScheduleSchema.SCHEDULER, scheduleArray);
		}else{
			AppLog.debugTagged(TAG,"schedules is null");
		}

		return scheduleWrapper;
	}
	
			
	/**
	 * A schedule is the parent of its group when its own id equals the group_id in its extra map.
	 */
	private boolean isParentItem(NDSchedule schedule) {
		String id = schedule.getId();
		String groupId = String.valueOf(schedule.getExtraInfo(NDScheduleSchema.SCHEDULE_GROUP_ID));

		if ((!TextUtils.isEmpty(id)) && (!TextUtils.isEmpty(groupId))) {
			return id.equals(groupId);
		}
		return false;
	}
	
	private void notifyListener(String gatewayId){
		
		synchronized (this.mListenersLock) {
			// Iterates over a copy, so a listener may register or remove listeners inside its
			// callback without a ConcurrentModificationException.
			for(ScheduleChangeListener listener:new ArrayList<>(this.mListeners)){
				listener.onScheduleChanged(gatewayId);
			}
		}
		
	}

	/**
	 * Expects {"type": ..., "params": {...}}; a missing key throws JSONException, which aborts the
	 * whole parse in ParserRunnable.
	 */
	private ScheduleAction parseAction(JSONObject actionJSON)
			throws JSONException {
		// type
		String type = actionJSON.getString(NDScheduleSchema.SCHEDULE_CUSTOMISED_TYPE);
		// params

		JSONObject paramsJSON = actionJSON.getJSONObject("params");

		Map<String, Object> params = RuleWrapper.toMap(paramsJSON);
		ScheduleAction action = new ScheduleAction(type);
		action.setParams(params);

		return action;
	}

	private Map<String, Object> parseExtraInfo(JSONObject json)
			throws JSONException {
		Map<String, Object> result = RuleWrapper.jsonToMap(json);
		AppLog.debugTagged(TAG,"ParseExtraInfo: "+result);
		return result;
	}
	
	private void parseSchedule(String gatewayId, String rawData){
		AppLog.info(TAG, "parseSchedule(): "+rawData);
		 // Reads the volatile field once, so the null check and the post use the same handler even
		 // if stop runs in between. With no parser thread, or with an empty ID or empty data, the
		 // message is dropped.
		 Handler threadHandler = this.mThreadHandler;
		 if (threadHandler != null && !TextUtils.isEmpty(gatewayId) && !TextUtils.isEmpty(rawData) ) {
			 threadHandler.post(new ParserRunnable(gatewayId, rawData));
	      }
	}
	
	/**
	 * Reads year, month, day, hour and min as integers and copies the dayofweek entries as
	 * strings; all six keys are required.
	 */
	private ScheduleTime parseScheduleTime(JSONObject scheduleJSON) throws JSONException {
		List<String> daysArray = new ArrayList<String>();
		
		ScheduleTime schedule = new ScheduleTime(scheduleJSON.getInt(NDScheduleSchema.YEAR),
				scheduleJSON.getInt(NDScheduleSchema.MONTH),
				scheduleJSON.getInt(NDScheduleSchema.DAY),
				scheduleJSON.getInt(NDScheduleSchema.HOUR),
				scheduleJSON.getInt(NDScheduleSchema.MIN));

		//monday ~ sunday
		JSONArray daysJSON = scheduleJSON.getJSONArray(NDScheduleSchema.WEEK);

		for (int i = 0; i < daysJSON.length(); i++) {
			String day = String.valueOf(daysJSON.get(i));
			daysArray.add(day);
		}

		schedule.addWorkingDayRepeating(daysArray);
		return schedule;	
	}
	
	/**
	 * Appends without checking ids, so duplicates are kept. The schedule needs an action and a
	 * time, because the log line reads both.
	 */
	private synchronized void putSchedule(String gatewayId, NDSchedule schedule){
		
		List<NDSchedule> schedules = this.mSchedules.get(gatewayId);
		if(schedules==null){
			schedules = new ArrayList<NDSchedule>();
			this.mSchedules.put(gatewayId, schedules);
		}
		
		AppLog.debugTagged(TAG,"putSchedule(): "+schedule.getId()
				+", "+schedule.getAction().getParam(NDScheduleSchema.SCHEDULE_SENSOR_ID)
				+", "+schedule.getSchedule().toString());
			
		schedules.add(schedule);

	}
	
	/**
	 * Clears an existing list in place rather than replacing it, so the same list object stays
	 * mapped.
	 */
	private synchronized void resetScheduleData(String gatewayId) {

		List<NDSchedule> schedules = this.mSchedules.get(gatewayId);
		if (schedules == null) {
			schedules = new ArrayList<NDSchedule>();
			this.mSchedules.put(gatewayId, schedules);
		} else {
			schedules.clear();
		}
	}
	
	/**
	 * Passes the gateway ID to mHandler so listeners run on its thread rather than on the parser
	 * thread.
	 */
	private void sendMessage(String gatewayId){
		Message msg = mHandler.obtainMessage(UPDATE);
		Bundle bundle = new Bundle();
		bundle.putString(GATEWAY_ID, gatewayId);
		msg.setData(bundle);
		this.mHandler.sendMessage(msg);
	}
	
	/**
	 * Locks once per item through putSchedule, not once around the whole array.
	 */
	public void addSchedule(String gatewayId, NDSchedule[] schedules){
		for(NDSchedule schedule : schedules){
			this.putSchedule(gatewayId, schedule);
		}
	}
	
	public synchronized void clearSensorSchedule(String gatewayId, String sensorId){

		List<NDSchedule> scheduleList = this.mSchedules.get(gatewayId);
		
		if (scheduleList != null) {
			// Walks backwards so removing an entry does not shift the entries still to be checked.
			for (int i = scheduleList.size()-1; i >=0; i--) {
				NDSchedule schedule = scheduleList.get(i);
				// The sensor_id param must be a String or absent, or the cast throws.
				String tempSensorId = (String) schedule.getAction().getParam(NDScheduleSchema.SCHEDULE_SENSOR_ID);
				if (tempSensorId != null && tempSensorId.equals(sensorId)) {
					scheduleList.remove(schedule);
				} 
			}
		}
	}
	
	/**
	 * Collects every entry with this id and places any parent item at the front. For example, A
	 * (child), B (parent) and C (child) come out as B, A, C.
	 */
	public synchronized List<NDSchedule> getGroupedSchedule(String gatewayId, String scheduleId){

		List<NDSchedule> schedules = new ArrayList<NDSchedule> ();
		
		List<NDSchedule> scheduleList = this.mSchedules.get(gatewayId);
		
		if (scheduleList != null) {
			for (NDSchedule schedule : scheduleList) {
				if (schedule.getId().equals(scheduleId)) {	
					if(this.isParentItem(schedule)){
						schedules.add(0,schedule);
					} else {
						schedules.add(schedule);
					}
				} 
			}
		}
		return schedules;
	}
	
	/**
	 * Returns the first match or null; stored ids must be non-null because equals is called on
	 * them.
	 */
	public synchronized NDSchedule getSchedule(String gatewayId, String scheduleId){

		NDSchedule schedule = null;
		List<NDSchedule> scheduleList = this.mSchedules.get(gatewayId);
		
		if (scheduleList != null) {
			for (NDSchedule tempSchedule : scheduleList) {
				if (tempSchedule.getId().equals(scheduleId)) {		
					schedule = tempSchedule;
					break;
				} 
			}
		}
		return schedule;
	}
	
	/**
	 * Returns a copy that callers may change freely, though it holds the same NDSchedule objects.
	 * An unknown gateway gets an empty entry as a side effect.
	 */
	public synchronized List<NDSchedule> getScheduleList(String gatewayId){
		
		List<NDSchedule> list;
		List<NDSchedule> scheduleList = this.mSchedules.get(gatewayId);
		if(scheduleList==null){
			scheduleList = new ArrayList<NDSchedule>();
			this.mSchedules.put(gatewayId, scheduleList);
		}
		list = new ArrayList<NDSchedule>();
		list.addAll(scheduleList);
		return list;
	}
	
	@Override
	public void onMessageReceived(NDGateway gw, String topic, MqttMessage msg) {			
		// Matches the topic case-insensitively and ignores every other topic.
		if(topic.equalsIgnoreCase(gw.getID() + "/schedulers") && msg!=null){
			this.parseSchedule(gw.getID(), msg.toString());
		}
	}
	
	public void registerChangeListener(ScheduleChangeListener listener){
		
		synchronized (this.mListenersLock){
			if(!this.mListeners.contains(listener))
				this.mListeners.add(listener);
		}
	}
	
	/**
	 * Subscribes to the gateway's schedulers topic at QoS 2 with no-op callbacks. A true result
	 * only means the request was issued on a connected gateway.
	 */
	public boolean reloadSchedule(Context context, String gatewayId) throws MqttException{
		
		AppLog.debugTagged(TAG,"run reload Schedule");
		GatewayManager gManager = GatewayManager.getInstance(context);
		GenericNDGateway gateway = (GenericNDGateway) gManager.getNDGateway(gatewayId);
		
		if (gateway != null && gateway.isConnected()) {
			gateway.getClient().subscribe(new String [] {gatewayId +"/schedulers"},
					 new int []{2}, null, new IMqttActionListener() {
						
						@Override
						public void onSuccess(IMqttToken asyncActionToken) {
						}
						
						@Override
						public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						}
					});
			return true;
		}else{
			return false;
		}
		
	}
	
	public void removeChangeListener(ScheduleChangeListener listener){
		
		synchronized (this.mListenersLock){
			if(listener!=null)
				this.mListeners.remove(listener);
		}
	}
	
	/**
	 * For each id, removes only the first matching entry and skips ids that are not found.
	 */
	public synchronized void removeSchedule(String gatewayId, String[] scheduleArray){

		List<NDSchedule> scheduleList = this.mSchedules.get(gatewayId);
		
		if (scheduleList != null && scheduleArray != null) {
			for (String scheduleId : scheduleArray) {
				for(int i=0; i<scheduleList.size(); i++){
					NDSchedule schedule = scheduleList.get(i);
					if (schedule.getId().equals(scheduleId)) {		
						scheduleList.remove(schedule);
						break;
					} 
				}
			}
		}
		
	}
	
	/**
	 * Detaches from a different previous gateway, then tears down the old parser thread through
	 * stop. It then starts a new thread named after the gateway and registers for its schedulers
	 * topic.
	 */
	public void start(NDGateway gw){
		if(gw==null) return;
		
		// stop the last one
		if(this.mGateway != null && this.mGateway != gw){
			((GenericNDGateway)this.mGateway).removeRawMessageHandler(this);
		}
		// Also removes any earlier registration on this same gateway before the handler is added
		// again below.
		this.stop(gw);
		
		this.mThread = new HandlerThread("scheduler_parser_"+gw.getID());
		this.mThread.start();
		this.mThreadHandler = new Handler(mThread.getLooper());
		this.mGateway = gw;
		
		GenericNDGateway gwImpl = (GenericNDGateway)gw;
		gwImpl.addRawMessageHandler(this, new UndefinedAccessorySupportGatewayImpl.RawMessageTopicFilter(
        		gw.getID() + "/schedulers"));
		
	}
	
	/**
	 * Drops queued parse jobs before quitting the thread, after which parseSchedule discards
	 * messages because the handler is null. Cached schedules are kept.
	 */
	public void stop(NDGateway gw){
		if(this.mThreadHandler != null){
			this.mThreadHandler.removeCallbacksAndMessages(null);
			this.mThreadHandler = null;
		}
		if(this.mThread != null){
			this.mThread.quit();
			this.mThread = null;
		}
		
		if(gw != null){
			GenericNDGateway gwImpl = (GenericNDGateway)gw;
			gwImpl.removeRawMessageHandler(this);
		}
	}

	
	/**
	 * Sends {"scheduler": {"scheduler": [...]}, "type": "set scheduler"}, nesting the wrapper from
	 * getScheduleContent under a second scheduler key. Returns false without sending when the
	 * gateway is unknown or disconnected.
	 */
	public boolean synchronize(Context context, String gatewayId, NDGateway.INDGatewayResultCallback<Void> callback) throws JSONException, MqttException {
		
		GatewayManager gManager = GatewayManager.getInstance(context);
		GenericNDGateway gateway = (GenericNDGateway) gManager.getNDGateway(gatewayId);
		boolean accepted;
		if (gateway != null && gateway.isConnected()) {
			
			// tag type
			JSONObject object = new JSONObject();
			object.put(NDScheduleSchema.SCHEDULER, getScheduleContent(gateway.getID()));
			object.put(NDScheduleSchema.SCHEDULE_CUSTOMISED_TYPE, NDScheduleSchema.ACTION_TYPE);

			AppLog.info(TAG, "synchronize(): "+object.toString());
			gateway.setSchedules(object.toString(), callback);

			accepted = true;
		} else {
			accepted = false;
		}
		return accepted;
	}
	
	class ParserRunnable implements Runnable{
		
		private String gatewayId;
		private String data;

		public ParserRunnable(String gId, String data){
			this.gatewayId = gId;
			this.data =data;
		}
		
		@Override
		public void run()  {
		
			// Holds the instance monitor across the reset and every put, so synchronized readers
			// never see a half-rebuilt list.
			synchronized (ScheduleManagerV2.this) {
			try {
				// The list is cleared before parsing starts, so if the JSON fails part-way, the
				// entries parsed so far stay and no UPDATE is sent.
				resetScheduleData(gatewayId);
				
				JSONObject wrapper = new JSONObject(this.data);
			    
			    // scheduler array
				if( wrapper.has(NDScheduleSchema.SCHEDULER) ){
					JSONArray scheduleArray = wrapper.getJSONArray(NDScheduleSchema.SCHEDULER);
		            for (int i = 0; i < scheduleArray.length(); i++) {
		            	JSONObject obj = scheduleArray.getJSONObject(i);
		            
		            	// id
		            	String id = obj.getString(NDScheduleSchema.SCHEDULE_ID);
		            	// enable
		            	boolean enable = obj.getBoolean(NDScheduleSchema.SCHEDULE_ENABLE);
		            	// schedule
		            	JSONObject scheduleJSON= obj.getJSONObject(NDScheduleSchema.SCHEDULE_DATE);
		    			ScheduleTime time = parseScheduleTime(scheduleJSON);
		            	
		    			// action
		    			JSONObject actionJSON = obj.getJSONObject(NDScheduleSchema.SCHEDULE_ACTION);
		    			ScheduleAction action = parseAction(actionJSON);
		    			
		    			NDSchedule schedule = new NDSchedule();
		    			
		    			schedule.setId(id);
		    			schedule.setEnable(enable);
		    			schedule.setScheduleTime(time);
		    			schedule.setAction(action);
		    			
		    			// extra is optional; without it the schedule's extra map stays null and
		    			// getExtraInfo returns null.
		    			if( obj.has(NDScheduleSchema.SCHEDULE_EXTRA) ){
		    			    JSONObject extraJSON = obj.getJSONObject(NDScheduleSchema.SCHEDULE_EXTRA);
	    					Map<String, Object> extraInfo = parseExtraInfo(extraJSON);
	    					schedule.setExtra(extraInfo);
		    			}else{
		    				AppLog.debugTagged(TAG, "json rawdata not have extra");
		    			}
		    			putSchedule(gatewayId, schedule);
		            }
				}
	            // Also runs when the payload had no scheduler array, which leaves the gateway with
	            // an empty list.
	            sendMessage(gatewayId);
	            
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
		}
	}
	
	/**
	 * Called on mHandler's thread with the ID of the gateway whose list changed.
	 */
	public interface ScheduleChangeListener{
		
		public void onScheduleChanged(String gatewayId);
		
	}
}
