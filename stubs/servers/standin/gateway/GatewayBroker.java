/*
 * MQTT side of the gateway stand-in (see GatewayStandIn): a Moquette broker on the gateway's own
 * address, TLS port 8883 (server key material: gateway-broker.jks beside this file, its certificate
 * for 127.0.0.1 to 127.0.0.254; its CA certificate is the app asset cert/MQTT). It lets in the app's
 * user name with a token issued by associate, records what the app publishes, answers the app's
 * commands as the gateway would and drops the app's connections on request.
 */
package standin.gateway;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class GatewayBroker {

    private static final String KEY_STORE = "stubs/servers/standin/gateway/gateway-broker.jks";
    private static final long NAME_IID = GatewayStandIn.iid("3e", "23");

    private final GatewayStandIn gw;
    private final Server server = new Server();
    private final ExecutorService replies = Executors.newSingleThreadExecutor();
    private final int port;
    private int messageId = 1;

    GatewayBroker(GatewayStandIn gw) throws IOException {
        this.gw = gw;
        port = GatewayStandIn.MQTT_PORT;
        Properties p = new Properties();
        p.setProperty("host", gw.address);
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", String.valueOf(port));
        p.setProperty("jks_path", keyStore());
        p.setProperty("key_store_type", "jks");
        p.setProperty("key_store_password", "standin");
        p.setProperty("key_manager_password", "standin");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("data_path", Files.createTempDirectory("gateway-standin").toString());
        // The broker only talks to this machine: no usage report to the broker's makers.
        p.setProperty("telemetry_enabled", "false");
        IAuthenticator tokens = new IAuthenticator() {
            @Override
            public boolean checkValid(String clientId, String username, byte[] password) {
                return password != null && GatewayBroker.this.gw.tokens.containsKey(new String(password, StandardCharsets.UTF_8));
            }
        };
        InterceptHandler recorder = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "gateway-standin";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                ByteBuf buf = msg.getPayload();
                byte[] bytes = new byte[buf.readableBytes()];
                buf.getBytes(buf.readerIndex(), bytes);
                buf.release();
                final String topic = msg.getTopicName();
                final String payload = new String(bytes, StandardCharsets.UTF_8);
                GatewayBroker.this.gw.received.add(new GatewayStandIn.Message(topic, payload));
                replies.submit(new Runnable() {
                    @Override
                    public void run() {
                        reply(topic, payload);
                    }
                });
            }
        };
        server.startServer(new MemoryConfig(p), Collections.singletonList(recorder), null, tokens, new PermitAllAuthorizatorPolicy());
        acceptLongClientIds();
    }

    /**
     * The app's MQTT client id is its user name, '@' and the time (longer than 23 characters), and
     * Paho retries a refused MQTT 3.1.1 connect as MQTT 3.1 with the same id. The gateway answers
     * that retry with its refusal (CONNACK 4/5), which the SDK reports as unauthorized. Moquette's
     * decoder holds 3.1 ids to 23 characters and drops such a connect without an answer, so each
     * new connection gets a decoder without that limit. Moquette has no setting for it: the hook is
     * the acceptor's optional per-connection handler.
     */
    private void acceptLongClientIds() {
        try {
            Field acceptorField = Server.class.getDeclaredField("acceptor");
            acceptorField.setAccessible(true);
            final Object acceptor = acceptorField.get(server);
            Field maxBytes = acceptor.getClass().getDeclaredField("maxBytesInMessage");
            maxBytes.setAccessible(true);
            final int maxBytesInMessage = maxBytes.getInt(acceptor);
            Field perConnection = acceptor.getClass().getDeclaredField("errorsCather");
            perConnection.setAccessible(true);
            perConnection.set(acceptor, Optional.of(new LongClientIds(maxBytesInMessage)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @ChannelHandler.Sharable
    private static class LongClientIds extends ChannelInboundHandlerAdapter {
        private final int maxBytesInMessage;

        LongClientIds(int maxBytesInMessage) {
            this.maxBytesInMessage = maxBytesInMessage;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            ctx.pipeline().replace("decoder", "decoder", new MqttDecoder(maxBytesInMessage, 65535));
            super.channelActive(ctx);
        }
    }

    int port() {
        return port;
    }

    void dropConnections() {
        for (ClientDescriptor client : server.listConnectedClients()) {
            server.disconnectClient(client.getClientID());
        }
    }

    void stop() {
        replies.shutdownNow();
        server.stopServer();
    }

    /** Publishes retained with QoS 1 from the gateway itself. */
    synchronized void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(true)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .messageId(messageId++)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "gateway-standin");
    }

    /** What the gateway does with a message the app published. */
    private void reply(String topic, String payload) {
        try {
            String[] parts = topic.split("/", 2);
            if (parts.length < 2) {
                return;
            }
            JSONObject json = new JSONObject(payload);
            if (parts[0].equals(gw.id)) {
                if (parts[1].equals("commands")) {
                    command(json);
                }
                if (parts[1].equals("schedule_plan") && !json.has("hashcode")) {
                    // The app's plan (it clears the hashcode); the gateway answers with the plan it runs.
                    gw.setSchedulePlan(json.optString("mode"), json.optJSONArray("accessory_list"));
                }
                return;
            }
            GatewayStandIn.Accessory accessory = gw.findAccessory(parts[0]);
            if (accessory == null) {
                return;
            }
            if (parts[1].equals("controllers") && accessory.model.startsWith("Beep")) {
                // An IR remote carries out the command and reports on its communication channel.
                for (JSONObject report : gw.beep(accessory.uuid).command(json)) {
                    publish(accessory.uuid + "/" + GatewayStandIn.iid("7501", "fe09"), report.toString());
                }
                return;
            }
            if (parts[1].equals("controllers")) {
                // The device reports each control command back on its communication channel.
                JSONObject report = new JSONObject().put("action", json.getString("action"))
                        .put("value", json.optInt("value", 3));
                publish(accessory.uuid + "/" + GatewayStandIn.iid("7501", "fe09"), report.toString());
            } else if (!json.has("msg_id") && parts[1].equals(String.valueOf(NAME_IID))) {
                // A write from the app: the accessory takes the name and reports it with a message id.
                accessory.name = json.getString("value");
                gw.publishName(accessory);
            } else if (!json.has("msg_id")) {
                // Any other characteristic write is taken and reported back the same way.
                publish(topic, gw.value(json.get("value")).toString());
            }
        } catch (JSONException | RuntimeException e) {
            // not a message the gateway acts on
        }
    }

    private void command(JSONObject json) throws JSONException {
        switch (json.optString("type")) {
            case "set rules":
                publish(gw.id + "/rules", json.getJSONObject("rules").toString());
                break;
            case "set scheduler":
                publish(gw.id + "/schedulers", json.getJSONObject("scheduler").toString());
                break;
            case "scan":
                // A plain scan reports each accessory in pairing mode; a smart meter's scan (with
                // user_id) is another job.
                if (!json.has("user_id")) {
                    synchronized (gw.pairable) {
                        for (GatewayStandIn.Pairable p : gw.pairable) {
                            publish(gw.id + "/events", new JSONObject().put("type", "new-device").put("uuid", p.uuid)
                                    .put("name", p.name).put("transport", "ble").put("protocol", "hap")
                                    .put("signalStrength", -50).put("deviceId", p.deviceId).toString());
                        }
                    }
                }
                if (json.has("user_id")) {
                    pairSmartMeter(json.getString("user_id"), json.optString("password"));
                }
                break;
            case "pair":
                synchronized (gw.pairable) {
                    for (GatewayStandIn.Pairable p : gw.pairable) {
                        if (p.uuid.equals(json.getString("uuid"))) {
                            gw.pairable.remove(p);
                            gw.addAccessory(p.uuid, p.model, p.name);
                            gw.publishAccessories();
                            break;
                        }
                    }
                }
                break;
            case "unpair":
                GatewayStandIn.Accessory gone = gw.findAccessory(json.getString("uuid"));
                if (gone != null) {
                    gw.accessories.remove(gone);
                    publish(gw.id + "/accessories", gw.accessoryList().toString());
                }
                break;
            default:
                break;
        }
    }

    /** Tests and the run command start from the project root. */
    private static String keyStore() {
        return new File(KEY_STORE).getAbsolutePath();
    }

    /**
     * A smart meter's scan: the meter with that B-route ID joins with the right password and is
     * added to the list; else the gateway reports connect-fail (404 no such meter, 403 wrong
     * password, 409 a meter already paired).
     */
    private void pairSmartMeter(String routeId, String password) throws JSONException {
        String known = gw.smartMeters.get(routeId);
        int status = known == null ? 404 : !known.equals(password) ? 403 : 0;
        synchronized (gw.accessories) {
            for (GatewayStandIn.Accessory a : gw.accessories) {
                status = status == 0 && a.model.equals("SmartMeter") ? 409 : status;
            }
        }
        if (status != 0) {
            publish(gw.id + "/events", new JSONObject().put("type", "connect-fail").put("id", routeId)
                    .put("device_id", 0xFFFF).put("status", status).toString());
            return;
        }
        gw.addAccessory(GatewayStandIn.smartMeterUuid(routeId), "SmartMeter", "Smart meter");
        gw.publishAccessories();
    }
}
