/*
 * Keeps rules in memory as a synchronized map from device or gateway id to a map from rule id to
 * SingleRule. Rules arrive as JSON, from an MQTT message on "<gatewayId>/rules" or through
 * parseRules. A ParserRunnable on the "rules_parser" HandlerThread builds a fresh map and replaces
 * the device's whole entry. It then posts UPDATED to mHandler, which tells each registered
 * listener the device id. Threshold rules are added locally by removing matching rules, generating
 * an id and putting the new rule. getSetRuleContent serialises a device's rules back to JSON with
 * Gson.
 */
package com.mirilin.rulesengine;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.log.AppLog;
import com.google.gson.Gson;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.rulesengine.action.SensorDataAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesManager implements UndefinedAccessorySupportGatewayImpl.IRawMessageHandler {
	   private final String TAG = "RulesManager";
	   /**
	    * Created lazily by getInstance and set back to null by destroy.
	    */
	   static private RulesManager mInstance = null;

    // map gatewayID -> ruleID -> rules
    // 存储所有的规则
    private Map<String, Map<String, SingleRule>> mRules = Collections.synchronizedMap(new HashMap<String, Map<String, SingleRule>>());

	/**
	 * A Handler built with no Looper binds to the Looper of the thread that runs the constructor,
	 * so listener callbacks run on that thread and not on the parser thread. Constructing on a
	 * thread without a Looper throws.
	 */
	private Handler mHandler;
	private List<RulesChangeListener> mListener;
	private HandlerThread mThread;
	/**
	 * Posts parse jobs to the single worker Looper, so they run one at a time in the order they
	 * were posted.
	 */
	private Handler mThreadHandler;
	private final String DEVICE_UID = "device_uid";

	public RulesManager() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case UPDATED:
					String deviceUid = msg.getData().getString(DEVICE_UID);
					// An UPDATED message without a device id is dropped and no listener is called.
					if (deviceUid == null || deviceUid.isEmpty() ) {
						return;
					}

					for (RulesChangeListener l : mListener) {
						l.onRulesUpdated(deviceUid);
					}
					break;
				}
			}
		};
		mThread = new HandlerThread("rules_parser");
		// The thread must be started before getLooper(), which returns null for a thread that is
		// not alive.
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		mListener = new ArrayList<>();
	}

	/**
	 * Turns one device's rules JSON into a new map and installs it. This replaces all previous
	 * rules for that device, including any added through putRule.
	 */
	private class ParserRunnable implements Runnable {

		private String device_uid;
		private String rules;

		public ParserRunnable(final String devUid, final String rules) {
			this.device_uid = devUid;
			this.rules = rules;
		}

		@Override
		public void run() {
			try {
				Gson gson = new Gson();
				// Rules are built in a separate map, so a JSONException anywhere before the
				// install leaves the old rules untouched and sends no update.
				Map<String, SingleRule> tmp = new HashMap<>();
				AppLog.debugTagged(TAG, "ParserRunnable::run(): " + rules);
				// This still reads the rules string field, because the local array of the same
				// name is declared only on the next line.
				JSONObject jsonRules = new JSONObject(rules);
				// When "rules" is missing or not an array this is null, and an empty map is still
				// installed, which clears the device's rules.
				JSONArray rules = jsonRules.optJSONArray("rules");
				if (rules != null) {

					for (int i = 0; i < rules.length(); i++) {
						JSONObject jRule = rules.getJSONObject(i);
						AppLog.debugTagged(TAG, "rule: " + jRule.toString());
						SingleRule rule = new SingleRule();
						// Required fields are read with getString and getJSONObject, so one
						// missing field throws and aborts the whole parse, not just this rule.
						rule.setRuleId(jRule.getString("id"));

						//get trigger object
						JSONObject jtrigger = jRule.getJSONObject("trigger");

						// parse the extra parameters
						JSONObject jextra = jtrigger.getJSONObject("extra");

						String sensorId = jtrigger.getString("sensor_id");
						String servType = jtrigger.getString("service_type");
						String charType = jtrigger.getString("charact_type");

						Trigger trigger = new Trigger(sensorId, servType,
								charType);
						JSONObject jExtra =
							jtrigger.getJSONObject("extra");
						String opt =
							jExtra.getString("operator");
						trigger.setOperator(opt);

						// |mode|
						JSONObject jmode = jextra.getJSONObject("mode");
						// An unknown mode type leaves tmode null, and the trigger keeps whatever
						// mode it had by default.
						RuleSchema.TRIGGER_MODES tmode = null;
						String temp = jmode.getString("type");
						if (temp.equals(RuleSchema.IN_STATE)) {
							tmode = RuleSchema.TRIGGER_MODES.IN_STATE;
						} else if (temp.equals(RuleSchema.ONCE)) {
							tmode = RuleSchema.TRIGGER_MODES.ONCE;
						} else if (temp.equals(RuleSchema.ALWAYS)) {
							tmode = RuleSchema.TRIGGER_MODES.ALWAYE;
						}
						if (tmode != null) {
							trigger.setMode(tmode);
						}
						String reason
							= jextra.getString("trigger_reason");
						trigger.setReason(reason);
						JSONArray triggerValues = jtrigger.getJSONArray("value");
						for (int j = 0; j < triggerValues.length(); j++) {
							JSONObject triggerV = triggerValues.getJSONObject(j);
							// Only the first key of each value object is used, so {"GT": 30}
							// becomes a TriggerValue with type "GT" and value 30; any further keys
							// are ignored.
							String ttype = triggerV.keys().next();
							TriggerValue tv = new TriggerValue(ttype, triggerV.get(ttype));
							trigger.addValue(tv);
						}

						rule.setTrigger(trigger);

						JSONArray jaction = jRule.getJSONArray("action");

						for (int j = 0; j < jaction.length(); j++) {
							JSONObject rAction = jaction.getJSONObject(j);
							AppLog.debugTagged(TAG, "action: " + rAction.toString());
							String atype = rAction.getString("type");
							SensorDataAction action = new SensorDataAction(atype);
							String oMode = rAction.getString(RuleSchema.OVERRIDE_MODE);
							action.setOverrideMode(oMode);
							JSONObject params = rAction.getJSONObject(RuleSchema.PARAMS);
							String operator = params.getString(RuleSchema.OPERATOR);
							action.putParams(RuleSchema.OPERATOR, operator);
							List<Map<String, Object>> aValues = new ArrayList<>();
							JSONArray jvalues = params.getJSONArray(RuleSchema.VALUE);
							// getJSONArray throws when the key is missing, so this guard only
							// matters for an empty array, which leaves the VALUE param unset.
							if (jvalues != null && jvalues.length() > 0) {
								for (int k = 0; k < jvalues.length(); k++) {
									JSONObject jv = jvalues.getJSONObject(k);
									Iterator<String> keys = jv.keys();
									// Each key becomes its own single-entry map, so {"a":1,"b":2}
									// yields the two maps {a:1} and {b:2}.
									while (keys.hasNext()) {
										Map<String, Object> m = new HashMap<>();
										String key = keys.next();
										Object v = jv.get(key);
										m.put(key, v);
										AppLog.debugTagged(TAG, "action value: " + key + ":" + v);
										aValues.add(m);
									}
								}
								action.putParams(RuleSchema.VALUE, aValues);
							}
							rule.addAction(action);
						}

						// When two rules share an id, the later one replaces the earlier.
						tmp.put(rule.getRuleId(), rule);
					}
				}

				// Swaps in the whole map at once. The inner map is a plain HashMap, unlike the
				// synchronized outer map.
				RulesManager.this.mRules.put(device_uid, tmp);

				Message message = mHandler.obtainMessage(UPDATED);
				Bundle b = new Bundle();
				b.putString(DEVICE_UID, device_uid);
				message.setData(b);
				// Listeners are called only through mHandler, on its thread, after the new rules
				// are in place.
				mHandler.sendMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	private final int UPDATED = 449;

	/**
	 * Transform the action map to {@code JSONArray}
	 * @param actions action type mapped to its parameters
	 * @return the actions as JSON, or null if there are none
	 * @throws JSONException
	 */
	private JSONArray actionToJSON(
			Map<String, Map<String, Object>> actions)
					throws JSONException {
		// An empty action map returns null rather than an empty array.
		if (!actions.isEmpty()) {
			JSONArray jActions = new JSONArray();

			for (Map.Entry<String, Map<String, Object>> entry : actions.entrySet()) {
				JSONObject jAction = new JSONObject();
				jAction.put("type", entry.getKey());
				if (entry.getValue() != null) {
					JSONObject tmp = new JSONObject();
					for (Map.Entry<String, Object> params : entry.getValue()
							.entrySet()) {
						// A Map param becomes an array of single-entry objects, so
						// {"min":1,"max":5} gives [{"min":1},{"max":5}]. Empty maps are skipped.
						// Non-empty map values must be HashMap instances because of the cast
						// below.
						if (params.getValue() instanceof Map) {
							if(((Map) params.getValue()).isEmpty()) {
								continue;
							}
							JSONArray extras = new JSONArray();
							for (Map.Entry<String, Object> param : ((HashMap<String, Object>) params.getValue()).entrySet()) {
								JSONObject t = new JSONObject();
								t.put(param.getKey(), param.getValue());
								extras.put(t);
							}
							tmp.put(params.getKey(), extras);
						} else {
							tmp.put(params.getKey(), params.getValue());
						}
					}
					jAction.put("params", tmp);
				}
				jActions.put(jAction);
			}
			return jActions;
		}
		return null;
	}

	/**
	 * Convert the extra parameters to {@code JSONObject}.
	 *
	 * @param extras
	 * @param param
	 * @return the extras as JSON, or null if {@code extras} is null
	 * @throws JSONException
	 */
	private JSONObject extrasToJSON(final Map<String, Object> extras,
			final Map<String, Object> param) throws JSONException {
		if (extras != null) {
			JSONObject extra = new JSONObject();
			for (Map.Entry<String, Object> entry : extras.entrySet()) {
				extra.put(entry.getKey(), entry.getValue());
			}

			// action params in extras object
			if (param != null && !param.isEmpty()) {
				JSONObject params = new JSONObject();
				for (Map.Entry<String, Object> entry : param.entrySet()) {
					params.put(entry.getKey(), entry.getValue());
				}
				extra.put("params", params);
			}
			return extra;
		}
		return null;
	}

	/**
	 * Ids take the form sensorId|typeName|index, where typeName comes from the characteristic type
	 * and the index from getRuleIDIndex.
	 */
	private String genRuleId(final String gatewayId,
			final String sensorId, final String serviceType, final String charactType) {
		String prefix = sensorId + "|" + toTypeName(serviceType, charactType);
        // index suffix for rule id
		return prefix + "|" + getRuleIDIndex(gatewayId, prefix);
	}

	/**
	 * The first call creates the instance, so it must run on a thread with a Looper.
	 */
	static public RulesManager getInstance() {
		if (RulesManager.mInstance == null) {
			RulesManager.mInstance = new RulesManager();
        	}
		return RulesManager.mInstance;
    }

	/**
	 * Scans this gateway's rule ids that start with prefix and splits each one on "|". For ids
	 * with at least four parts, it parses the fourth part as an integer. It returns the largest
	 * such value plus one, or 0 when no id qualifies. A fourth part that is not numeric throws
	 * NumberFormatException.
	 */
	private int getRuleIDIndex(final String gatewayId,
			final String prefix) {
		Map<String, SingleRule> tmp = mRules.get(gatewayId);

		int maxIndexValue = -1;
		if(tmp != null) {
			// iterate all the rules id for gateway, find the max index value
			for(String ruleId : tmp.keySet()) {
				AppLog.silent(TAG, ruleId);
				if(ruleId.startsWith(prefix)) {
					// String.split takes a regular expression, so the pipe must be escaped.
					String[] words = ruleId.split("\\|");
					if(words.length >= 4) {
						int indexValue = Integer.valueOf(words[4 - 1]);
						if(indexValue > maxIndexValue) {
							maxIndexValue = indexValue;
						}
					}
				}
			}
		}
		return maxIndexValue + 1;
    }

	/**
	 * Copies the top-level keys only; nested values stay as JSONObject or JSONArray, and null
	 * input returns null.
	 */
	private Map<String, Object> parseExtraParams(JSONObject jparams) throws JSONException {
		if(jparams != null) {
			Map<String, Object> params = new HashMap<>();
			Iterator<String> keys = jparams.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				Object value = jparams.get(key);
				params.put(key, value);
			}

			return params;
		}
		return null;
	}

	/**
	 * Receives raw messages from the gateway and parses those on the
	 * gateway's "/rules" topic.
	 * 
	 * @param gateway
	 * @param topic
	 * @param message
	 */
	@Override
	public void onMessageReceived(final NDGateway gateway, final String topic, final MqttMessage message) {
        // The topic is compared case-insensitively with "<gatewayId>/rules" and other topics are
        // ignored. Parse errors happen later on the worker thread, so this catch does not see
        // them.
        if (topic.equalsIgnoreCase(gateway.getID() + "/rules")) {
            try {
                parseRules(gateway.getID(), message.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	private void putRule(String gatewayId, SingleRule rule) {
		Map<String, SingleRule> tmp = mRules.get(gatewayId);
		// Creates the device's rule map on first use.
		if (tmp == null) {
			tmp = new HashMap<String, SingleRule>();
			mRules.put(gatewayId, tmp);
		}

		tmp.put(rule.getRuleId(), rule);
		AppLog.debugTagged(TAG, "putRule(): " + gatewayId + ", " + rule.getRuleId() + ":" + rule);
	}

	/**
	 * Remove all rules for specify attribute with given {@code gatewayId},
	 * {@code sensorId}, {@code serviceType} and {@code
	 * charactType}.
	 *
	 * @param gatewayId the gateway ID
	 * @param sensorId the sensor ID
	 * @param servType the service type
	 * @param charType the characteristic type
	 * @return the count of removed rules of specified gateway and sensor
	 */
	private int removeRules(String gatewayId, String sensorId, String servType, String charType) {
		// This string is used only in the log line.
		String ruleId = sensorId + "|" + servType.toLowerCase() + "|" + charType.toLowerCase();
		Map<String, SingleRule> tmp = mRules.get(gatewayId);
		int count = 0;
		if (tmp != null && !tmp.isEmpty()) {
			// Entries are removed through the iterator so the map can change while it is being
			// iterated.
			for (Iterator<Map.Entry<String, SingleRule>> it = tmp.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, SingleRule> entry = it.next();
				SingleRule rule = entry.getValue();
				Trigger trigger = rule.getTrigger();
				// The service type, characteristic type and sensor id are each compared
				// case-insensitively with the trigger's fields.
				if (trigger.getServiceType().equalsIgnoreCase(servType)
						&& trigger.getCharactType().equalsIgnoreCase(charType)
						&& trigger.getSensorId().equalsIgnoreCase(sensorId)) {
					it.remove();
					count++;
				}
			}
		}
		AppLog.debugTagged(TAG, "removeRules(): " + ruleId + ", count = " + count);
		return count;
	}

	/**
	 * Only charactType decides the name; serviceType is not consulted, and an unknown type gives
	 * "", so the id prefix becomes "sensorId|".
	 */
	private String toTypeName(String serviceType, String charactType) {
		if ("10".equalsIgnoreCase(charactType)) {
			return "humidity";
		} else if ("11".equalsIgnoreCase(charactType)) {
			return "temperature";
		} else if ("de11".equalsIgnoreCase(charactType)) {
			return "instant_energy";
		} else {
			return "";
		}
	}

	/**
	 * Parse JSON array of values to {@link JSONArray}.
	 * <p>
	 *
	 * @param values the map of values which parse to JSONArray
	 * @return the value parsed by JSONArray
	 * @throws JSONException if there is an error parsing the values
	 */
	private JSONArray valuesToJSON(Map<String, Object> values) throws JSONException {
		// Each entry becomes its own single-key object in the array; null input returns null.
		if(values != null) {
			JSONArray jValues = new JSONArray();

			for(Map.Entry<String, Object> entry : values.entrySet()) {
				JSONObject jValue = new JSONObject();
				jValue.put(entry.getKey(), entry.getValue());
				jValues.put(jValue);
			}

			return jValues;
		}

		return null;
	}

	/**
	 * Add temperature threshold outside rule which rule id is internal omitted.
	 * Same to add humidity threshold outside rule.
	 *
	 * @param gatewayId the gateway ID
	 * @param sensorId the sensor ID
	 * @param fromTemp the lower temperature threshold
	 * @param toTemp the higher temperature threshold
	 * @see #addhumidityThresholdOutSide(String, String, int, int)
	 */
	public void addTempThresholdOutSide(String gatewayId, String sensorId, int fromTemp, int toTemp) {
		AppLog.debugTagged(TAG, "addTempThresholdOutSide(): " + sensorId);
		// Matching rules are removed before the id is generated, so the index is computed only
		// over the rules that remain.
		removeRules(gatewayId, sensorId, "ff01", "11");
		String ruleId = genRuleId(gatewayId, sensorId, "ff01", "11");
		SingleRule nr = RulesUtil.temperaturOutSide(sensorId, fromTemp,
				toTemp);
		nr.setRuleId(ruleId);
		AppLog.debugTagged(TAG, nr.getRuleId());
		putRule(gatewayId, nr);
	}

	/**
	 * Add humidity threshold outside rule which rule id is internal omitted.
	 *
	 * @see #addTempThresholdOutSide(String, String, int, int)
	 */
	public void addhumidityThresholdOutSide(String gatewayId, String sensorId, int fromHumidity, int toHumindity) {
		AppLog.silent(TAG, "addhumidityThresholdOutSide(): " + sensorId);
		// Uses the same flow as the temperature rule, with characteristic "10", which toTypeName
		// maps to "humidity".
		removeRules(gatewayId, sensorId, "ff01", "10");
		String ruleId = genRuleId(gatewayId, sensorId, "ff01", "10");
		SingleRule nr = RulesUtil.humidityOutSide(sensorId, fromHumidity,
				toHumindity);

		nr.setRuleId(ruleId);
		putRule(gatewayId, nr);
	}

	public void clearListener() {
		if (mListener != null) mListener.clear();
	}

	public void destroy() {
		if (mThread != null) {
			// quit() stops the worker Looper and discards pending parses; later posts to
			// mThreadHandler are not run. getInstance then creates a new manager with a new
			// thread.
			mThread.quit();
		}

		RulesManager.mInstance = null;
	}

	/**
	 * The sensor id must match exactly, while the service and characteristic types match ignoring
	 * case. The list holds the stored SingleRule objects themselves. A device with no rules gives
	 * an empty list.
	 */
	public List<SingleRule> getRules(String gatewayId, String sensorId, String serviceType, String charactType) {
		List<SingleRule> singleRules = new ArrayList<>();
		Map<String, SingleRule> rules = mRules.get(gatewayId);

		Log.d("RulesManager", "getRules: " + gatewayId);

		if(rules != null) {
			Log.d("RulesManager", "getRules: size= " + rules.size());

			for(Map.Entry<String, SingleRule> entry : rules.entrySet()) {
				SingleRule single = entry.getValue();

				if(single.getSensorId().equals(sensorId)) {
					if(single.getTrigger().getServiceType().equalsIgnoreCase(serviceType)
							&& single.getTrigger().getCharactType().equalsIgnoreCase(charactType)) {
						singleRules.add(single);
					}
				}
			}
		}

		return singleRules;
	}

	/**
	 * Each rule goes through Gson and is then reparsed into a JSONObject. A device with no rules
	 * gives an empty object with no "rules" key.
	 */
	public JSONObject getSetRuleContent(String ndId) throws JSONException {
		Gson gson = new Gson();
		JSONObject jContent = new JSONObject();
		JSONArray rules = new JSONArray();

		AppLog.debugTagged(TAG, "getSetRuleContent(): " + ndId);
        Map<String, SingleRule> userRules = mRules.get(ndId);
		if (null == userRules) {
			AppLog.debugTagged(TAG, "getSetRuleContent:userRules NULL");
		}
        if (null != userRules) {
            for (SingleRule rule : userRules.values()) {
                JSONObject jsonObj = new JSONObject(gson.toJson(rule, SingleRule.class));
					rules.put(jsonObj);
            }
            jContent.put("rules", rules);
		}

		AppLog.debugTagged(TAG, "getSetRuleContent(): " + jContent.toString());

		return jContent;
	}

	/**
	 * Parse the rules JSON of a device on the worker thread.
	 *
	 * @param devUid
	 * @param rules
	 */
	public void parseRules(final String devUid, final String rules) {
		// A null id, or a null or empty string, is ignored. Parsing is asynchronous, so the rules
		// are not ready when this returns and listeners hear of them later.
		if (devUid == null || TextUtils.isEmpty(rules)) {
			AppLog.debugTagged(TAG, "not doing parse rules");
			return;
		}

		AppLog.debugTagged(TAG, "start parse rules");
		mThreadHandler.post(new ParserRunnable(devUid, rules));
	}

	public void pause() {
	}

	public void registerListener(RulesChangeListener l) {
		// contains uses equals, so a listener already in the list is not added twice.
		if (!mListener.contains(l)) {
			mListener.add(l);
		}
	}

	/**
	 * Remove rule with provided <code>ruleId</code>.
	 * 
	 * @param gatewayId
	 * @param ruleId
	 * @return always 0
	 */
	public int removeRule(String gatewayId, String ruleId) {
		// Removes by exact rule id; a missing gateway or id is ignored, and the return value is
		// always 0.
		Map<String, SingleRule> tmp = mRules.get(gatewayId);
		if (tmp != null) {
			tmp.remove(ruleId);
		}
		return 0;
	}

	public void resume() {
	}

	public void unregisterListener(RulesChangeListener l) {
		if (mListener != null) {
			mListener.remove(l);
		}
	}

	/**
	 * onRulesUpdated is called on mHandler's thread after a parse installs rules for devUid;
	 * putRule and the remove methods do not call it.
	 */
	public interface RulesChangeListener {
		public void onRulesUpdated(String devUid);
	}
}
