/*
 * Keeps a single process-wide registry of Home Assistant entities, owns the one HaClient
 * connection and fans every change out to registered listeners. At construction it fills the
 * registry from a cached JSON snapshot, so pages have data before any network traffic. start()
 * gets a token from TokenManager and then opens the client. Client callbacks then replace the
 * whole map on a snapshot, patch single entities on a change, and merge area names from the
 * registry. Control methods send service calls and apply an optimistic state at once. Each
 * snapshot or change schedules a debounced save of the map back to preferences.
 */
package cn.garbedor.starhome;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bus — 状态中枢（进程级单例）。
 *
 * 职责：
 *  - 持有 HaClient，管理连接生命周期（HomeService 与 Activity 共用同一实例）。
 *  - 维护设备注册表（entity_id → Entity）。
 *  - 向 Activity / Fragment 广播事件（{@link Listener}）。
 *  - 启动时先读本地快照，再异步连接补齐。
 *  - 提供设备控制入口：toggle / setBrightness / press / call。
 */
public final class Bus {

    private static volatile Bus instance;

    /**
     * Double-checked locking on the volatile field gives exactly one instance. It stores the
     * application context, so passing an Activity here never ties the singleton to that Activity.
     */
    public static Bus get(Context c) {
        Bus b = instance;
        if (b == null) {
            synchronized (Bus.class) {
                b = instance;
                if (b == null) { b = new Bus(c.getApplicationContext()); instance = b; }
            }
        }
        return b;
    }

    public interface Listener {
        void onConnection(int connState, String detail);
        void onSnapshot();
        void onEntitiesChanged(List<Entity> changed);
        /** entity_registry / device_registry 到达（区域等层级信息） */
        void onRegistry();
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets listeners add or remove themselves while a broadcast loop is
     * running, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private HaClient client;
    private String activeToken;

    /**
     * Insertion order is kept, so areaNames() lists areas in the order their first visible entity
     * arrived.
     */
    private final LinkedHashMap<String, Entity> entities = new LinkedHashMap<>();
    /** entity_id → area 名称（来自 HA 的实体/设备注册表） */
    private final Map<String, String> entityAreas = new HashMap<>();
    private int connState = HaClient.ST_IDLE;
    private String connDetail = "";
    private long lastSnapshotAt = 0;
    private boolean started = false;

    private Runnable saveTask;
    private boolean dirtyForSave = false;

    /**
     * Runs once per process, so the cached entities are in the map before any listener can ask for
     * them.
     */
    private Bus(Context c) {
        this.app = c;
        Ui.init(c);
        loadCachedSnapshot();
    }

    public Context context() { return app; }
    public int connState() { return connState; }
    public String connDetail() { return connDetail; }
    public long latency() {
        HaClient c = client;
        // -1 means no client exists yet, for example before authentication.
        return c == null ? -1 : c.getLatency();
    }
    public long lastSnapshotAt() { return lastSnapshotAt; }

    // ======================================================================
    //  监听器
    // ======================================================================
    public synchronized void addListener(Listener l) {
        // Synchronized with the contains check, so a listener registered twice is still notified
        // only once.
        if (!listeners.contains(l)) listeners.add(l);
    }
    public void removeListener(Listener l) { listeners.remove(l); }

    // ======================================================================
    //  启动 / 重连
    // ======================================================================
    /** 启动前台服务并开始连接（登出前只执行一次）。 */
    public void start() {
        // Only the first call starts HomeService and connects. Later calls return at once, so use
        // reconnectNow() to restart a connection; a connect without auth lets the next call run.
        if (started) return;
        started = true;
        app.startService(new Intent(app, HomeService.class));
        connect();
    }

    /** 停掉当前连接并重新连接。 */
    public void reconnectNow() {
        if (client != null) { client.stop(); }
        connect();
    }

    /**
     * Without stored auth, this publishes ST_IDLE, creates no client and clears started, since a
     * logout has stopped HomeService as well. Otherwise it drops any old client, publishes
     * ST_CONNECTING, and waits for TokenManager: ok builds the client, and fail publishes ST_ERROR
     * with the error text.
     */
    private void connect() {
        if (!Prefs.hasAuth(app)) {
            started = false;
            setConn(HaClient.ST_IDLE, "未登录");
            return;
        }
        // 避免重复创建
        if (client != null) { client.stop(); client = null; }

        setConn(HaClient.ST_CONNECTING, "正在准备连接");
        TokenManager.prepare(app, new TokenManager.Ready() {
            @Override public void ok(String accessToken) { startClient(accessToken); }
            @Override public void fail(String error) {
                setConn(HaClient.ST_ERROR, error);
            }
        });
    }

    /**
     * The token is kept in activeToken because assist() refuses to run until this has happened at
     * least once.
     */
    private void startClient(String accessToken) {
        activeToken = accessToken;
        // Two reconnectNow calls before the first token arrives give two callbacks; the earlier
        // client is stopped, not left connected.
        if (client != null) client.stop();
        final String server = Prefs.getServer(app);
        client = new HaClient(server, accessToken);
        client.setListener(new HaClient.Listener() {
            @Override public void onConnection(int state, String detail) { setConn(state, detail); }
            @Override public void onSnapshot(Map<String, Entity> all) { applySnapshot(all); }
            @Override public void onEntityChanged(Entity e, String old) { applyChange(e); }
            // Command results are ignored here. Callers that need them pass their own callback
            // through call().
            @Override public void onCommandResult(long id, boolean ok, String error, JSONObject result) {
            }
            @Override public void onRegistry(Map<String, String> areas,
                                             Map<String, String> deviceNames) {
                // Areas are merged into entityAreas first, so entities arriving later in
                // applySnapshot/applyChange still pick them up. Only non-empty area names
                // overwrite an entity's area, while any non-null device name is applied.
                entityAreas.putAll(areas);
                List<Entity> changed = new ArrayList<>();
                synchronized (entities) {
                    for (Map.Entry<String, String> me : areas.entrySet()) {
                        Entity e = entities.get(me.getKey());
                        if (e != null && me.getValue() != null && !me.getValue().isEmpty()) {
                            e.area = me.getValue();
                            changed.add(e);
                        }
                    }
                    for (Map.Entry<String, String> me : deviceNames.entrySet()) {
                        Entity e = entities.get(me.getKey());
                        if (e != null && me.getValue() != null) { e.deviceName = me.getValue(); }
                    }
                }
                // Posted to the main looper, unlike the other notifications, which run on whatever
                // thread the client calls back on.
                main.post(new Runnable() {
                    @Override public void run() {
                        for (Listener l : listeners) l.onRegistry();
                    }
                });
            }
        });
        client.start();
    }

    // ======================================================================
    //  状态分发
    // ======================================================================
    private void setConn(int state, String detail) {
        connState = state;
        // A null detail becomes "", so listeners and connDetail() never see null.
        connDetail = detail == null ? "" : detail;
        for (Listener l : listeners) l.onConnection(connState, connDetail);
        HomeService.notifyState(this);
    }

    /**
     * Area priority is: registry area first, then whatever area the Entity already carries, then
     * guessArea. The map is then replaced wholesale, so an entity missing from this snapshot
     * disappears from the registry.
     */
    private void applySnapshot(Map<String, Entity> all) {
        // 装配区域：注册表找到的用它，否则按实体名推断
        for (Entity e : all.values()) {
            String a = entityAreas.get(e.id);
            if (a != null && !a.isEmpty()) e.area = a;
        }
        for (Entity e : all.values()) {
            if (e.area != null && !e.area.isEmpty()) continue;
            e.area = guessArea(e);
        }
        synchronized (entities) {
            entities.clear();
            entities.putAll(all);
        }
        lastSnapshotAt = System.currentTimeMillis();
        for (Listener l : listeners) l.onSnapshot();
        scheduleSave();
    }

    /**
     * The incoming Entity object replaces the stored one. Area priority matches applySnapshot: a
     * registry area wins, then the entity's own area, then a guess.
     */
    private void applyChange(final Entity e) {
        synchronized (entities) {
            entities.put(e.id, e);
            String a = entityAreas.get(e.id);
            if (a != null && !a.isEmpty()) e.area = a;
            else if (e.area == null || e.area.isEmpty()) e.area = guessArea(e);
        }
        List<Entity> list = new ArrayList<>(1);
        list.add(e);
        for (Listener l : listeners) l.onEntitiesChanged(list);
        scheduleSave();
    }

    // ======================================================================
    //  区域推断（注册表没有区域时的备用方案）
    // ======================================================================
    /** 优先级顺序匹配，命中即返回 */
    private static final String[] ROOM_WORDS = {
        "主卧", "次卧", "客卧", "儿童房", "客厅", "餐厅", "厨房",
        "卫生间", "浴室", "玄关", "猫房", "书房", "阳台", "衣帽间",
    };

    /**
     * Room words are checked in array order against name plus device name. For example, name "主卧灯"
     * with device "浴室" yields "主卧" because it comes first. A name like "床头灯" with no room word
     * falls through to "主卧". An empty result means no area.
     */
    static String guessArea(Entity e) {
        String text = (e.name == null ? "" : e.name) + " " + (e.deviceName == null ? "" : e.deviceName);
        for (String w : ROOM_WORDS) if (text.contains(w)) return w;
        // 床相关 → 归主卧
        if (text.contains("床头") || text.contains("床尾")) return "主卧";
        return "";
    }

    /** 控制后乐观更新本地状态（HA 推送也会再纠正一次） */
    public void optimistic(String entityId, String newState) {
        // The stored Entity is mutated in place and marked available. Unknown ids are ignored, and
        // no save is scheduled for this guess.
        Entity e;
        synchronized (entities) { e = entities.get(entityId); }
        if (e == null) return;
        e.state = newState;
        e.available = true;
        List<Entity> list = new ArrayList<>(1);
        list.add(e);
        for (Listener l : listeners) l.onEntitiesChanged(list);
    }

    // ======================================================================
    //  查询
    // ======================================================================
    public Entity find(String entityId) {
        synchronized (entities) { return entities.get(entityId); }
    }

    public List<Entity> all() {
        // Returns a copy, so callers can iterate without holding the entities lock.
        synchronized (entities) { return new ArrayList<>(entities.values()); }
    }

    /** 在线可控的设备数 */
    public int countOnline() {
        int n = 0;
        synchronized (entities) {
            // Counts entities that are both available and in a controllable domain. A state of
            // unavailable, or a sensor, is not counted.
            for (Entity e : entities.values())
                if (e.available && isControllable(e)) n++;
        }
        return n;
    }

    /** 可控制的设备域 */
    public static boolean isControllable(Entity e) {
        if (e == null) return false;
        switch (e.domain) {
            case "light": case "switch": case "fan": case "cover": case "lock":
            case "input_boolean": case "humidifier": case "media_player":
            case "climate": case "vacuum": case "water_heater":
            case "button": case "script": case "scene":
                return true;
            default: return false;
        }
    }

    /** 首页展示为设备卡片（可控制，非诊断）的实体 */
    private boolean visible(Entity e) {
        if (!isControllable(e)) return false;
        if (e.isDiagnostic() && !Prefs.showDiagnostics(app)) return false;
        return true;
    }

    /**
     * Applies the same visibility filter as the area views, then orders by each entity's
     * sortKey().
     */
    public List<Entity> devices() {
        List<Entity> out = new ArrayList<>();
        synchronized (entities) {
            for (Entity e : entities.values()) if (visible(e)) out.add(e);
        }
        Collections.sort(out, new Comparator<Entity>() {
            @Override public int compare(Entity a, Entity b) {
                return a.sortKey().compareTo(b.sortKey());
            }
        });
        return out;
    }

    public List<String> areaNames() {
        List<String> out = new ArrayList<>();
        synchronized (entities) {
            for (Entity e : entities.values()) {
                if (!visible(e)) continue;
                String a = e.areaOr("");
                // Empty areas are skipped and duplicates removed, keeping first-seen order.
                if (!a.isEmpty() && !out.contains(a)) out.add(a);
            }
        }
        return out;
    }

    /**
     * Matches the area name exactly, then sorts by domain rank and, within a rank, by name.
     */
    public List<Entity> byArea(final String area) {
        List<Entity> out = new ArrayList<>();
        synchronized (entities) {
            for (Entity e : entities.values()) {
                if (!visible(e)) continue;
                if (area.equals(e.areaOr(""))) out.add(e);
            }
        }
        Collections.sort(out, new Comparator<Entity>() {
            @Override public int compare(Entity a, Entity b) {
                int ra = domainRank(a.domain), rb = domainRank(b.domain);
                if (ra != rb) return ra - rb;
                return a.name.compareTo(b.name);
            }
        });
        return out;
    }

    /**
     * Unlisted domains rank 6, so a lock or media_player sorts after fans (5) but before scenes
     * (8) and scripts (9).
     */
    private static int domainRank(String d) {
        switch (d) {
            case "light": return 1;
            case "switch": return 2;
            case "climate": return 3;
            case "cover": return 4;
            case "fan": return 5;
            case "scene": return 8;
            case "script": return 9;
            default: return 6;
        }
    }

    /**
     * Unlike devices(), this ignores the visibility filter: every scene and script is returned,
     * scenes first, then by name.
     */
    public List<Entity> scenes() {
        List<Entity> out = new ArrayList<>();
        synchronized (entities) {
            for (Entity e : entities.values()) {
                if ("scene".equals(e.domain) || "script".equals(e.domain)) out.add(e);
            }
        }
        Collections.sort(out, new Comparator<Entity>() {
            @Override public int compare(Entity a, Entity b) {
                if (!a.domain.equals(b.domain)) return a.domain.equals("scene") ? -1 : 1;
                return a.name.compareTo(b.name);
            }
        });
        return out;
    }

    // ======================================================================
    //  控制入口
    // ======================================================================
    public void call(String domain, String service, JSONObject data, HaClient.CommandCallback cb) {
        // With no client, the call is dropped and the callback is never invoked.
        if (client != null) client.callService(domain, service, data, cb);
    }

    /** 一键切换开关 */
    public void toggle(Entity e, boolean turnOn) {
        if (e == null) return;
        JSONObject data = new JSONObject();
        // A JSONException from put is swallowed, and the call is still sent.
        try { data.put("entity_id", e.id); } catch (Exception ignore) {}
        String domain = e.domain;

        if ("cover".equals(domain)) {
            int features = e.features();
            // 同时支持打开(1)与关闭(2)时直接开/关
            if ((features & 1) != 0 && (features & 2) != 0) {
                call(domain, turnOn ? "open_cover" : "close_cover", data, null);
            } else if (e.supportsPosition()) {
                try { data.put("position", turnOn ? 100 : 0); } catch (Exception ignore) {}
                call(domain, "set_cover_position", data, null);
            } else {
                call(domain, turnOn ? "open_cover" : "close_cover", data, null);
            }
            optimistic(e.id, turnOn ? "open" : "closed");
            return;
        }
        if ("lock".equals(domain)) {
            // The optimistic state is applied before the call here, whereas covers update after
            // the call is issued.
            optimistic(e.id, turnOn ? "unlocked" : "locked");
            call(domain, turnOn ? "unlock" : "lock", data, null);
            return;
        }
        // These domains are only ever triggered with turn_on, even when turnOn is false. The
        // optimistic state still follows turnOn.
        if ("scene".equals(domain) || "script".equals(domain) || "button".equals(domain)) {
            optimistic(e.id, turnOn ? "on" : "off");
            call(domain, "turn_on", data, null);
            return;
        }
        optimistic(e.id, turnOn ? "on" : "off");
        call(domain, turnOn ? "turn_on" : "turn_off", data, null);
    }

    /** 设置亮度百分比（0–100；0 = 关灯） */
    public void setBrightness(Entity e, int pct) {
        JSONObject data = new JSONObject();
        try {
            data.put("entity_id", e.id);
            // Zero or negative percentages turn the light off. For example, 40 sends turn_on with
            // brightness_pct 40 and marks the entity "on".
            if (pct <= 0) {
                call("light", "turn_off", data, null);
                optimistic(e.id, "off");
            } else {
                data.put("brightness_pct", pct);
                call("light", "turn_on", data, null);
                optimistic(e.id, "on");
            }
        } catch (Exception ignore) {}
    }

    /** 设置窗帘位置（0 关 – 100 开） */
    public void setCoverPosition(Entity e, int pct) {
        JSONObject data = new JSONObject();
        try {
            data.put("entity_id", e.id);
            if (e.supportsPosition()) {
                data.put("position", pct);
                call("cover", "set_cover_position", data, null);
            } else {
                // Without position support, the slider is reduced to two states: 50 or more opens,
                // and 49 or less closes.
                call("cover", pct >= 50 ? "open_cover" : "close_cover", data, null);
            }
        } catch (Exception ignore) {}
    }

    /** 按下按钮实体 */
    public void press(Entity e) {
        if (e == null) return;
        JSONObject data = new JSONObject();
        try { data.put("entity_id", e.id); } catch (Exception ignore) {}
        call("button", "press", data, null);
    }

    /** 设置空调目标温度 */
    public void setTemperature(Entity e, double temp) {
        JSONObject data = new JSONObject();
        // If building the payload fails, nothing is sent. No optimistic update is made for
        // temperature.
        try { data.put("entity_id", e.id); data.put("temperature", temp); } catch (Exception ignore) { return; }
        call("climate", "set_temperature", data, null);
    }

    /** 设置空调 HVAC 模式 */
    public void setHvacMode(Entity e, String mode) {
        JSONObject data = new JSONObject();
        try { data.put("entity_id", e.id); data.put("hvac_mode", mode); } catch (Exception ignore) { return; }
        call("climate", "set_hvac_mode", data, null);
        // The mode string itself becomes the local state, for example "cool".
        optimistic(e.id, mode);
    }

    // ======================================================================
    //  缓存快照
    // ======================================================================
    private void scheduleSave() {
        // Coalesces writes: the first call posts a task 3000 ms out, and later calls only set the
        // flag. For example, 40 state changes within 3 s produce one save. saveTask is cleared
        // before saving, so the next change schedules a fresh round.
        dirtyForSave = true;
        if (saveTask != null) return;
        saveTask = new Runnable() {
            @Override public void run() {
                saveTask = null;
                if (dirtyForSave) {
                    dirtyForSave = false;
                    saveSnapshot();
                }
            }
        };
        main.postDelayed(saveTask, 3000);
    }

    /**
     * The keys written here (t, areas, entities, entity_id, state, attributes, _area) must match
     * what loadCachedSnapshot reads. Any exception abandons the whole save silently.
     */
    public void saveSnapshot() {
        try {
            JSONObject root = new JSONObject();
            root.put("t", lastSnapshotAt);
            // save areas
            JSONObject areas = new JSONObject();
            for (Map.Entry<String, String> me : entityAreas.entrySet()) {
                areas.put(me.getKey(), me.getValue());
            }
            root.put("areas", areas);
            // save entities
            JSONArray arr = new JSONArray();
            synchronized (entities) {
                for (Entity e : entities.values()) {
                    JSONObject o = new JSONObject();
                    o.put("entity_id", e.id);
                    o.put("state", e.state);
                    o.put("attributes", e.attrs);
                    if (e.area != null && !e.area.isEmpty()) o.put("_area", e.area);
                    arr.put(o);
                }
            }
            root.put("entities", arr);
            Prefs.setSnapshot(app, root.toString());
        } catch (Exception ignore) {}
    }

    private void loadCachedSnapshot() {
        String json = Prefs.getSnapshot(app);
        // A missing or empty cache leaves the registry empty and lastSnapshotAt at 0.
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(json);
            lastSnapshotAt = root.optLong("t", 0);

            // restore areas
            JSONObject areas = root.optJSONObject("areas");
            if (areas != null) {
                Iterator<String> it = areas.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    entityAreas.put(k, areas.optString(k, ""));
                }
            }

            JSONArray arr = root.optJSONArray("entities");
            // Areas are already restored even if the entity array is absent.
            if (arr == null) return;
            synchronized (entities) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.optJSONObject(i);
                    if (s == null) continue;
                    // Entries that Entity.from rejects (null) are skipped. A saved _area overrides
                    // the entity's own area.
                    Entity e = Entity.from(s);
                    if (e != null) {
                        String savedArea = s.optString("_area", "");
                        if (!savedArea.isEmpty()) e.area = savedArea;
                        entities.put(e.id, e);
                    }
                }
            }
        } catch (Exception ignore) {}
    }

    // ======================================================================
    //  语音助手
    // ======================================================================
    public void assist(String text, Assist.Callback cb) {
        // Blank input and a missing token each produce a reply with false instead of a request.
        // Text is trimmed before it is sent.
        if (text == null || text.trim().isEmpty()) {
            if (cb != null) cb.onReply("先说一句话", false);
            return;
        }
        if (activeToken == null) {
            if (cb != null) cb.onReply("还没连上家庭中枢，等一下再试", false);
            return;
        }
        Assist.process(app, Prefs.getServer(app), activeToken, text.trim(), cb);
    }

    // ======================================================================
    //  快捷操作 / 全局场景 执行
    // ======================================================================
    public List<QuickAction> quickActions() {
        // When nothing is stored, defaults are built from the current registry and persisted only
        // if non-empty, so an empty registry is retried on the next call.
        List<QuickAction> list = QuickAction.load(Prefs.getQuickJson(app));
        if (list.isEmpty()) {
            list = QuickAction.defaults(this);
            if (!list.isEmpty()) QuickAction.save(app, list);
        }
        return list;
    }

    public void setQuickActions(List<QuickAction> list) { QuickAction.save(app, list); }

    /** 执行一个快捷操作（场景或设备组）。 */
    public void run(QuickAction a, HaClient.CommandCallback cb) {
        if (a == null) return;
        // The domain is the prefix before the first dot. For example, "script.good_night" gives
        // "script", and an id without a dot is treated as "scene". Only this path passes the
        // caller's callback to the server call.
        if (a.sceneEntityId != null && !a.sceneEntityId.isEmpty()) {
            String domain = a.sceneEntityId.contains(".")
                ? a.sceneEntityId.substring(0, a.sceneEntityId.indexOf('.')) : "scene";
            JSONObject data = new JSONObject();
            try { data.put("entity_id", a.sceneEntityId); } catch (Exception ignore) {}
            call(domain, "turn_on", data, cb);
            return;
        }
        if (a.targets == null || a.targets.isEmpty()) {
            if (cb != null) cb.onResult(false, "还没有选择设备");
            return;
        }
        // Target ids not in the registry are skipped. Each found entity gets an optimistic state,
        // then a call with no callback, so the final onResult(true) reports dispatch, not server
        // success.
        for (String id : a.targets) {
            Entity e = find(id);
            if (e == null) continue;
            JSONObject data = new JSONObject();
            try { data.put("entity_id", id); } catch (Exception ignore) {}
            String dom = e.domain, svc;
            if ("cover".equals(dom)) svc = a.turnOn ? "open_cover" : "close_cover";
            else if ("lock".equals(dom)) svc = a.turnOn ? "unlock" : "lock";
            else svc = a.turnOn ? "turn_on" : "turn_off";
            optimistic(id, predictState(e, a.turnOn));
            call(dom, svc, data, null);
        }
        if (cb != null) cb.onResult(true, null);
    }

    /**
     * Mirrors the state names toggle() uses optimistically for covers, locks and everything else.
     */
    private static String predictState(Entity e, boolean on) {
        if ("cover".equals(e.domain)) return on ? "open" : "closed";
        if ("lock".equals(e.domain)) return on ? "unlocked" : "locked";
        return on ? "on" : "off";
    }
}
