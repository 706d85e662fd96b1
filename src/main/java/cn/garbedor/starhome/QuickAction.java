/*
 * Models a home-screen quick action that either fires one scene entity or switches a list of
 * device ids on or off. It round-trips through JSON under the keys id, title, subtitle, icon,
 * tone, scene, on and targets. load and save handle the whole list as one JSON array string, which
 * save writes through Prefs. defaults scans the Bus entities once, sorting lights by area and name
 * keywords and picking scene or script ids by name. It then emits up to four preset actions, or up
 * to four single-device toggles when no preset can be built.
 */
package cn.garbedor.starhome;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user-defined one-tap quick action (long-press the card to edit).
 * Either targets a set of devices (turn on / off), or names a scene
 * to fire. Persisted as a tiny JSON list in Prefs.
 */
public class QuickAction {
    public String id = "";
    public String title = "";            // card title, e.g. "回家模式"
    public String subtitle = "";         // card subtitle, meta/hint
    public int icon = Ui.IconView.POWER; // an icon kind
    public int tone = 0;                 // 0..3, drives the card colours
    public List<String> targets = new ArrayList<>(); // device entity ids (when not a scene)
    /**
     * Null means the action is a device group; fromJson turns an empty stored value into null so
     * the two kinds stay distinct.
     */
    public String sceneEntityId;         // when this quick action runs a scene (HA entity id)
    public boolean turnOn = false;       // direction used with `targets`

    public static QuickAction scene(String title, String subtitle, String sceneEntityId, int icon, int tone) {
        QuickAction a = new QuickAction();
        // The id is "auto-" plus the nanosecond clock; QuickEditor later finds this action in the
        // stored list by matching this id.
        a.id = "auto-" + System.nanoTime();
        a.title = title;
        a.subtitle = subtitle;
        a.sceneEntityId = sceneEntityId;
        a.icon = icon;
        a.tone = tone;
        return a;
    }

    public static QuickAction group(String title, String subtitle, int icon, int tone,
                                    List<String> targets, boolean turnOn) {
        QuickAction a = new QuickAction();
        a.id = "auto-" + System.nanoTime();
        a.title = title;
        a.subtitle = subtitle;
        a.icon = icon;
        a.tone = tone;
        // The caller's list is copied, so later edits to it don't reach this action, and a
        // fixed-size singleton list from the fallback in defaults becomes a mutable list here.
        a.targets = new ArrayList<>(targets);
        a.turnOn = turnOn;
        return a;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("title", title);
            o.put("subtitle", subtitle);
            o.put("icon", icon);
            o.put("tone", tone);
            // The scene key is written only for scene actions, while targets and the on flag are
            // written for both kinds.
            if (sceneEntityId != null) o.put("scene", sceneEntityId);
            o.put("on", turnOn);
            JSONArray arr = new JSONArray();
            for (String t : targets) arr.put(t);
            o.put("targets", arr);
        } catch (Exception ignored) { }
        return o;
    }

    public static QuickAction fromJson(JSONObject o) {
        if (o == null) return null;
        QuickAction a = new QuickAction();
        // A stored action without an id gets a fresh "q"-prefixed one, so the id lookups in
        // QuickEditor still have something to match.
        a.id = o.optString("id", "q" + System.nanoTime());
        a.title = o.optString("title", "");
        a.subtitle = o.optString("subtitle", "");
        a.icon = o.optInt("icon", Ui.IconView.POWER);
        a.tone = o.optInt("tone", 0);
        a.sceneEntityId = o.optString("scene", null);
        if (a.sceneEntityId != null && a.sceneEntityId.isEmpty()) a.sceneEntityId = null;
        a.turnOn = o.optBoolean("on", false);
        JSONArray arr = o.optJSONArray("targets");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            // Missing or empty entries are dropped, so targets holds only non-empty ids.
            String t = arr.optString(i, "");
            if (!t.isEmpty()) a.targets.add(t);
        }
        return a;
    }

    public static List<QuickAction> load(String json) {
        List<QuickAction> out = new ArrayList<>();
        // Null or empty input yields an empty mutable list rather than null.
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // optJSONObject gives null for elements that are not objects, and fromJson returns
                // that null, so such elements are skipped.
                QuickAction a = fromJson(arr.optJSONObject(i));
                if (a != null) out.add(a);
            }
        } catch (Exception ignored) { }
        return out;
    }

    public static void save(Context ctx, List<QuickAction> list) {
        JSONArray arr = new JSONArray();
        for (QuickAction a : list) arr.put(a.toJson());
        Prefs.setQuickJson(ctx, arr.toString());
    }

    /**
     * Smart defaults derived from the live entity list: 睡前 / 离家 / 回家 / 全屋关灯.
     * Uses real scenes when present, otherwise builds a device group. When nothing
     * applies, falls back to up to four controllable lights/switches.
     */
    public static List<QuickAction> defaults(Bus bus) {
        List<QuickAction> out = new ArrayList<>();
        List<Entity> ents = bus.all();

        // Each scene slot holds the id of the last matching entity in bus order.
        String sceneSleep = null, sceneAway = null, sceneHome = null, sceneAllOff = null;
        List<String> allLights = new ArrayList<>();
        List<String> bedRoom = new ArrayList<>(), livingRoom = new ArrayList<>(), entryway = new ArrayList<>();

        for (Entity e : ents) {
            String n = e.name == null ? "" : e.name;
            String area = e.areaOr("");
            // A switch counts as a light only when its name contains 灯 or 光.
            boolean isSwitchLight = "switch".equals(e.domain) && (n.contains("灯") || n.contains("光"));
            boolean isLight = "light".equals(e.domain) || isSwitchLight;
            if (isLight) {
                allLights.add(e.id);
                // One light may land in several of the three room lists; the groups below drop
                // duplicates when merging them.
                if (area.contains("卧") || n.contains("床头")) bedRoom.add(e.id);
                if (area.contains("客厅") || area.contains("餐厅") || n.contains("客厅")) livingRoom.add(e.id);
                if (area.contains("玄关") || n.contains("玄关") || n.contains("进门")) entryway.add(e.id);
            }
            if ("scene".equals(e.domain) || "script".equals(e.domain)) {
                // The checks run in order, so a name containing both 离家 and 回家 counts as away; the
                // 关灯-only match fills the all-off slot only while it is empty, but a later 全屋+关
                // name still overwrites it.
                if (n.contains("离家")) sceneAway = e.id;
                else if (n.contains("回家") || n.contains("到家")) sceneHome = e.id;
                else if (n.contains("睡前") || n.contains("就寝")) sceneSleep = e.id;
                else if (n.contains("全屋") && n.contains("关")) sceneAllOff = e.id;
                else if (n.contains("关灯") && sceneAllOff == null) sceneAllOff = e.id;
            }
        }

        // Lights already covered by the bedtime group; the whole-home group is only added if it covers more.
        int sleepCount;

        // 1) 睡前关灯 — scene if we have one, else group the bedroom/living/entry lights.
        if (sceneSleep != null) {
            Entity s = bus.find(sceneSleep);
            out.add(scene(s != null ? s.name : "睡前", "场景 · 一键就寝", sceneSleep, Ui.IconView.MOON, 1));
            // A sleep scene counts as covering no lights, so the whole-home group below is added
            // whenever any light exists.
            sleepCount = 0;
        } else {
            List<String> sleep = new ArrayList<>();
            sleep.addAll(bedRoom);
            for (String id : livingRoom) if (!sleep.contains(id)) sleep.add(id);
            for (String id : entryway) if (!sleep.contains(id)) sleep.add(id);
            // With no room matches, the bedtime group takes every light, which makes sleepCount
            // equal allLights.size() and suppresses the whole-home group.
            if (sleep.isEmpty()) sleep.addAll(allLights);
            sleepCount = sleep.size();
            if (!sleep.isEmpty()) out.add(group("睡前关灯", sleep.size() + " 盏灯", Ui.IconView.MOON, 1, sleep, false));
        }

        // 2) 离家 — scene or "turn everything off".
        if (sceneAway != null) {
            out.add(scene("离家模式", "一键布防", sceneAway, Ui.IconView.POWER, 0));
        } else if (!allLights.isEmpty()) {
            out.add(group("离家", "关闭全部灯光", Ui.IconView.POWER, 0, allLights, false));
        }

        // 3) 回家 — scene or bring up entry/living lights.
        if (sceneHome != null) {
            out.add(scene("回家模式", "亮灯迎人", sceneHome, Ui.IconView.HOME, 2));
        } else {
            List<String> home = new ArrayList<>();
            home.addAll(entryway);
            for (String id : livingRoom) if (!home.contains(id)) home.add(id);
            if (!home.isEmpty()) out.add(group("回家", "玄关与客厅亮灯", Ui.IconView.HOME, 2, home, true));
        }

        // 4) 全屋关灯 — scene or off-group.
        if (sceneAllOff != null) {
            Entity s = bus.find(sceneAllOff);
            out.add(scene(s != null ? s.name : "全屋关灯", "场景 · 一次关干净", sceneAllOff, Ui.IconView.BULB, 3));
        } else if (allLights.size() > 0 && allLights.size() > sleepCount) {
            out.add(group("全屋关灯", allLights.size() + " 盏灯", Ui.IconView.BULB, 3, allLights, false));
        }

        // Fallback: single-device toggles when no group or scene could be built.
        if (out.isEmpty()) {
            int made = 0;
            for (Entity e : ents) {
                if (!Bus.isControllable(e)) continue;
                if (!"light".equals(e.domain) && !"switch".equals(e.domain)) continue;
                // Each toggle is a one-target group whose direction is fixed at build time to the
                // opposite of the device's current state.
                out.add(group(e.name, "轻触切换", e.iconKind(), 0, Collections.singletonList(e.id), !e.isOn()));
                // Stops after four toggles.
                if (++made >= 4) break;
            }
        }
        return out;
    }
}
