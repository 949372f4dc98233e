/*
 * Extends the base gateway with two extra paths: notifiers for undefined accessories, and fan-out
 * of raw MQTT messages to registered handlers. Handlers are registered with an optional topic
 * filter and kept in a list plus a handler-to-filter map, both guarded by one lock. An arriving
 * raw message is posted to the callback handler. On that handler, each handler whose filter lists
 * the exact topic, or which has no filter, is called in registration order.
 */
package com.mirilin.lib.internal.gateway.impl.mirilin;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.NDUndefinedAccessory;
import com.mirilin.lib.internal.accessory.handler.UndefinedAccessoryActionHandler;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.mqtt.notifier.BaseNotifier;
import com.mirilin.lib.internal.mqtt.notifier.UndefinedAccessoryNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public abstract class UndefinedAccessorySupportGatewayImpl
        extends NDGatewayImpl
        implements UndefinedAccessoryActionHandler {

    /**
     * Holds a de-duplicated list of topic strings. Matching uses String.equals, so a filter entry
     * such as "a/+" only matches a topic that is literally "a/+". Adds and removes lock on the
     * filter object itself.
     */
    public static class RawMessageTopicFilter {
        final List<String> topics;

        public RawMessageTopicFilter(String topic) {
            topics = new ArrayList<>();
            addTopic(topic);
        }

        /**
         * Duplicates in the array collapse, so {"a", "b", "a"} yields [a, b].
         */
        public RawMessageTopicFilter(String[] topicsArray) {
            topics = new ArrayList<>();
            for (String topic : topicsArray) {
                addTopic(topic);
            }
        }

        public void addTopic(String topic) {
            synchronized(this) {
                if (! this.topics.contains(topic)) {
                    this.topics.add(topic);
                }
            }
        }

        /**
         * Returns the internal list itself, not a copy, so iteration by a caller happens outside
         * the filter's own lock.
         */
        public List<String> getTopics() {
            return this.topics;
        }

        /**
         * Removes every entry equal to topic; since addTopic keeps at most one copy, this is
         * normally a single entry.
         */
        public void removeTopic(String topic) {
            synchronized(this) {
                Iterator<String> iter = this.topics.iterator();
                while(iter.hasNext()) {
                    String t = iter.next();
                    if (t.equals(topic)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    public static interface IRawMessageHandler {
        void onMessageReceived(NDGateway gateway, String topic, MqttMessage message);
    }

    /**
     * Guards rawMessageHandlerList and rawMessageFilterMap together, so a handler and its filter
     * are added or removed as a pair.
     */
    private final Object lock = new Object();
    private final List<IRawMessageHandler> rawMessageHandlerList = new ArrayList<IRawMessageHandler>();
    private final HashMap<IRawMessageHandler, RawMessageTopicFilter> rawMessageFilterMap = new HashMap<>();
    /**
     * Created on the first request for an undefined accessory and then shared by all of them.
     */
    private UndefinedAccessoryNotifier mUndefinedAccessoryNotifier;

    /**
     * A null filter means the handler receives every raw message regardless of topic.
     */
    public void addRawMessageHandler(IRawMessageHandler handler, RawMessageTopicFilter filter) {
        synchronized(this.lock) {
            rawMessageHandlerList.add(handler);
            rawMessageFilterMap.put(handler, filter);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        rawMessageHandlerList.clear();
        rawMessageFilterMap.clear();
    }

    @Override
    protected BaseNotifier getNotifier(NDAccessory accessory) {
        // Whatever notifier the base class provides takes priority. Only when it returns null and
        // the accessory is an NDUndefinedAccessory does this fall back to the shared undefined
        // notifier; a null accessory or any other type yields null.
        BaseNotifier notifier  = super.getNotifier(accessory);
        if (notifier == null) {
            if (accessory != null) {
                if (accessory instanceof NDUndefinedAccessory) {
                    if (this.mUndefinedAccessoryNotifier == null) {
                        this.mUndefinedAccessoryNotifier = new UndefinedAccessoryNotifier();
                    }
                    notifier = this.mUndefinedAccessoryNotifier;
                }
            }
        }
        return notifier;
    }

    public void notifyRawMessageArrived(final String topic, final MqttMessage mqttmessage) {

        // Deliver on the callback handler to each handler whose filter contains the topic,
        // or to every handler that has no filter.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Handlers run while lock is held, so registration or removal from another thread
                // waits until this delivery pass ends.
                synchronized(lock) {
                    for (IRawMessageHandler handler : rawMessageHandlerList) {
                        if (handler == null) {
                            continue;
                        }
                        synchronized (rawMessageFilterMap) {
                            RawMessageTopicFilter filter = rawMessageFilterMap.get(handler);
                            if (filter != null) {
                                for (String t : filter.getTopics()) {
                                    if (t.equals(topic)) {
                                        handler.onMessageReceived(UndefinedAccessorySupportGatewayImpl.this, topic, mqttmessage);
                                        // Stops scanning after the first matching topic, so a
                                        // handler is called at most once per message for its
                                        // entry.
                                        break;
                                    }
                                }
                            } else {
                                handler.onMessageReceived(UndefinedAccessorySupportGatewayImpl.this, topic, mqttmessage);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Forwards its arguments unchanged to the base class.
     */
    @Override
    public void publish(String topic, String message, int qos, boolean retained, Object userContext, IMqttActionListener listener) throws MqttException {
        super.publish(topic, message, qos, retained, userContext, listener);
    }

    public void removeRawMessageHandler(IRawMessageHandler handler) {
        synchronized(this.lock) {
            rawMessageHandlerList.remove(handler);
            rawMessageFilterMap.remove(handler);
        }
    }

    @Override
    public void subscribe(String[] topics, IMqttActionListener listener) throws MqttException {
        super.subscribe(topics, listener);
    }
}
