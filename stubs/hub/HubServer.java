/*
 * STAND-IN: a small Home Assistant hub for development and tests, not the real server. It serves on
 * one port, from the entities, users and tokens in a JSON data file (stubs/hub-data.json):
 *  - WebSocket /api/websocket: auth, get_states, subscribe_events (state_changed), the entity /
 *    device / area registry lists, call_service (changes the entity and pushes state_changed),
 *    ping;
 *  - HTTP GET /api/, the login flow (/auth/login_flow, /auth/login_flow/{id}), /auth/token
 *    (authorization_code and refresh_token grants), POST /api/conversation/process (a few plain
 *    Chinese on/off commands), and /release/latest.json with the apk file it names.
 * Usage: HubServer [port, default 8123] [data file, default stubs/hub-data.json]
 */
package hub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubServer {

    private final ServerSocket server;
    private final File dataDir;
    /** The data file as loaded; entity states and attributes change in place. */
    private final JSONObject data;
    private final Map<String, JSONObject> states = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> flows = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final CopyOnWriteArrayList<Session> subscribers = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        String file = args.length > 1 ? args[1] : "stubs/hub-data.json";
        HubServer hub = new HubServer(port, new File(file));
        System.out.println("stand-in hub on http://127.0.0.1:" + hub.port() + " with " + file);
    }

    public HubServer(int port, File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        JSONArray ents = data.getJSONArray("entities");
        for (int i = 0; i < ents.length(); i++) {
            JSONObject e = ents.getJSONObject(i);
            states.put(e.getString("entity_id"), e);
        }
        JSONArray ll = data.getJSONArray("long_lived_tokens");
        for (int i = 0; i < ll.length(); i++) tokens.add(ll.getString(i));
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "hub-accept");
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The live state object of an entity (entity_id, state, attributes), or null. */
    public synchronized JSONObject state(String entityId) { return states.get(entityId); }

    /** The release description the update check reads. */
    public JSONObject release() { return data.optJSONObject("release"); }

    public void stop() {
        try { server.close(); } catch (IOException ignore) { }
        for (Session s : subscribers) s.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket s;
            try { s = server.accept(); } catch (IOException e) { return; }
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try { handle(s); } catch (Exception ignore) { } finally {
                        try { s.close(); } catch (IOException ignore) { }
                    }
                }
            }, "hub-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String[] start = line(in).split(" ");
        if (start.length < 2) return;
        String method = start[0], path = start[1];
        Map<String, String> headers = new HashMap<>();
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int off = 0; off < body.length; ) {
            int r = in.read(body, off, body.length - off);
            if (r < 0) break;
            off += r;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String auth = headers.getOrDefault("authorization", "");
        boolean authorized = auth.startsWith("Bearer ") && valid(auth.substring(7).trim());

        if (path.equals("/api/websocket") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                            .getBytes(StandardCharsets.UTF_8)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            new Session(s, in, out).run();
        } else if (method.equals("GET") && path.equals("/api/")) {
            if (authorized) respond(out, 200, new JSONObject().put("message", "API running."));
            else respond(out, 401, new JSONObject().put("message", "401: Unauthorized"));
        } else if (method.equals("POST") && path.equals("/auth/login_flow")) {
            String flowId = UUID.randomUUID().toString().replace("-", "");
            // Only client_id is kept from the request; Home Assistant's login flow also requires
            // handler and redirect_uri, which this stub ignores.
            synchronized (this) { flows.put(flowId, new JSONObject(text).optString("client_id")); }
            respond(out, 200, new JSONObject().put("type", "form").put("flow_id", flowId).put("step_id", "init"));
        } else if (method.equals("POST") && path.startsWith("/auth/login_flow/")) {
            respond(out, 200, loginStep(path.substring("/auth/login_flow/".length()), new JSONObject(text)));
        } else if (method.equals("POST") && path.equals("/auth/token")) {
            JSONObject tok = token(form(text));
            respond(out, tok.has("access_token") ? 200 : 400, tok);
        } else if (method.equals("POST") && path.equals("/api/conversation/process")) {
            if (!authorized) respond(out, 401, new JSONObject().put("message", "401: Unauthorized"));
            else respond(out, 200, converse(new JSONObject(text).optString("text", "")));
        } else if (method.equals("GET") && path.equals("/release/latest.json")) {
            JSONObject rel = new JSONObject(release().toString());
            rel.put("url", "http://127.0.0.1:" + port() + "/release/" + rel.remove("file"));
            respond(out, 200, rel);
        } else if (method.equals("GET") && path.startsWith("/release/")
                && new File(dataDir, path.substring(9)).isFile()
                && path.substring(9).equals(release().optString("file"))) {
            byte[] apk = Files.readAllBytes(new File(dataDir, path.substring(9)).toPath());
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\n"
                    + "Content-Length: " + apk.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(apk);
        } else {
            respond(out, 404, new JSONObject().put("message", "Not found"));
        }
        out.flush();
    }

    private synchronized boolean valid(String token) { return tokens.contains(token); }

    private synchronized JSONObject loginStep(String flowId, JSONObject form) throws Exception {
        if (!flows.containsKey(flowId)) return new JSONObject().put("type", "abort").put("reason", "unknown_flow");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(form.optString("username"))
                    && u.getString("password").equals(form.optString("password"))) {
                flows.remove(flowId);
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, u.getString("username"));
                return new JSONObject().put("type", "create_entry").put("flow_id", flowId).put("result", code);
            }
        }
        return new JSONObject().put("type", "form").put("flow_id", flowId).put("step_id", "init")
                .put("errors", new JSONObject().put("base", "invalid_auth"));
    }

    /** Both grants issue a fresh access token; a code is good once, a refresh token until reused. */
    private synchronized JSONObject token(Map<String, String> form) throws Exception {
        String user = null;
        if ("authorization_code".equals(form.get("grant_type"))) user = codes.remove(form.get("code"));
        else if ("refresh_token".equals(form.get("grant_type"))) user = refreshTokens.get(form.get("refresh_token"));
        if (user == null) return new JSONObject().put("error", "invalid_grant");
        String access = UUID.randomUUID().toString();
        tokens.add(access);
        JSONObject out = new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", 1800);
        if ("authorization_code".equals(form.get("grant_type"))) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, user);
            out.put("refresh_token", refresh);
        }
        return out;
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /**
     * Understands "打开/开 X" and "关闭/关掉/关 X" for a light, switch or fan whose name appears in
     * the sentence; the longest matching name wins.
     */
    private JSONObject converse(String text) throws Exception {
        JSONObject target = null;
        synchronized (this) {
            for (JSONObject e : states.values()) {
                String id = e.getString("entity_id");
                String name = e.getJSONObject("attributes").optString("friendly_name", "");
                boolean plain = id.startsWith("light.") || id.startsWith("switch.") || id.startsWith("fan.");
                if (plain && !name.isEmpty() && text.contains(name)
                        && (target == null || name.length() > target.getJSONObject("attributes").getString("friendly_name").length())) {
                    target = e;
                }
            }
        }
        // Only on and off are recognised, by whether 关 or 开 appears anywhere in the text, and only
        // for light, switch and fan names; Home Assistant's own agent matches sentence templates
        // and handles many more intents.
        String service = text.contains("关") ? "turn_off" : text.contains("开") ? "turn_on" : null;
        if (target == null || service == null) {
            return new JSONObject().put("response", new JSONObject().put("response_type", "error")
                    .put("speech", speech("抱歉，我没听懂")).put("data", new JSONObject().put("code", "no_intent_match")));
        }
        String id = target.getString("entity_id");
        callService(id.substring(0, id.indexOf('.')), service, new JSONObject().put("entity_id", id));
        String name = target.getJSONObject("attributes").getString("friendly_name");
        return new JSONObject().put("response", new JSONObject().put("response_type", "action_done")
                .put("speech", speech(("turn_on".equals(service) ? "已打开" : "已关闭") + name)));
    }

    private static JSONObject speech(String s) throws Exception {
        return new JSONObject().put("plain", new JSONObject().put("speech", s));
    }

    private static void respond(OutputStream out, int code, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(b);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- services

    /**
     * Applies one service call to the entity named in data.entity_id and pushes state_changed;
     * returns an error message, or null on success.
     */
    private String callService(String domain, String service, JSONObject sd) throws Exception {
        String id = sd.optString("entity_id", "");
        JSONObject old, now;
        synchronized (this) {
            JSONObject e = states.get(id);
            if (e == null || !id.startsWith(domain + ".")) return "Entity " + id + " not found";
            old = new JSONObject(e.toString());
            JSONObject a = e.getJSONObject("attributes");
            String state = e.getString("state");
            boolean position = (a.optInt("supported_features") & 4) != 0;
            switch (domain + "." + service) {
                case "light.turn_on":
                    state = "on";
                    if (sd.has("brightness_pct")) a.put("brightness", Math.round(sd.getInt("brightness_pct") * 255 / 100.0));
                    break;
                case "light.turn_off": case "switch.turn_off": case "fan.turn_off": case "input_boolean.turn_off":
                    state = "off"; break;
                case "switch.turn_on": case "fan.turn_on": case "input_boolean.turn_on":
                    state = "on"; break;
                case "cover.open_cover": state = "open"; if (position) a.put("current_position", 100); break;
                case "cover.close_cover": state = "closed"; if (position) a.put("current_position", 0); break;
                case "cover.stop_cover": break;
                case "cover.set_cover_position": {
                    int p = Math.max(0, Math.min(100, sd.getInt("position")));
                    a.put("current_position", p);
                    state = p > 0 ? "open" : "closed";
                    break;
                }
                case "lock.lock": state = "locked"; break;
                case "lock.unlock": state = "unlocked"; break;
                case "climate.set_temperature": a.put("temperature", sd.getDouble("temperature")); break;
                case "climate.set_hvac_mode": {
                    String m = sd.getString("hvac_mode");
                    if (!contains(a.optJSONArray("hvac_modes"), m)) return "Invalid hvac_mode " + m;
                    state = m;
                    break;
                }
                case "select.select_option": {
                    String o = sd.getString("option");
                    if (!contains(a.optJSONArray("options"), o)) return "Invalid option " + o;
                    state = o;
                    break;
                }
                case "button.press": case "scene.turn_on":
                    state = now(); break;
                case "script.turn_on":
                    a.put("last_triggered", now()); break;
                default:
                    return "Service " + domain + "." + service + " not found";
            }
            e.put("state", state);
            now = new JSONObject(e.toString());
        }
        // Scenes and scripts apply their "apply" map: entity id → state plus attribute values.
        JSONObject apply = now.optJSONObject("apply");
        publish(id, old, now);
        if (apply != null) {
            for (Iterator<String> it = apply.keys(); it.hasNext(); ) {
                String target = it.next();
                JSONObject set = apply.getJSONObject(target);
                JSONObject before, after;
                synchronized (this) {
                    JSONObject t = states.get(target);
                    if (t == null) continue;
                    before = new JSONObject(t.toString());
                    for (Iterator<String> k = set.keys(); k.hasNext(); ) {
                        String key = k.next();
                        if (key.equals("state")) t.put("state", set.get(key));
                        else t.getJSONObject("attributes").put(key, set.get(key));
                    }
                    after = new JSONObject(t.toString());
                }
                publish(target, before, after);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray arr, String v) {
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) if (v.equals(arr.optString(i))) return true;
        return false;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private void publish(String id, JSONObject old, JSONObject now) throws Exception {
        old.remove("apply");
        now.remove("apply");
        JSONObject dataObj = new JSONObject().put("entity_id", id).put("old_state", old).put("new_state", now);
        for (Session s : subscribers) {
            s.send(new JSONObject().put("id", s.subscription).put("type", "event")
                    .put("event", new JSONObject().put("event_type", "state_changed").put("data", dataObj)
                            .put("time_fired", now())));
        }
    }

    // ---------------------------------------------------------------- WebSocket

    private final class Session {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        long subscription = -1;

        Session(Socket s, InputStream in, OutputStream out) { socket = s; this.in = in; this.out = out; }

        void run() throws Exception {
            try {
                // ha_version is a fixed word here, whereas Home Assistant sends its version
                // number.
                send(new JSONObject().put("type", "auth_required").put("ha_version", "stand-in"));
                JSONObject auth = new JSONObject(read());
                if (!"auth".equals(auth.optString("type")) || !valid(auth.optString("access_token"))) {
                    send(new JSONObject().put("type", "auth_invalid").put("message", "Invalid access token or password"));
                    frame(0x8, new byte[0]);
                    return;
                }
                send(new JSONObject().put("type", "auth_ok").put("ha_version", "stand-in"));
                while (true) {
                    String raw = read();
                    if (raw == null) return;
                    answer(new JSONObject(raw));
                }
            } finally {
                subscribers.remove(this);
            }
        }

        private void answer(JSONObject m) throws Exception {
            long id = m.optLong("id");
            JSONObject res = new JSONObject().put("id", id).put("type", "result").put("success", true);
            switch (m.optString("type")) {
                case "get_states": {
                    JSONArray arr = new JSONArray();
                    synchronized (HubServer.this) {
                        for (JSONObject e : states.values()) {
                            JSONObject c = new JSONObject(e.toString());
                            c.remove("apply");
                            c.remove("device_id");
                            arr.put(c);
                        }
                    }
                    res.put("result", arr);
                    break;
                }
                // The requested event_type is ignored, and each session keeps a single
                // subscription id, so every subscriber gets state_changed under its latest
                // subscribe id; Home Assistant filters by event_type and keeps each subscription
                // apart.
                case "subscribe_events":
                    subscription = id;
                    subscribers.addIfAbsent(this);
                    res.put("result", JSONObject.NULL);
                    break;
                // Rows carry only entity_id and device_id, so no entity gets its own area_id; Home
                // Assistant's rows also hold area_id, name, platform and more.
                case "config/entity_registry/list": {
                    JSONArray arr = new JSONArray();
                    synchronized (HubServer.this) {
                        for (JSONObject e : states.values()) {
                            JSONObject row = new JSONObject().put("entity_id", e.getString("entity_id"));
                            if (e.has("device_id")) row.put("device_id", e.getString("device_id"));
                            arr.put(row);
                        }
                    }
                    res.put("result", arr);
                    break;
                }
                case "config/device_registry/list":
                    res.put("result", data.getJSONArray("devices"));
                    break;
                case "config/area_registry/list":
                    res.put("result", data.getJSONArray("areas"));
                    break;
                case "call_service": {
                    JSONObject sd = m.optJSONObject("service_data");
                    String err = callService(m.optString("domain"), m.optString("service"),
                            sd == null ? new JSONObject() : sd);
                    if (err == null) res.put("result", new JSONObject().put("context", new JSONObject().put("id", UUID.randomUUID().toString())));
                    else res.put("success", false).put("error", new JSONObject().put("code", "not_found").put("message", err));
                    break;
                }
                case "ping":
                    send(new JSONObject().put("id", id).put("type", "pong"));
                    return;
                // Other commands, unsubscribe_events among them, get unknown_command here, though
                // Home Assistant supports them.
                default:
                    res.put("success", false).put("error", new JSONObject().put("code", "unknown_command").put("message", "Unknown command."));
            }
            send(res);
        }

        /** One text message; control frames are answered here. Null once the client closes. */
        String read() throws IOException {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return null;
                int op = b0 & 0x0F;
                long len = b1 & 0x7F;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) readFully(mask);
                byte[] p = new byte[(int) len];
                readFully(p);
                if ((b1 & 0x80) != 0) for (int i = 0; i < p.length; i++) p[i] ^= mask[i % 4];
                if (op == 0x8) { frame(0x8, p); return null; }
                if (op == 0x9) { frame(0xA, p); continue; }
                if (op == 0xA) continue;
                msg.write(p);
                if ((b0 & 0x80) != 0) return new String(msg.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        private void readFully(byte[] b) throws IOException {
            for (int off = 0; off < b.length; ) {
                int r = in.read(b, off, b.length - off);
                if (r < 0) throw new IOException("closed");
                off += r;
            }
        }

        void send(JSONObject o) throws IOException {
            try { frame(0x1, o.toString().getBytes(StandardCharsets.UTF_8)); }
            catch (IOException e) { subscribers.remove(this); throw e; }
        }

        /** Server frames are unmasked. */
        synchronized void frame(int op, byte[] p) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | op);
            if (p.length < 126) f.write(p.length);
            else if (p.length < 65536) { f.write(126); f.write(p.length >>> 8); f.write(p.length & 0xFF); }
            else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) (((long) p.length >>> (8 * i)) & 0xFF)); }
            f.write(p);
            out.write(f.toByteArray());
            out.flush();
        }

        void close() { try { socket.close(); } catch (IOException ignore) { } }
    }
}
