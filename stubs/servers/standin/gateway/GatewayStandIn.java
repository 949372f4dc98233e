/*
 * Stand-in for the home gateway ("cube") the SDK talks to. It is a plain stand-in for a device, not
 * a rebuilt firmware. Like a gateway on the home network it has an address of its own, a loopback
 * address of this machine (127.0.0.2, 127.0.0.3, ...: the whole 127/8 reaches this machine), which
 * it announces as service_address_v4 over UDP to port 54321 on this machine, and listens there on
 * its fixed ports: the TLS MQTT broker (GatewayBroker) on 8883, which carries the accessory list,
 * accessory values and the replies to the app's commands, and the camera stream port 554, which
 * takes the player's connections. It answers the SDK's HTTP "mirilin.api" commands (GatewayHttp)
 * on a free port, which the announcement carries. Port 554 needs root, which .ci/run has. It keeps a
 * history of values and events (a triggered event carries the rule part that fired) and camera
 * recordings, whose files it serves over HTTP, and the schedule plan it runs for its storage
 * batteries (see setSchedulePlan).
 * While it runs it is registered with the cloud relay stand-in (io.mirilin.ndcloudclient.Relay),
 * which carries the app's remote connections to its services.
 * Tests drive it through this class: start, add accessories (or pairable ones that a
 * scan reports and a pair command adds), publish values, read
 * what it received, drop the app's connections, stop.
 *
 * Discovery, associate and connect through the app's GatewayManager:
 * <ol>
 * <li>Give an id of at most 36 bytes (the packet's id field, a UUID). GatewayManager reports as new
 * only a gateway it does not hold; one it holds (associated earlier in the same process) is only
 * updated. So use one id per test class, or remove the gateway after each test
 * (removeGatewayById, then wait for getNDGateway(id) == null), or drop GatewayManager's instance.</li>
 * <li>addNewNDGatewayListener, then startServiceDiscovery; the listener runs on the main looper,
 * so idle it while waiting.</li>
 * <li>associate(gw, appName, getPassword(), callback); a stand-in made without a password (state 0)
 * gets its password set first.</li>
 * <li>The app connects an associated gateway by itself (MiriLinApplication, once a screen has
 * started) to its address on 8883; the connect succeeds when the accessory list arrives, which
 * start() and publishAccessories() publish.</li>
 * </ol>
 */
package standin.gateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.mirilin.ndcloudclient.Relay;

public class GatewayStandIn {

    /** Port the app listens on for gateway announcements. */
    public static final int DISCOVERY_PORT = 54321;
    /** The gateway's fixed ports: MQTT over TLS, and the camera stream. */
    public static final int MQTT_PORT = 8883, STREAM_PORT = 554;
    /**
     * Counts the stand-ins made, for each one's own address: 127.0.0.2 to 127.0.0.254 in turn, the
     * addresses the broker's certificate (gateway-broker.jks) names, as a home network's /24.
     */
    private static final AtomicInteger made = new AtomicInteger();

    /** One accessory paired to the gateway. */
    public static class Accessory {
        public final String uuid;
        public final String model;
        public volatile String name;

        Accessory(String uuid, String model, String name) {
            this.uuid = uuid;
            this.model = model;
            this.name = name;
        }
    }

    /** An accessory in pairing mode near the gateway: a scan reports it, pairing adds it to the list. */
    static class Pairable {
        final String uuid, model, name;
        final int deviceId;

        Pairable(String uuid, String model, String name, int deviceId) {
            this.uuid = uuid;
            this.model = model;
            this.name = name;
            this.deviceId = deviceId;
        }
    }

    /** One stored characteristic value, the gateway's history. */
    static class Reading {
        final String accessoryId, service, characteristic;
        final Object value;
        final long timestamp;
        final long id;
        /** The rule part that fired on this value (JSON), or null for a plain reading. */
        final Object trigger;

        Reading(long id, String accessoryId, String service, String characteristic, Object value, long timestamp, Object trigger) {
            this.id = id;
            this.accessoryId = accessoryId;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
            this.timestamp = timestamp;
            this.trigger = trigger;
        }
    }

    /** One stored camera recording: its start, length in milliseconds and file content. */
    static class Recording {
        final long id, timestamp;
        final int length;
        final byte[] content;

        Recording(long id, long timestamp, int length, byte[] content) {
            this.id = id;
            this.timestamp = timestamp;
            this.length = length;
            this.content = content;
        }
    }

    /** A message the app published to the broker. */
    public static class Message {
        public final String topic;
        public final String payload;

        Message(String topic, String payload) {
            this.topic = topic;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return topic + " " + payload;
        }
    }

    final String id;
    /** The gateway's own address on this machine's loopback network. */
    final String address;
    volatile String name;
    volatile String firmware = "3.2.1";
    volatile String password;
    final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
    final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
    final List<Accessory> accessories = Collections.synchronizedList(new ArrayList<Accessory>());
    final List<Pairable> pairable = Collections.synchronizedList(new ArrayList<Pairable>());
    final List<Reading> readings = Collections.synchronizedList(new ArrayList<Reading>());
    final List<Recording> recordings = Collections.synchronizedList(new ArrayList<Recording>());
    final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
    final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private long nextReadingId = 1;
    private int nextMsgId = 1;

    private GatewayHttp http;
    private GatewayBroker broker;
    private Thread announcer;
    private ServerSocket stream;
    private volatile boolean announcing = true;
    private volatile boolean running;
    private volatile long announceIntervalMs = 500;
    private volatile int capabilityFlag;

    /**
     * @param id       gateway id, also the MQTT topic root: at least 12 characters without '-' and
     *                 at most 36 bytes, the width of the id field in the announcement (a UUID)
     * @param name     device name (at most 32 bytes)
     * @param password admin password, or null for a gateway that is not configured yet (state 0)
     */
    public GatewayStandIn(String id, String name, String password) {
        if (id.getBytes(StandardCharsets.UTF_8).length > 36 || name.getBytes(StandardCharsets.UTF_8).length > 32) {
            throw new IllegalArgumentException("id or name does not fit the announcement: " + id + ", " + name);
        }
        this.id = id;
        this.name = name;
        this.password = password;
        address = "127.0.0." + (2 + made.getAndIncrement() % 253);
        properties.put("persist.device_pid", "PID-" + id.substring(0, 8));
    }

    public GatewayStandIn start() throws IOException {
        running = true;
        http = new GatewayHttp(this);
        broker = new GatewayBroker(this);
        setSchedulePlan("manual", new JSONArray());
        publish(id + "/accessories", accessoryList().toString());
        stream = new ServerSocket();
        stream.setReuseAddress(true);
        stream.bind(new InetSocketAddress(address, STREAM_PORT));
        Thread streamer = new Thread(new Runnable() {
            @Override
            public void run() {
                // The camera stream port takes each player's connection; what it plays is not modelled.
                while (running) {
                    try {
                        stream.accept().close();
                    } catch (IOException e) {
                        // closed, or the player went away
                    }
                }
            }
        }, "gateway-standin-stream");
        streamer.setDaemon(true);
        streamer.start();
        announcer = new Thread(new Runnable() {
            @Override
            public void run() {
                announce();
            }
        }, "gateway-standin-udp");
        announcer.setDaemon(true);
        announcer.start();
        // As a gateway does, it registers with the cloud relay: its id, its announcement (reached
        // over "p2p") and its services by the port a relay call names.
        Map<Integer, InetSocketAddress> services = new HashMap<>();
        services.put(80, new InetSocketAddress(getAddress(), getHttpPort()));
        services.put(8883, new InetSocketAddress(getAddress(), getMqttPort()));
        services.put(8554, new InetSocketAddress(getAddress(), getStreamPort()));
        Relay.register(id, () -> packet("p2p"), services);
        return this;
    }

    public void stop() {
        Relay.leave(id);
        running = false;
        if (announcer != null) {
            announcer.interrupt();
            try {
                // No announcement of this gateway goes out once stop() returns.
                announcer.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (http != null) {
            http.stop();
        }
        if (broker != null) {
            broker.stop();
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getHttpPort() {
        return http.port();
    }

    public int getMqttPort() {
        return broker.port();
    }

    public int getStreamPort() {
        return stream.getLocalPort();
    }

    /** The gateway's own address (127.0.0.x), announced as service_address_v4. */
    public String getAddress() {
        return address;
    }

    /** The gateway drops the app's MQTT connections, as on a restart of its broker. */
    public void dropConnections() {
        broker.dropConnections();
    }

    /** 0 until an admin password is set, 1 after. */
    public int getState() {
        return password == null ? 0 : 1;
    }

    /** Stops or resumes the UDP announcements, as a gateway that leaves or rejoins the network. */
    public void setAnnouncing(boolean announcing) {
        this.announcing = announcing;
    }

    /** The capability_flag the announcements carry (0x40000: a camera is attached). */
    public void setCapabilityFlag(int flag) {
        capabilityFlag = flag;
    }

    public void setAnnounceInterval(long millis) {
        announceIntervalMs = millis;
    }

    /** "command_type/sub_command_type" of every HTTP request, in order. */
    public List<String> getHttpCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Every message the app published, in order. */
    public List<Message> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for the first message on the topic the app published, or returns null after the timeout. */
    public Message awaitMessage(String topic, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Message m : getReceived()) {
                if (m.topic.equals(topic)) {
                    return m;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public Accessory addAccessory(String uuid, String model, String name) {
        Accessory accessory = new Accessory(uuid, model, name);
        accessories.add(accessory);
        return accessory;
    }

    /** Puts an accessory in pairing mode near the gateway: the next scan reports it with this device id. */
    public void addPairable(String uuid, String model, String name, int deviceId) {
        pairable.add(new Pairable(uuid, model, name, deviceId));
    }

    /** Publishes the accessory list (retained) and each accessory's name. */
    public void publishAccessories() {
        broker.publish(id + "/accessories", accessoryList().toString());
        synchronized (accessories) {
            for (Accessory a : accessories) {
                publishName(a);
            }
        }
    }

    void publishName(Accessory accessory) {
        broker.publish(accessory.uuid + "/" + iid("3e", "23"), value(accessory.name).toString());
    }

    /** Stores the value in the history and publishes it on the accessory's characteristic topic. */
    public void publishValue(String accessoryId, String service, String characteristic, Object value) {
        recordValue(accessoryId, service, characteristic, value, System.currentTimeMillis());
        broker.publish(accessoryId + "/" + iid(service, characteristic), value(value).toString());
    }

    /** Stores a value in the history only, with the time it was measured. */
    public void recordValue(String accessoryId, String service, String characteristic, Object value, long timestamp) {
        recordEvent(accessoryId, service, characteristic, value, timestamp, null);
    }

    /**
     * Stores a value that fired a rule: the history lists it as triggered, with the trigger (a
     * JSONObject or JSONArray, empty when the value is an event by itself). Returns its event id.
     */
    public long recordEvent(String accessoryId, String service, String characteristic, Object value, long timestamp, Object trigger) {
        synchronized (readings) {
            readings.add(new Reading(nextReadingId, accessoryId, service, characteristic, value, timestamp, trigger));
            return nextReadingId++;
        }
    }

    /** Stores a camera recording that starts at the time and lasts lengthMillis; returns its id. */
    public long addRecording(long timestamp, int lengthMillis, byte[] content) {
        synchronized (recordings) {
            long id = recordings.size() + 1;
            recordings.add(new Recording(id, timestamp, lengthMillis, content));
            return id;
        }
    }

    Recording findRecording(long id) {
        synchronized (recordings) {
            for (Recording r : recordings) {
                if (r.id == id) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Publishes a raw payload on a topic, retained. */
    public void publish(String topic, String payload) {
        broker.publish(topic, payload);
    }

    Accessory findAccessory(String uuid) {
        synchronized (accessories) {
            for (Accessory a : accessories) {
                if (a.uuid.equals(uuid)) {
                    return a;
                }
            }
        }
        return null;
    }

    String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, "admin");
        return token;
    }

    synchronized JSONObject value(Object value) {
        try {
            JSONObject json = new JSONObject();
            json.put("value", value);
            json.put("msg_id", nextMsgId++);
            json.put("timestamp", System.currentTimeMillis());
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The first entry stands for the gateway itself; each accessory has its device-information service. */
    JSONObject accessoryList() {
        try {
            JSONArray list = new JSONArray();
            list.put(new JSONObject().put("uuid", id));
            synchronized (accessories) {
                for (Accessory a : accessories) {
                    JSONArray characteristics = new JSONArray()
                            .put(new JSONObject().put("type", "21").put("value", a.model))
                            .put(new JSONObject().put("type", "20").put("value", "Stand-in"))
                            .put(new JSONObject().put("type", "30").put("value", "SN-" + a.uuid))
                            .put(new JSONObject().put("type", "23").put("value", a.name));
                    JSONObject info = new JSONObject().put("type", "3e").put("characteristics", characteristics);
                    list.put(new JSONObject().put("uuid", a.uuid).put("connected", true)
                            .put("services", new JSONArray().put(info)));
                }
            }
            return new JSONObject().put("accessories", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Topic id of a characteristic: service and characteristic (padded to 4 hex digits) read as hex. */
    public static long iid(String service, String characteristic) {
        String padded = characteristic;
        while (padded.length() % 4 != 0) {
            padded = "0" + padded;
        }
        return Long.parseLong(service + padded, 16);
    }

    /** The 200-byte announcement: fixed-width NUL-padded strings, big-endian integers. */
    byte[] packet() {
        return packet(directLink ? "ap" : "wlan0"); // "ap" while its own access point is on
    }

    byte[] packet(String serviceInterface) {
        ByteBuffer b = ByteBuffer.allocate(200);
        putString(b, "LINKNEXT", 8);
        putString(b, "SRVCDSCY", 8);
        b.putShort((short) 3);          // version
        b.putShort((short) 11);         // device_type
        putString(b, name, 32);
        putString(b, firmware, 16);     // device_serial carries the firmware version from version 3
        putString(b, id, 36);
        putString(b, address, 16);      // service_address_v4: its own address on this machine
        putString(b, "::1", 46);
        b.putShort((short) 80);         // service_port
        putString(b, serviceInterface, 16); // service_interface
        b.putShort((short) 1);          // password_protected
        b.putShort((short) 0);          // battery_voltage
        b.putShort((short) 1);          // vendor_id
        b.putShort((short) 11);         // device_id
        b.putShort((short) getState());
        b.putInt(capabilityFlag);       // capability_flag
        b.putShort((short) getHttpPort()); // secured_service_port: the HTTP port
        return b.array();
    }

    private static void putString(ByteBuffer b, String s, int width) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        byte[] field = new byte[width];
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, width));
        b.put(field);
    }

    private void announce() {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0))) {
            InetAddress target = InetAddress.getLoopbackAddress();
            while (running) {
                if (announcing) {
                    byte[] data = packet();
                    socket.send(new DatagramPacket(data, data.length, target, DISCOVERY_PORT));
                }
                Thread.sleep(announceIntervalMs);
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }

    /** True while the gateway runs its own access point (out of the box): announced on interface "ap". */
    volatile boolean directLink;
    /** The home network the app set with wifi/set_config and its passphrase (null until then). */
    volatile String homeSsid, homePassphrase;

    /**
     * A gateway out of the box that the phone reaches through the gateway's own access point: it
     * announces itself as direct-linked and is on no home network until the app sets one
     * (wifi/set_config); turning the access point off (wifi/ap_ssid_mode) ends the direct link.
     */
    public void setDirectLink(boolean directLink) {
        this.directLink = directLink;
    }

    public boolean isDirectLink() {
        return directLink;
    }

    public String getHomeSsid() {
        return homeSsid;
    }

    public String getHomePassphrase() {
        return homePassphrase;
    }

    /** The name of the gateway's own access point as the app last set it (wifi/ap_ssid_mode), or null. */
    volatile String apSsid;

    public String getApSsid() {
        return apSsid;
    }

    /** Smart meters in reach of the gateway's B-route radio: route ID to route password. */
    final Map<String, String> smartMeters = Collections.synchronizedMap(new HashMap<String, String>());

    /** A smart meter in reach: pairing with its B-route ID and password adds it to the list. */
    public void addSmartMeter(String routeId, String routePassword) {
        smartMeters.put(routeId, routePassword);
    }

    /** The accessory id of the meter paired with the B-route ID: the id the SDK waits for (SHA-256 folded to a UUID). */
    static String smartMeterUuid(String routeId) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(routeId.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 16; i++) {
                d[i] ^= d[i + 16];
            }
            return new UUID(ByteBuffer.wrap(d, 0, 8).getLong(), ByteBuffer.wrap(d, 8, 8).getLong()).toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    final Map<String, GatewayBeep> beeps = Collections.synchronizedMap(new HashMap<String, GatewayBeep>());

    /** The IR remote ("beep") accessory with this id: its code library and state (made on first use). */
    public GatewayBeep beep(String uuid) {
        synchronized (beeps) {
            GatewayBeep beep = beeps.get(uuid);
            if (beep == null) {
                beep = new GatewayBeep(uuid);
                beeps.put(uuid, beep);
            }
            return beep;
        }
    }

    /** The schedule plan the gateway runs, as published on its schedule_plan topic. */
    private JSONObject schedulePlan;
    private int planVersion;

    /** A copy of the schedule plan the gateway runs: mode, hashcode and accessory_list. */
    public synchronized JSONObject getSchedulePlan() {
        try {
            return new JSONObject(schedulePlan.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes a schedule plan, as the gateway does with one the app publishes on its schedule_plan
     * topic (or, from a test, one it holds from before): items of accessories it does not have are
     * dropped, in "auto" mode it makes the items itself (smartPlan), and it publishes the plan it
     * now runs, retained, with a new hashcode.
     */
    public synchronized JSONObject setSchedulePlan(String mode, JSONArray accessoryList) {
        try {
            JSONArray items = new JSONArray();
            if ("auto".equals(mode)) {
                items = smartPlan();
            } else if (accessoryList != null) {
                for (int i = 0; i < accessoryList.length(); i++) {
                    JSONObject item = accessoryList.optJSONObject(i);
                    if (item != null && findAccessory(item.optString("accessory_uuid")) != null) {
                        items.put(item);
                    }
                }
            }
            schedulePlan = new JSONObject().put("mode", mode).put("accessory_list", items);
            schedulePlan.put("hashcode", Integer.toHexString((++planVersion + schedulePlan.toString()).hashCode()));
            broker.publish(id + "/schedule_plan", schedulePlan.toString());
            return getSchedulePlan();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The gateway's own plan: each storage battery charges in the night hours (01:00-04:59),
     * gives its charge back in the evening peak (17:00-20:59) and stands by otherwise.
     */
    JSONArray smartPlan() throws JSONException {
        JSONArray items = new JSONArray();
        synchronized (accessories) {
            for (Accessory a : accessories) {
                if (!a.model.equals("StgBattery")) {
                    continue;
                }
                JSONArray commands = new JSONArray()
                        .put(batteryCommand(0, 0, "0x44")).put(batteryCommand(1, 4, "0x42"))
                        .put(batteryCommand(5, 16, "0x44")).put(batteryCommand(17, 20, "0x43"))
                        .put(batteryCommand(21, 23, "0x44"));
                items.put(new JSONObject().put("accessory_uuid", a.uuid).put("model", a.model)
                        .put("set_interval", 0).put("upload_interval", 0).put("command", commands));
            }
        }
        return items;
    }

    private static JSONObject batteryCommand(int fromHour, int toHour, String state) throws JSONException {
        return new JSONObject().put("start_time", String.format("%02d:00", fromHour))
                .put("end_time", String.format("%02d:59", toHour))
                .put("set_data", new JSONArray().put(new JSONObject().put("0xDA", state)));
    }

    /** A newer firmware the gateway has found for itself (reported as "update"), or null. */
    volatile String firmwareUpdate;
    /** Password of the gateway's own access point (direct link, the "guest" role). */
    volatile String apPassword = "12345678";

    /** Sets the firmware the gateway runs and the update it has found (null: none). */
    public void setFirmware(String version, String update) {
        firmware = version;
        firmwareUpdate = update;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getApPassword() {
        return apPassword;
    }

    /** The camera's mains frequency in Hz. */
    public int getCameraFrequency() {
        return http.camFrequency();
    }

    /** The home Wi-Fi network the gateway is joined to. */
    public String getSsid() {
        return http.ssid();
    }

    /** The services each accessory reports on <uuid>/services, by accessory id. */
    private final Map<String, JSONArray> services = Collections.synchronizedMap(new HashMap<String, JSONArray>());

    /**
     * Gives the accessory a service with these characteristics (as the device reports them, e.g.
     * "279" with "E0", "E1") and publishes its service list on <uuid>/services (retained). The SDK
     * takes a solar panel, storage battery, water heater or distribution board as ready only once
     * that list has arrived.
     */
    public void addService(String uuid, String service, String... characteristics) {
        try {
            JSONArray chars = new JSONArray();
            for (String c : characteristics) {
                chars.put(new JSONObject().put("type", c));
            }
            JSONArray list = services.computeIfAbsent(uuid, k -> new JSONArray());
            synchronized (list) {
                list.put(new JSONObject().put("type", service).put("characteristics", chars));
                broker.publish(uuid + "/services", list.toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
