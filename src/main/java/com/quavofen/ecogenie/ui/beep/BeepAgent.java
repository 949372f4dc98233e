/*
 * Bridges an NDBeep device and the UI in both directions. Each outgoing command is a JSON object
 * with "type" set to "Beep-HTIR", an "action" and optional fields, sent as a string through
 * device.controlBeep together with the caller's callback. Incoming messages go through
 * processMessage, which dispatches on "action", caches the bridle key map and calls every
 * registered listener directly. The device must be set through the constructor or setDevice before
 * any command, because each command dereferences it.
 */
package com.quavofen.ecogenie.ui.beep;

import com.quavofen.ecogenie.ui.beep.cursor.ListCursor;
import com.mirilin.lib.accessory.device.NDAccessory.INDAccessoryResultCallback;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.AppLog;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** BeepAgent is responsible for processing the messages received from the beep device and
 *  notifying its listeners. */
public class BeepAgent {

	/**
	 * Every callback runs synchronously on the thread that called processMessage, with listeners
	 * called in the order they were added.
	 */
	public interface BeepAgentListener {

		void onBridleChanged(BridleKeyMap keyMap);

		void onCandidateList(ListCursor cursor);

        void onKeyLearned(final int index, final int value);

		void onBrandList(final int state, final List<String> brands);

		void onBrandModelList(final int state, final String brand, final Map<String, Object> cursorMap);

        void onAirconControlAck(final String key, final int value);

	}

	/**
	 * Stays null until a "bridle-device-id" message arrives, and each later such message replaces
	 * it.
	 */
	private BridleKeyMap bridleKeyMap;
	private List<BeepAgentListener> listeners;
    private NDBeep device;

    public BeepAgent(NDBeep device) {
        this.device = device;
        listeners = new ArrayList<BeepAgentListener>();
    }

	/**
	 * The map passed here is never null: fromJson either returns a map or throws before this is
	 * reached.
	 */
	private void notifyKeyMapLoaded() {
        for (BeepAgentListener listener : listeners) {
			listener.onBridleChanged(bridleKeyMap);
		}
    }

    public void setDevice(NDBeep device) {
        this.device = device;
    }

	public final BridleKeyMap getKeyMap() {
		return bridleKeyMap;
	}

	/**
	 * Returns false while no key map has been received.
	 */
	public boolean hasUnknownDevice() {
		if (bridleKeyMap != null) {
			return bridleKeyMap.isUnknownDevice();
		} else {
			return false;
		}
	}

	/**
	 * Returns -1 as the value for "no key map yet".
	 */
	public int getBridleDeviceId() {
		if (bridleKeyMap != null) {
			return bridleKeyMap.getBridleDeviceId();
		} else {
			return -1;
		}
	}

    /**
     * Example: learningTime 30 sends {"type":"Beep-HTIR","action":"learn-by-identify","value":30}.
     */
    public void learnByIdentify(int learningTime, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "learn-by-identify");
        command.put("value", learningTime);
        device.controlBeep(command.toString(), callback);
    }

	/** Parses a message from the Beep device, notifies the listeners and returns its action. */
	public String processMessage(final String jsonMsg) throws JSONException {
		// Malformed JSON or a missing "action" throws JSONException before any state changes or
		// any listener is called.
		JSONObject jsonObject = new JSONObject(jsonMsg);
		String action = jsonObject.getString("action");
		if ("bridle-device-id".equals(action)) {
			// The field is assigned only if parsing succeeds, so a bad message keeps the previous
			// map.
			bridleKeyMap = BridleKeyMap.fromJson(jsonMsg);
			notifyKeyMapLoaded();
			AppLog.info("BeepAgent", "Bridle: " + jsonMsg);
		} else if ("learn-by-identify".equals(action)) {
			JSONArray jsonArray;
			List<Integer> candidateList;
			if (jsonObject.has("candidate_list")) {
				candidateList = new ArrayList<Integer>();
				jsonArray = jsonObject.getJSONArray("candidate_list");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						candidateList.add(jsonArray.getInt(i));
					}
				}
				// The message's "value" becomes the cursor index, and the parsed integers become
				// the candidates.
				notifyCandidateList(jsonObject.getInt("value"), candidateList);
			} else {
				// With no candidate list, a "key" field means a key was learned. For example,
				// value 2 with key 17 calls onKeyLearned(2, 17). Without "key", listeners get a
				// cursor whose list is null.
				if (jsonObject.has("key")) {
					notifyKeyLearned(jsonObject.getInt("value"), jsonObject.getInt("key"));
				} else {
					notifyCandidateList(jsonObject.getInt("value"), null);
				}
			}
		} else if ("control-key-map".equals(action)) {

		} else if ("query-brand".equals(action)) {
			final int queryBrandState = jsonObject.getInt("value");
			List<String> brandList = new ArrayList<String>();
			// Only state 3 reads "brand_list". For any other state, listeners still get called,
			// with an empty list rather than null.
			if (3 == queryBrandState) {
				if (jsonObject.has("brand_list")) {
					final JSONArray jsonBrandList = jsonObject.getJSONArray("brand_list");
					for (int i = 0; i < jsonBrandList.length(); i++) {
						final String brand = jsonBrandList.getString(i);
						brandList.add(brand);
					}
				}
			}
			notifyBrandQueryResult(queryBrandState, brandList);
		} else if ("query-by-brand".equals(action)) {
			final int queryByBrandState = jsonObject.getInt("value");
			Map<String, Object> cursorMap;
			JSONArray cursorJsonArray;
			// Listeners hear of a brand query result only in state 3; any other state returns the
			// action and notifies nobody.
			if (3 == queryByBrandState) {
				// optString yields an empty string when "brand_name" is absent.
				final String brand = jsonObject.optString("brand_name");
				cursorMap = new HashMap<String, Object>();
				List<Integer> candidateList;
				if(jsonObject.has("candidate_list")) {
					candidateList = new ArrayList<Integer>();
					cursorJsonArray = jsonObject.getJSONArray("candidate_list");
					if (cursorJsonArray != null) {
						for (int i = 0; i < cursorJsonArray.length(); i++) {
							candidateList.add(cursorJsonArray.getInt(i));
						}
					}
					// The map gets only the keys present in the message, so a reply that carries
					// only "model_list" produces a one-entry map.
					cursorMap.put("candidate_list", candidateList);
				}

				List<String> modelList;
				if(jsonObject.has("model_list")) {
					modelList = new ArrayList<String>();
					cursorJsonArray = jsonObject.getJSONArray("model_list");
					if (cursorJsonArray != null) {
						for (int i = 0; i < cursorJsonArray.length(); i++) {
							modelList.add(cursorJsonArray.getString(i));
						}
					}
					cursorMap.put("model_list", modelList);
				}

				List<String> remoteList;
				if(jsonObject.has("remote_list")) {
					remoteList = new ArrayList<String>();
					cursorJsonArray = jsonObject.getJSONArray("remote_list");
					if (cursorJsonArray != null) {
						for (int i = 0; i < cursorJsonArray.length(); i++) {
							remoteList.add(cursorJsonArray.getString(i));
						}
					}
					cursorMap.put("remote_list", remoteList);
				}
				notifyBrandModelList(queryByBrandState, brand, cursorMap);
			}
		} else if ("air-conditioner-power".equals(action) || "air-conditioner-temperature".equals(action)
				|| "air-conditioner-mode".equals(action) || "air-conditioner-volume".equals(action)) {
			// The action string itself is passed as the key, so a listener can tell which of the
			// four settings was acknowledged.
			notifyAirconControl(action, jsonObject.getInt("value"));
		}
		// Actions that are not recognised are still returned, but they change no state and notify
		// nobody.
		return action;
	}

    public void queryBrand(INDAccessoryResultCallback callback ) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "query-brand");
        AppLog.info("BeepAgent", "queryBrand(): " + command.toString());
        device.controlBeep(command.toString(), callback);
    }

    public void queryByBrand( String brand, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "query-by-brand");
        command.put("brand_name", brand);
        AppLog.info("BeepAgent", "queryByBrand(): " + command.toString());
        device.controlBeep(command.toString(), callback);
    }

    /**
     * The "value" field is always 1 for this confirmation.
     */
    public void confirmByBrandRemote( String brand, String remote, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "confirm-by-brand-remote");
        command.put("brand_name", brand);
        command.put("remote_name", remote);
        command.put("value", 1);
        AppLog.info("BeepAgent", "confirmByRemote(): " + command.toString());
        device.controlBeep(command.toString(), callback);
    }

    /**
     * Example: sendControl("air-conditioner-mode", 3, cb) sends
     * {"type":"Beep-HTIR","action":"air-conditioner-mode","value":3}. If the device answers with
     * one of the four air-conditioner actions, processMessage reports it through
     * onAirconControlAck.
     */
    public void sendControl(String action, int value, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", action);
        command.put("value", value);

        AppLog.info("BeepAgent", "sendControl(): " + command.toString());
        device.controlBeep(command.toString(), callback);
    }

	private void notifyBrandQueryResult(final int state, final List<String> brandList) {
		for (final BeepAgentListener listener : listeners) {
			AppLog.debugTagged("BeepAgent", "onQueryByBrandStateChanged");
			listener.onBrandList(state, brandList);
		}
	}

    /**
     * Uses the same action as learnByIdentify but sends "brand_name" in place of "value". The log
     * line is written only after controlBeep returns.
     */
    public void learnByIdentity(String brand, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "learn-by-identify");
        command.put("brand_name", brand);
        device.controlBeep(command.toString(), callback);
        AppLog.info("BeepAgent", "learnByIdentity(): " + command.toString());
    }

    /**
     * Sends the "learn-by-key" action with value 0, and only logs once the send has returned.
     */
    public void interruptLearning(INDAccessoryResultCallback callback) throws JSONException {

        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "learn-by-key");
        command.put("value", 0);
        device.controlBeep(command.toString(), callback);
        AppLog.info("BeepAgent", "interruptLearning(): " + command.toString());
    }

	/**
	 * Builds the same command shape as sendControl; only the log label differs.
	 */
	public void confirmCandidate(String action, int value, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", action);
        command.put("value", value);
        AppLog.info("BeepAgent", "confirmCandidate(): " + command.toString());
        device.controlBeep(command.toString(), callback);
    }
    /** Confirms the brand and model selected for the Beep device.
     *  */
    public void confirmByBrandModel(String brand, String model, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "confirm-by-brand-model");
        command.put("brand_name", brand);
        command.put("model_name", model);
        command.put("value", 1);
        AppLog.info("BeepAgent", "confirmByModel(): " + command.toString());
        device.controlBeep(command.toString(), callback);
    }

	/**
	 * "reset" is always 1 here, whereas bridleDeviceWithModel lets the caller choose it.
	 */
	public void bridleDeviceId(int deviceId, INDAccessoryResultCallback callback) throws JSONException, MqttException {
		JSONObject command = new JSONObject();
		command.put("type", "Beep-HTIR");
		command.put("action", "bridle-device-id");
		command.put("value", deviceId);
        command.put("reset", 1);
        device.controlBeep(command.toString(), callback);
    }

    public void bridleDeviceWithModel(long deviceId, String modelName, boolean reset, INDAccessoryResultCallback callback) throws JSONException, MqttException {
        JSONObject command = new JSONObject();
        command.put("type", "Beep-HTIR");
        command.put("action", "bridle-device-id");
        // The id is a long here, whereas bridleDeviceId takes an int.
        command.put("value", deviceId);
        command.put("model_name", modelName);
        // true becomes 1 and false becomes 0.
        command.put("reset", reset ? 1 : 0);

        device.controlBeep(command.toString(), callback);
    }

	public void addListener(final BeepAgentListener listener) {
		// Duplicates are detected with equals, so each listener receives each event at most once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private void notifyCandidateList(final int index, final List<Integer> candidateList) {
		// One cursor instance is shared by all listeners.
		final ListCursor cursor = new ListCursor(index, candidateList);
        for (final BeepAgentListener listener : listeners) {
			listener.onCandidateList(cursor);
		}
	}

	private void notifyKeyLearned(final int index, final int key) {
		for (final BeepAgentListener listener : listeners) {
			listener.onKeyLearned(index, key);
		}
	}

    private void notifyBrandModelList(final int state, final String brand, final Map<String, Object> cursorMap) {
        for (final BeepAgentListener listener : listeners) {
            AppLog.debugTagged("BeepAgent", "onQueryByBrandStateChanged");
            listener.onBrandModelList(state, brand, cursorMap);
        }
    }

    private void notifyAirconControl(final String key, final int value) {
        for (final BeepAgentListener listener : listeners) {
            AppLog.debugTagged("BeepAgent", "onAirconControlAck");
            listener.onAirconControlAck(key, value);
        }
    }

}
