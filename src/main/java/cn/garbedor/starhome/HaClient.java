/*
 * Keeps one WebSocket session to the configured server alive on a daemon worker thread. The worker
 * parses the URL, connects, authenticates with the token and requests a state snapshot, the
 * state_changed subscription and three registry lists, then reads frames until the socket fails,
 * retrying with capped backoff. State events update a shared entity cache under its lock and mark
 * ids dirty, and a 60 ms delayed main-thread runnable turns them into batched listener calls.
 * Registry replies are recognised by shape and turned into area and device-name maps written into
 * cached entities. Service calls are queued until ready, matched to replies by id, and swept by
 * the heartbeat thread, which also pings every 25 s.
 */
package cn.garbedor.starhome;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home Assistant WebSocket 客户端引擎（Client/UI 解耦 + Observer 模式 + 防抖推送）。
 *
 * 会话生命周期（连接 / 认证 / 心跳 / 重连）被收口在本类，由独立后台线程驱动，
 * 避免 UI 线程阻塞；UI 只需：start() 建会话、setListener() 接事件、
 * callService()/peek() 下发与读取。
 *
 * 状态机：IDLE → CONNECTING → AUTH → READY → BACKOFF(退避重连 1s/2s/4s/8s/15s/30s 带抖动) → 循环。
 *
 * 除 onCommandResult 外，观察者回调投递到主线程。onEntityChanged 走 60ms 防抖批量刷新：
 * 同 entity_id 的高频上报合并为一次 onEntityChanged。
 */
public class HaClient {

    // ====== 对外接口：状态与事件 ======

    /** 观察者：除 onCommandResult 外均在主线程回调。 */
    public interface Listener {
        /** 连接状态变化，text 为人类可读说明。 */
        void onConnection(int state, String text);

        /** get_states 返回的全量快照。 */
        void onSnapshot(Map<String, Entity> all);

        /** 单实体状态变化，已防抖合并。 */
        void onEntityChanged(Entity e, String warnText);

        /** 注册表加载完成（区域名与设备名映射）。 */
        void onRegistry(Map<String, String> areaByEntity, Map<String, String> deviceNameByEntity);

        /** 指令执行结果（成功/拒绝），在读取线程上直接回调。 */
        void onCommandResult(long id, boolean ok, String error, JSONObject raw);
    }

    /**
     * Codes passed to onConnection and returned by getState. ST_ERROR is set only for an
     * authentication-type failure, after which the worker loop returns without retrying.
     */
    public static final int ST_IDLE = 0;
    public static final int ST_CONNECTING = 1;
    public static final int ST_AUTH = 2;
    public static final int ST_READY = 3;
    public static final int ST_BACKOFF = 4;
    public static final int ST_ERROR = 5;

    // ====== 内部状态 ======

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One counter serves every request id, subscription requests and commands alike, so ids never
     * repeat within a client; the first id handed out is 11.
     */
    private final AtomicLong ids = new AtomicLong(10);
    /** 未就绪时累计的待发命令，就绪后自动下发。 */
    private final ConcurrentLinkedQueue<Queued> offlineQueue = new ConcurrentLinkedQueue<>();

    /**
     * Null becomes "" and surrounding spaces are trimmed; parseServer rejects the empty string on
     * each connect attempt.
     */
    private final String serverUrl;  // http/https → 解析地址 ws/wss + 认证。
    private final String token;

    /**
     * Written by the worker and by stop, and read by callService from any thread, hence volatile.
     */
    private volatile int state = ST_IDLE;
    private volatile String detail = "";
    /** 心跳往返延迟（ms）；无则 -1。 */
    private volatile long latencyMs = -1;
    /**
     * Set on every pong and again when a session becomes ready; the heartbeat closes the socket
     * once it is more than 70 s old.
     */
    private volatile long lastPongAt = 0;

    private Thread worker;
    private Thread heartbeat;
    /**
     * Null between sessions; other threads copy it into a local before use, so a concurrent
     * closeSocket cannot null it mid-call.
     */
    private volatile HaSocket socket;
    /**
     * The worker loop and the heartbeat loop both run only while this is true.
     */
    private volatile boolean running = false;
    private volatile boolean subscribed = false;
    /**
     * Defaults only; parseServer overwrites host, port, tls and path before every HaSocket is
     * built.
     */
    private String host = "";      // 从 serverUrl 解析，非密钥。
    private int port = 443;
    private boolean tls = true;
    private String path = "/api/websocket";
    /** 实体缓存：跨线程访问时以 synchronized (cache) 加锁。 */
    private final Map<String, Entity> cache = new HashMap<>();

    /**
     * Nothing connects here; the session begins only with start().
     */
    public HaClient(String serverUrl, String token) {
        this.serverUrl = serverUrl == null ? "" : serverUrl.trim();
        this.token = token == null ? "" : token.trim();
    }

    /**
     * Every posted callback checks this at run time, so clearing it also drops callbacks that were
     * already posted but have not run yet.
     */
    private Listener listener;

    /** 设置观察者（实时推送回调）；传 null 可取消。 */
    public void setListener(Listener l) {
        this.listener = l;
    }

    /* ====== 连接生命周期（后台线程驱动） ====== */

    public int getState() { return state; }
    public String getDetail() { return detail; }
    public long getLatency() { return latencyMs; }

    public boolean isReady() { return state == ST_READY; }

    /** 启动连接会话（幂等，已在运行则忽略）。 */
    public synchronized void start() {
        if (running) return;
        running = true;
        worker = new Thread(new Runnable() {
            @Override public void run() { loop(); }
        }, "maoju-ws");
        worker.setDaemon(true);
        worker.start();
    }

    /** 停止连接会话。 */
    public synchronized void stop() {
        // Cleared before the socket is closed, so any exception this raises in the worker is
        // caught with running false and the loop returns instead of scheduling a reconnect.
        running = false;
        closeSocket();
        Thread t = worker;
        worker = null;
        // Interrupting wakes a backoff sleep, whose handler returns. The heartbeat thread is not
        // interrupted; it sees running false after its current 25 s sleep and ends.
        if (t != null) t.interrupt();
        setState(ST_IDLE, "已停止");
    }

    /**
     * Fields change at once on the calling thread, while the listener hears about it later on the
     * main thread, in posting order.
     */
    private void setState(int s, final String t) {
        this.state = s;
        this.detail = t == null ? "" : t;
        final String msg = this.detail;
        main.post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onConnection(s, msg);
            }
        });
    }

    private void closeSocket() {
        HaSocket s = socket;
        socket = null;
        // Reset here because every new session must complete subscribeAll again.
        subscribed = false;
        if (s != null) s.close();
    }

    /* ====== 核心循环：连接 → 认证 → 心跳 → 读取 → 退避重连 ====== */

    private void loop() {
        // 0 shows "connecting", n shows "retry n"; it is reset after a successful handshake so
        // backoff restarts at 1 s.
        int attempt = 0;
        while (running) {
            try {
                setState(ST_CONNECTING, attempt == 0 ? "正在连接"
                        : "第 " + attempt + " 次重连");
                // Inside the try, so an empty or invalid URL is a normal failure: its message
                // matches none of the auth checks, and the loop keeps retrying with backoff.
                parseServer();

                HaSocket s = new HaSocket(host, port, tls, path);
                // 帧级心跳：服务器回 Pong → 更新往返延迟。
                s.setPongListener(new HaSocket.PongListener() {
                    // Latency is the pong time minus the last ping time, e.g. a ping at 1000 and a
                    // pong at 1180 gives 180 ms. Until the first ping, pingSentAt is 0 and latency
                    // stays -1.
                    @Override public void onPong() {
                        lastPongAt = System.currentTimeMillis();
                        long sent = pingSentAt;
                        if (sent > 0) latencyMs = lastPongAt - sent;
                    }
                });
                s.connect(12_000);
                // Published before authentication, so stop can close it while the handshake is
                // still blocked.
                socket = s;

                setState(ST_AUTH, "正在认证");
                // A false result is rethrown as "认证失败", which the catch matches. So an unexpected
                // first message or a subscription timeout ends the loop in ST_ERROR rather than
                // backing off.
                boolean ok = handshake(s);
                if (!ok) {
                    closeSocket();
                    throw new IllegalStateException("认证失败");
                }
                attempt = 0;
                // Restarts the 70 s pong window for this session so a stale time from an earlier
                // session cannot close it.
                lastPongAt = System.currentTimeMillis();
                setState(ST_READY, "已连接");
                startHeartbeat();
                // Runs after READY is set, so new callService calls go straight out while older
                // queued ones drain here.
                flushQueue();
                // If this returns without throwing, e.g. because isOpen turned false after the
                // heartbeat closed the socket, the outer loop reconnects at once with attempt
                // still 0 and no backoff.
                readLoop(s);
            } catch (Exception e) {
                // Falls back to the class name so the contains checks below always have a string.
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                if (!running) return;
                // Failures are sorted by message text: handshake and readLoop use "认证失败", and any
                // other exception whose message contains "令牌" or "401" also stops the loop;
                // everything else backs off.
                if (msg.contains("认证失败") || msg.contains("令牌") || msg.contains("401")) {
                    setState(ST_ERROR, "认证失败，请重新登录");
                    return;
                }
                attempt++;
                int wait = backoff(attempt);
                // For attempt 1 the wait is 1000–1399 ms, so the text shows "1 秒".
                setState(ST_BACKOFF, "连接中断， " + (wait / 1000) + " 秒后重试");
                closeSocket();
                stopHeartbeat();
                try { Thread.sleep(wait); } catch (InterruptedException ignored) { return; }
            }
        }
    }

    /** 退避：1s/2s/4s/8s/15s/30s（封顶）+ 0~400ms 随机抖动，避免惊群。 */
    private static int backoff(int attempt) {
        // attempt is at least 1 because the caller increments first. attempt 3 maps to index 2,
        // giving 4000 ms plus up to 399 ms; attempt 6 and above stay at 30000.
        int i = Math.min(attempt - 1, 5);
        int base = new int[]{1000, 2000, 4000, 8000, 15000, 30000}[i];
        return base + (int) (Math.random() * 400.0);
    }

    /** 由 serverUrl 解析 scheme/host/port/path（path 含 basePath），供 HaSocket 构建目标与握手 Host 头。 */
    private void parseServer() throws Exception {
        if (serverUrl.isEmpty()) throw new IllegalStateException("未配置服务器地址");
        URI info = new URI(serverUrl);
        // A missing scheme counts as https, and only exactly "http" turns TLS off.
        String scheme = info.getScheme() == null ? "https" : info.getScheme().toLowerCase();
        tls = !"http".equals(scheme);
        host = info.getHost();
        if (host == null || host.isEmpty()) throw new IllegalStateException("服务器地址无效");
        port = info.getPort() > 0 ? info.getPort() : (tls ? 443 : 80);
        String basePath = info.getPath() == null ? "" : info.getPath();
        while (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length() - 1);
        path = basePath + "/api/websocket";
    }

    /* ====== 认证 + 全量订阅握手（同线程逐条读，不阻塞 UI） ====== */

    private boolean handshake(HaSocket s) throws Exception {
        // The server may skip auth_required and send auth_ok directly; any other first type
        // returns false, which the loop treats as an auth failure.
        String first = s.readMessage();
        String t = new JSONObject(first).optString("type", "");
        if (!"auth_required".equals(t)) {
            if ("auth_ok".equals(t)) return subscribeAll(s);
            return false;
        }
        JSONObject auth = new JSONObject();
        auth.put("type", "auth"); auth.put("access_token", token);
        s.sendText(auth.toString());

        String reply = s.readMessage();
        JSONObject rj = new JSONObject(reply);
        // A reply such as auth_invalid throws with the server's message, or "令牌无效" if it sends
        // none; the loop matches this as an auth failure.
        if (!"auth_ok".equals(rj.optString("type", ""))) {
            String msg = rj.optString("message", "令牌无效");
            throw new IllegalStateException("认证失败：" + msg);
        }
        return subscribeAll(s);
    }

    /** 全量订阅；拿到快照 + 订阅确认后返回 true，超时返回 false。 */
    private boolean subscribeAll(HaSocket s) throws Exception {
        // All five requests go out before any reply is read. Only get_states and subscribe_events
        // are awaited; registry replies that arrive during the wait go to handleResult, and later
        // ones arrive through readLoop.
        long sid = ids.incrementAndGet();
        send(s, sid, "{\"id\":" + sid + ",\"type\":\"get_states\"}");

        long fid = ids.incrementAndGet();
        send(s, fid, "{\"id\":" + fid + ",\"type\":\"subscribe_events\",\"event_type\":\"state_changed\"}");

        long rid = ids.incrementAndGet();
        send(s, rid, "{\"id\":" + rid + ",\"type\":\"config/entity_registry/list\"}");

        // 拼 area/device 注册表（用于分组）。
        long did = ids.incrementAndGet();
        send(s, did, "{\"id\":" + did + ",\"type\":\"config/device_registry/list\"}");
        long areaId = ids.incrementAndGet();
        send(s, areaId, "{\"id\":" + areaId + ",\"type\":\"config/area_registry/list\"}");

        // The 20 s deadline is checked only between reads, so a readMessage that blocks can run
        // past it.
        long timeout = System.currentTimeMillis() + 20_000;
        int acked = 0;
        // Both acks must be seen. A failed get_states or subscribe throws an error that does not
        // match the auth checks, so the session is retried with backoff.
        while (acked < 2 && System.currentTimeMillis() < timeout) {
            String raw = s.readMessage();
            JSONObject obj = new JSONObject(raw);
            String t = obj.optString("type", "");
            if ("result".equals(t)) {
                long id = obj.optLong("id", -1);
                boolean ok = obj.optBoolean("success", false);
                if (id == sid) {
                    acked++;
                    if (!ok) throw new IllegalStateException("读取设备状态失败");
                    dispatchSnapshot(obj.optJSONArray("result"));
                } else if (id == fid) {
                    acked++;
                    if (!ok) throw new IllegalStateException("订阅状态失败");
                } else {
                    handleResult(obj);
                }
            } else if ("event".equals(t)) {
                // An event handled before the get_states reply is replaced when dispatchSnapshot
                // rebuilds the cache.
                handleEvent(obj);
            }
        }
        subscribed = acked >= 2;
        return subscribed;
    }

    /** 阻塞读取帧循环：解析后投递，不在 UI 线程执行。 */
    private void readLoop(HaSocket s) throws Exception {
        // Empty and unparseable frames are skipped, and message types other than event, result and
        // auth_invalid are ignored.
        while (running && s.isOpen()) {
            String raw = s.readMessage();
            if (raw == null || raw.isEmpty()) continue;
            JSONObject obj;
            try { obj = new JSONObject(raw); } catch (Exception ignore) { continue; }
            String type = obj.optString("type", "");
            if ("event".equals(type)) {
                handleEvent(obj);
            } else if ("result".equals(type)) {
                handleResult(obj);
            } else if ("auth_invalid".equals(type)) {
                // This message contains "认证失败", so the loop stops in ST_ERROR instead of
                // reconnecting.
                throw new IllegalStateException("认证失败：令牌失效");
            }
        }
    }

    private void send(HaSocket s, long id, String json) throws Exception {
        s.sendText(json);
    }

    /* ====== 事件解析 → 防抖刷新（同实体高频上报合并） ====== */

    private void dispatchSnapshot(JSONArray arr) {
        // Builds the new map outside the lock, then swaps the whole cache; ids that Entity.from
        // rejects are dropped, and a repeated id keeps its last entry.
        if (arr == null) return;
        Map<String, Entity> snap = new HashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            Entity e = Entity.from(arr.optJSONObject(i));
            if (e != null) snap.put(e.id, e);
        }
        synchronized (cache) {
            cache.clear();
            cache.putAll(snap);
            // 把已加载的注册表分组补进缓存（若先于 get_states 落地）。
            for (Map.Entry<String, Entity> en : cache.entrySet()) {
                String ar = areaByEntity.get(en.getKey());
                // Registry maps built before the snapshot arrived are applied here. An empty area
                // never overwrites, but a device name is applied whenever it is non-null.
                if (ar != null && !ar.isEmpty()) en.getValue().area = ar;
                String dn = deviceByEntity.get(en.getKey());
                if (dn != null) en.getValue().deviceName = dn;
            }
        }
        // The listener gets the new map itself, not a copy, and it holds the same Entity objects
        // as the cache.
        main.post(new Runnable() {
            @Override public void run() { if (listener != null) listener.onSnapshot(snap); }
        });
    }

    private void handleEvent(JSONObject obj) {
        JSONObject evt = obj.optJSONObject("event");
        if (evt == null) return;
        String eventType = evt.optString("event_type", "");
        if (!"state_changed".equals(eventType)) return;
        JSONObject data = evt.optJSONObject("data");
        if (data == null) return;
        String entityId = data.optString("entity_id", "");
        JSONObject newState = data.optJSONObject("new_state");
        JSONObject oldState = data.optJSONObject("old_state");
        if (entityId.isEmpty()) return;

        String oldVal = oldState != null ? oldState.optString("state", null) : null;

        Entity e;
        synchronized (cache) {
            e = cache.get(entityId);
        }
        // An unknown id gets an entity built from new_state; a known one is merged in place, so
        // objects already returned by peek see the change.
        if (e == null) {
            e = Entity.from(newState);
            if (e == null) return;
            synchronized (cache) { cache.put(entityId, e); }
        } else {
            e.merge(newState);
        }

        // The set drops duplicates, and only the first event in a window posts the flush. Five
        // events for light.a and one for switch.b within 60 ms give one flush with two
        // onEntityChanged calls, in first-seen order.
        synchronized (dirty) {
            dirty.add(entityId);
            if (!flushPosted) {
                flushPosted = true;
                main.postDelayed(flushRunnable, 60);
            }
        }
    }

    /**
     * Guarded, together with flushPosted, by synchronizing on this set.
     */
    private final Set<String> dirty = new LinkedHashSet<>();
    private boolean flushPosted = false;

    /**
     * Runs on the main thread. It copies the entities and clears the flag under the lock, so an
     * event that arrives during delivery schedules a fresh flush; warnText is always null here.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override public void run() {
            List<Entity> batch;
            synchronized (dirty) {
                batch = new ArrayList<>();
                for (String id : dirty) {
                    Entity e = cache.get(id);
                    if (e != null) batch.add(e);
                }
                dirty.clear();
                flushPosted = false;
            }
            if (listener == null) return;
            for (Entity e : batch) listener.onEntityChanged(e, null);
        }
    };

    /* ====== 命令结果 ====== */

    /** 结果回调（与请求 id 配对）。 */
    public interface CommandCallback {
        void onResult(boolean ok, String error);
    }

    private static final class Pending {
        final CommandCallback cb;
        /**
         * Creation time, compared with PENDING_TTL_MS by sweepPending.
         */
        final long at;
        Pending(CommandCallback cb) { this.cb = cb; this.at = System.currentTimeMillis(); }
    }

    /** per-request 回调表：id → pending（TTL 清扫由心跳线程分摊）。 */
    private final Map<Long, Pending> pending = new HashMap<>();

    /**
     * Registry replies return early, so they neither reach a CommandCallback nor onCommandResult.
     */
    private void handleResult(JSONObject obj) {
        long id = obj.optLong("id", -1);
        boolean ok = obj.optBoolean("success", false);
        Object resultObj = obj.opt("result");

        // Computed only for failed results.
        String err = ok ? null : describeError(obj.optJSONObject("error"));

        // 注册表回包（entity/area/device）：按首元素字段识别，在查找回调之前拦截。
        if (resultObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) resultObj;
            if (arr.length() > 0) {
                JSONObject probe = arr.optJSONObject(0);
                if (probe != null) {
                    // Entity-registry rows have entity_id but no attributes, unlike get_states
                    // rows. Area rows have area_id and name but neither entity_id nor id, and
                    // device rows have id and manufacturer. Empty or unmatched arrays fall through
                    // to the callback lookup.
                    if (probe.has("entity_id") && !probe.has("attributes")) {
                        entRegistry.clear();
                        for (int i = 0; i < arr.length(); i++) entRegistry.add(arr.optJSONObject(i));
                        buildAreaMap();
                        return;
                    }
                    if (probe.has("area_id") && probe.has("name") && !probe.has("entity_id")
                            && !probe.has("id")) {
                        areaRegistry.clear();
                        for (int i = 0; i < arr.length(); i++) areaRegistry.add(arr.optJSONObject(i));
                        buildAreaMap();
                        return;
                    }
                    if (probe.has("id") && probe.has("manufacturer")) {
                        devRegistry.clear();
                        for (int i = 0; i < arr.length(); i++) devRegistry.add(arr.optJSONObject(i));
                        buildAreaMap();
                        return;
                    }
                }
            }
        }

        Pending p;
        // Removing the entry means a callback fires at most once; a reply that comes after the
        // entry was swept finds nothing.
        synchronized (pending) { p = pending.remove(id); }
        if (p != null && p.cb != null) {
            final CommandCallback cb = p.cb;
            // The per-request callback runs on the main thread, while onCommandResult below runs
            // on the reading thread with raw always null.
            main.post(new Runnable() { @Override public void run() { cb.onResult(ok, err); } });
        }

        // 同时把每条结果转发给观察者。
        if (listener != null) listener.onCommandResult(id, ok, err, null);
    }

    /**
     * Prefers message, then code, then the default, e.g. {"code":"not_found","message":""} gives
     * "not_found".
     */
    private static String describeError(JSONObject err) {
        if (err == null) return "指令被拒绝";
        String code = err.optString("code", "");
        String msg = err.optString("message", "");
        String e = msg.isEmpty() ? code : msg;
        return e.isEmpty() ? "指令被拒绝" : e;
    }

    /* ====== 注册表 → 分组映射 ====== */

    private final List<JSONObject> devRegistry = new ArrayList<>();
    private final List<JSONObject> areaRegistry = new ArrayList<>();
    private final List<JSONObject> entRegistry = new ArrayList<>();

    /**
     * Called after each of the three registry replies, but it does nothing until the entity
     * registry has arrived; later calls rebuild the maps with whatever device and area data is
     * present by then.
     */
    private void buildAreaMap() {
        if (entRegistry.isEmpty()) return;
        Map<String, String> devArea = new HashMap<>();
        Map<String, String> devName = new HashMap<>();
        for (JSONObject d : devRegistry) {
            String did = d.optString("id", "");
            String a = d.optString("area_id", "");
            // A user-given device name takes precedence over the device's own name.
            String name = d.optString("name_by_user", "");
            if (name.isEmpty()) name = d.optString("name", "");
            if (!did.isEmpty()) {
                devArea.put(did, a == null ? "" : a);
                devName.put(did, name);
            }
        }
        Map<String, String> areaName = new HashMap<>();
        for (JSONObject a : areaRegistry) {
            areaName.put(a.optString("area_id", ""), a.optString("name", ""));
        }
        areaByEntity.clear();
        deviceByEntity.clear();
        for (JSONObject ent : entRegistry) {
            String eid = ent.optString("entity_id", "");
            String did = ent.optString("device_id", "");
            String eArea = ent.optString("area_id", "");
            String resolved = "";
            // The entity's own area wins and the device's area is the fallback; each area id is
            // turned into a name, and unknown ids give "". An entity with no area on device d1 in
            // area "kitchen" named "Kitchen" resolves to "Kitchen".
            if (eArea != null && !eArea.isEmpty()) resolved = areaName.containsKey(eArea) ? areaName.get(eArea) : "";
            if (resolved.isEmpty() && did != null && !did.isEmpty()) {
                String dA = devArea.get(did);
                if (dA != null && !dA.isEmpty()) resolved = areaName.containsKey(dA) ? areaName.get(dA) : "";
            }
            areaByEntity.put(eid, resolved == null ? "" : resolved);
            // An entity with no known device maps to a null value, which the cache fill below
            // skips.
            deviceByEntity.put(eid, did == null ? "" : devName.get(did));
        }
        // 回填缓存（若 get_states 快照已先到）。
        synchronized (cache) {
            for (Map.Entry<String, Entity> en : cache.entrySet()) {
                String ar = areaByEntity.get(en.getKey());
                if (ar != null && !ar.isEmpty()) en.getValue().area = ar;
                String dn = deviceByEntity.get(en.getKey());
                if (dn != null) en.getValue().deviceName = dn;
            }
        }
        // The flag is never reset, so onRegistry fires once per client with copies of the maps
        // from that call; later rebuilds update only the cache.
        if (!registryNotified) {
            registryNotified = true;
            final Map<String, String> aOut = new HashMap<>(areaByEntity);
            final Map<String, String> dOut = new HashMap<>(deviceByEntity);
            main.post(new Runnable() { @Override public void run() {
                if (listener != null) listener.onRegistry(aOut, dOut);
            } });
        }
    }

    private final Map<String, String> areaByEntity = new HashMap<>();
    private final Map<String, String> deviceByEntity = new HashMap<>();
    private boolean registryNotified = false;

    /* ====== 心跳：Ping/Pong 保活 + 清扫超时命令 ====== */

    private void startHeartbeat() {
        // Interrupting the old thread first ends its sleep, so a reconnect never leaves two ping
        // loops running.
        stopHeartbeat();
        heartbeat = new Thread(new Runnable() {
            @Override public void run() {
                while (running) {
                    try { Thread.sleep(25_000); } catch (InterruptedException e) { return; }
                    HaSocket s = socket;
                    if (s == null || !s.isOpen() || state != ST_READY) continue;
                    try {
                        // Recorded before sending so a fast pong cannot arrive before the
                        // timestamp exists.
                        pingSentAt = System.currentTimeMillis();
                        s.sendPing();
                    } catch (Exception e) { closeSocket(); return; }
                    long lp = lastPongAt;
                    // With the last pong at t=0, pings go out at 25, 50 and 75 s; at 75 s the gap
                    // exceeds 70 s and the socket is closed. The thread then ends, and the
                    // worker's next read failure or open check starts a reconnect.
                    if (lp > 0 && System.currentTimeMillis() - lp > 70_000) {
                        closeSocket();
                        return;
                    }
                    sweepPending();
                }
            }
        }, "maoju-ping");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    /**
     * Written by the heartbeat thread and read by the pong listener.
     */
    private volatile long pingSentAt = 0;

    private void stopHeartbeat() {
        Thread t = heartbeat;
        heartbeat = null;
        if (t != null) t.interrupt();
    }

    /* ====== 离线命令队列 + per-request 回调 + 公开 API ====== */

    private static final class Queued {
        /**
         * at is compared with QUEUE_TTL_MS when the queue is flushed.
         */
        final String domain; final String service; final JSONObject data; final CommandCallback cb; final long at;
        Queued(String d, String s, JSONObject dd, CommandCallback c) { domain = d; service = s; data = dd; cb = c; at = System.currentTimeMillis(); }
    }

    private static final int MAX_QUEUE = 24;
    private static final long QUEUE_TTL_MS = 20_000;
    private static final long PENDING_TTL_MS = 30_000;

    /**
     * 下发服务调用。
     * 未就绪：入离线队列，就绪后冲刷；就绪：即发并登记结果回调。
     */
    public void callService(String domain, String service, JSONObject data, final CommandCallback cb) {
        // When not ready, a command is queued if fewer than 24 are waiting and otherwise rejected
        // on the main thread. Queued commands get no pending entry until flushQueue sends them.
        if (state != ST_READY) {
            if (offlineQueue.size() < MAX_QUEUE) {
                offlineQueue.add(new Queued(domain, service, data, cb));
            } else if (cb != null) {
                main.post(new Runnable() { @Override public void run() { cb.onResult(false, "连接未就绪，指令已丢弃"); } });
            }
            return;
        }
        sendCommand(domain, service, data, cb);
    }

    private void sendCommand(String domain, String service, JSONObject data, CommandCallback cb) {
        HaSocket s = socket;
        // Failures here call the callback directly on the calling thread, which is the worker
        // thread when reached from flushQueue.
        if (s == null || !s.isOpen()) {
            if (cb != null) cb.onResult(false, "连接已断开");
            return;
        }
        long id = ids.incrementAndGet();
        // Registered before sending so a fast reply finds it; on send failure it is removed again
        // so sweepPending cannot fire a second, timeout callback.
        synchronized (pending) { pending.put(id, new Pending(cb)); }
        try {
            JSONObject msg = new JSONObject();
            msg.put("id", id); msg.put("type", "call_service");
            msg.put("domain", domain); msg.put("service", service);
            // Null service data is sent as an empty object.
            msg.put("service_data", data == null ? new JSONObject() : data);
            s.sendText(msg.toString());
        } catch (Exception e) {
            synchronized (pending) { pending.remove(id); }
            if (cb != null) cb.onResult(false, "发送失败：" + e.getMessage());
        }
    }

    private void flushQueue() {
        long now = System.currentTimeMillis();
        Queued q;
        while ((q = offlineQueue.poll()) != null) {
            // A command queued at t=0 with readiness reached at t=25 s is older than 20 s and
            // rejected instead of sent.
            if (now - q.at > QUEUE_TTL_MS) {
                if (q.cb != null) q.cb.onResult(false, "连接超时，指令已作废");
                continue;
            }
            sendCommand(q.domain, q.service, q.data, q.cb);
        }
    }

    /** 取缓存实体（只读；高频刷新复用同一对象）。 */
    public Entity peek(String entityId) {
        // Returns the live cached object, which later events mutate in place.
        synchronized (cache) { return cache.get(entityId); }
    }

    /** 缓存快照（新副本）。 */
    public Map<String, Entity> snapshotCache() {
        // A new map, but with the same Entity objects the cache holds.
        synchronized (cache) { return new HashMap<>(cache); }
    }

    /** 心跳线程清扫超时 pending，回调投递主线程。 */
    private void sweepPending() {
        // Expired entries are collected under the lock and their callbacks posted outside it. With
        // 25 s heartbeats, a command sent at t=0 that never gets a reply is failed at the first
        // sweep after 30 s, around t=50 s.
        long now = System.currentTimeMillis();
        List<Pending> expired = new ArrayList<>();
        synchronized (pending) {
            Iterator<Map.Entry<Long, Pending>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Pending> en = it.next();
                if (now - en.getValue().at > PENDING_TTL_MS) {
                    expired.add(en.getValue());
                    it.remove();
                }
            }
        }
        for (final Pending p : expired) {
            if (p.cb == null) continue;
            final CommandCallback cb = p.cb;
            main.post(new Runnable() { @Override public void run() { cb.onResult(false, "设备响应超时"); } });
        }
    }
}
