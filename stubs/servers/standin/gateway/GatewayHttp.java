/*
 * HTTP side of the gateway stand-in (see GatewayStandIn): answers the SDK's
 * /mirilin.api?command_type=..&sub_command_type=.. requests with the XML or JSON its parsers read.
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GatewayHttp implements HttpHandler {

    private static final String XML = "text/xml";
    private static final String JSON = "application/json";
    private static final String DONE = "<done/>";
    private static final String FAILED = "<failed/>";

    private final GatewayStandIn gw;
    private final HttpServer server;
    private boolean debug;
    private int camFrequency = 60;
    private boolean apModeDisabled = true;
    private boolean hiddenSsid;
    private String ssid = "HomeNet";

    GatewayHttp(GatewayStandIn gw) throws IOException {
        this.gw = gw;
        server = HttpServer.create(new InetSocketAddress(gw.address, 0), 0);
        server.createContext("/mirilin.api", this);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            String command = q.get("command_type") + "/" + q.get("sub_command_type");
            gw.commands.add(command);
            GatewayStandIn.Recording recording = "file/recording".equals(command) && gw.tokens.containsKey(q.get("auth_token"))
                    ? gw.findRecording(Long.parseLong(q.get("id"))) : null;
            if (recording != null) {
                send(exchange, 200, "video/mp4", recording.content);
                return;
            }
            String[] reply = answer(command, q, body);
            if (reply == null) {
                send(exchange, 401, XML, FAILED);
            } else {
                send(exchange, 200, reply[0], reply[1]);
            }
        } catch (Exception e) {
            send(exchange, 500, XML, FAILED);
        }
    }

    /** Returns {content type, body}, or null when the request carries no valid auth token. */
    private String[] answer(String command, Map<String, String> q, String body) throws JSONException {
        switch (command) {
            case "security/associate":
                if (gw.password == null || !gw.password.equals(q.get("password"))) {
                    return null;
                }
                return xml("<assoication auth_token=\"" + gw.issueToken() + "\" role=\"admin\"/>");
            case "security/set_password":
                // A gateway that is not configured takes any password; afterwards the old one must
                // match, else the request is refused as unauthorized (the SDK reads only the status).
                if (gw.password != null && !gw.password.equals(q.get("password"))) {
                    return null;
                }
                if ("admin".equals(q.get("target"))) {
                    gw.password = q.get("new_password");
                }
                // "guest" is the password of the gateway's own access point (direct link).
                if ("guest".equals(q.get("target"))) {
                    gw.apPassword = q.get("new_password");
                }
                return xml(DONE);
            default:
                break;
        }
        String role = gw.tokens.get(q.get("auth_token"));
        if (role == null) {
            return null;
        }
        String value = q.get("value");
        switch (command) {
            case "security/authenticate":
                // The role the given password opens: only the admin password gives "admin".
                return xml("<authentication role=\"" + (q.get("password") != null && q.get("password").equals(gw.password) ? "admin" : "guest") + "\"/>");
            case "security/self_remove":
                gw.tokens.remove(q.get("auth_token"));
                return xml(DONE);
            case "info/mirilin":
                // update: the newer firmware the gateway has found for itself, empty when none.
                return xml("<mirilin-info api=\"1\" software=\"" + gw.firmware + "\" build=\"1\" update=\""
                        + (gw.firmwareUpdate == null ? "" : gw.firmwareUpdate) + "\"/>");
            case "system/getprop":
                return json(getProperties(body).toString());
            case "system/setprop":
                JSONArray set = new JSONObject(body).getJSONArray("properties");
                for (int i = 0; i < set.length(); i++) {
                    gw.properties.put(set.getJSONObject(i).getString("name"), set.getJSONObject(i).getString("value"));
                }
                return xml(DONE);
            case "system/device_name":
                if (value == null) {
                    return xml("<device-name value=\"" + gw.name + "\"/>");
                }
                gw.name = value;
                return xml(DONE);
            case "system/debug":
                if (value == null) {
                    return xml("<debug value=\"" + (debug ? 1 : 0) + "\"/>");
                }
                debug = "1".equals(value);
                return xml(DONE);
            case "system/cam_frequency":
                if (value == null) {
                    return xml("<cam_frequency value=\"" + camFrequency + "\"/>");
                }
                camFrequency = Integer.parseInt(value);
                return xml(DONE);
            case "system/reset_to_default":
                if (gw.password == null || !gw.password.equals(q.get("password"))) {
                    return null;
                }
                // Back to the state out of the box: no password, no associations, no settings.
                gw.password = null;
                gw.tokens.clear();
                return xml(DONE);
            case "wifi/ap_ssid_mode":
                // ap_mode 1: the access point goes off; the gateway stays on its home network.
                if ("1".equals(q.get("ap_mode"))) {
                    gw.directLink = false;
                }
                gw.apSsid = q.get("ap_ssid");
                return xml(DONE);
            case "system/ota_update":
                // Installs the update the gateway has found (none: it stays as it is).
                if (gw.password == null || !gw.password.equals(q.get("password"))) {
                    return null;
                }
                if (gw.firmwareUpdate != null) {
                    gw.firmware = gw.firmwareUpdate;
                    gw.firmwareUpdate = null;
                }
                return xml(DONE);
            case "system/firmware_update":
                // Installs the uploaded image; a stand-in image holds just its version.
                if (gw.password == null || !gw.password.equals(q.get("password"))) {
                    return null;
                }
                gw.firmware = body.trim();
                return xml(DONE);
            case "wifi/do_scan":
                return xml(DONE);
            case "wifi/get_scan_result":
                return xml("<scan_result>"
                        + "<ap bssid=\"00:11:22:33:44:55\" hashid=\"1\" freq=\"2412\" rssi=\"-40\" flag=\"[WPA2-PSK-CCMP]\" ssid=\"" + ssid + "\"/>"
                        + "<ap bssid=\"00:11:22:33:44:66\" hashid=\"2\" freq=\"5180\" rssi=\"-70\" flag=\"[WPA2-PSK-CCMP]\" ssid=\"Neighbour\"/>"
                        + "</scan_result>");
            case "wifi/set_config":
                ssid = q.get("ssid");
                gw.homeSsid = ssid;
                gw.homePassphrase = q.get("passphrase");
                return xml(DONE);
            case "wifi/get_status":
                if (gw.directLink && gw.homeSsid == null) {
                    // Only its own access point is up: no home network joined yet.
                    return xml("<status bssid=\"\" ssid=\"\" id=\"0\" mode=\"station\" pairwise_cipher=\"\" group_cipher=\"\""
                            + " key_mgmt=\"\" wpa_state=\"DISCONNECTED\" ip_address=\"\" address=\"00:11:22:33:44:77\" signal_level=\"0\"/>");
                }
                return xml("<status bssid=\"00:11:22:33:44:55\" ssid=\"" + ssid + "\" id=\"0\" mode=\"station\""
                        + " pairwise_cipher=\"CCMP\" group_cipher=\"CCMP\" key_mgmt=\"WPA2-PSK\" wpa_state=\"COMPLETED\""
                        + " ip_address=\"" + gw.address + "\" address=\"00:11:22:33:44:77\" signal_level=\"-40\"/>");
            case "wifi/disable_ap_mode":
                if (value == null) {
                    return xml("<disable-ap-mode value=\"" + (apModeDisabled ? 1 : 0) + "\"/>");
                }
                apModeDisabled = "1".equals(value);
                return xml(DONE);
            case "wifi/hidden_ssid":
                if (value == null) {
                    return xml("<hidden-ssid value=\"" + (hiddenSsid ? 1 : 0) + "\"/>");
                }
                hiddenSsid = "1".equals(value);
                return xml(DONE);
            case "accessory/accessory_event":
                return json(GatewayHistory.query(gw, new JSONObject(body)).toString());
            case "accessory/electricity_fee":
                return json(GatewayHistory.fee(gw, new JSONObject(body)).toString());
            case "accessory/video_recording":
                return json(GatewayHistory.recordings(gw, new JSONObject(body)).toString());
            default:
                return xml(DONE);
        }
    }

    private JSONObject getProperties(String body) throws JSONException {
        JSONArray asked = new JSONObject(body).getJSONArray("properties");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            // A property that is not set is left out of the answer.
            String name = asked.getJSONObject(i).getString("name");
            String value = gw.properties.get(name);
            if (value != null) {
                answer.put(new JSONObject().put("name", name).put("value", value));
            }
        }
        return new JSONObject().put("properties", answer);
    }

    private static String[] xml(String body) {
        return new String[] {XML, body};
    }

    private static String[] json(String body) {
        return new String[] {JSON, body};
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    int camFrequency() {
        return camFrequency;
    }

    String ssid() {
        return ssid;
    }
}
