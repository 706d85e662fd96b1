/*
 * Models one home-automation entity built from a JSON state object that carries entity_id, state
 * and attributes. It derives on/off meaning, control capabilities, icon category and Chinese
 * status text from the domain and attributes. from creates a new instance, and merge later
 * refreshes attributes, name and state in place while keeping local fields such as area. Most
 * getters read the shared attrs object on every call, so they reflect whatever the last from or
 * merge stored. Each domain switch falls back to a default branch for domains it does not list.
 */
package cn.garbedor.starhome;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// ===================== 数据模型 =====================
public class Entity {
    public String id;
    public String domain;
    public String name;
    /**
     * Stays "unknown" until from or merge sets it, and that value counts as unavailable.
     */
    public String state = "unknown";
    public JSONObject attrs = new JSONObject();

    /**
     * Local field that from and merge never write; areaOr and sortKey read it.
     */
    public String area = "";

    public boolean available = true;
    public String deviceName = "";
    public String model = "";

    /**
     * Returns null for null input or an empty or missing entity_id. The domain is the text before
     * the first dot, so "light.desk_lamp" gives domain "light" and, with no friendly_name, the
     * name "desk_lamp"; an id with no dot, or with a leading dot, uses the whole id for both.
     */
    public static Entity from(JSONObject o) {
        if (o == null) return null;
        String eid = o.optString("entity_id", "");
        if (eid.isEmpty()) return null;
        Entity e = new Entity();
        e.id = eid;
        int dot = eid.indexOf('.');
        e.domain = dot > 0 ? eid.substring(0, dot) : eid;
        JSONObject a = o.optJSONObject("attributes");
        e.attrs = a != null ? a : new JSONObject();
        String fn = e.attrs.optString("friendly_name", "");
        e.name = fn.isEmpty() ? (dot > 0 ? eid.substring(dot + 1) : eid) : cleanName(fn);
        e.state = o.optString("state", "unknown");
        e.available = !"unavailable".equals(e.state) && !"unknown".equals(e.state);
        return e;
    }

    /**
     * Strips one trailing " switch" or " light", matched case-insensitively, so "Desk Light"
     * becomes "Desk"; if stripping leaves nothing, the trimmed input is returned.
     */
    public static String cleanName(String n) {
        if (n == null) return "";
        String t = n.trim();
        String low = t.toLowerCase();
        if (low.endsWith(" switch")) t = t.substring(0, t.length() - 7).trim();
        else if (low.endsWith(" light")) t = t.substring(0, t.length() - 6).trim();
        return t.isEmpty() ? n.trim() : t;
    }

    // 用服务器最新状态刷新一次（保留区域等本地字段）
    public void merge(JSONObject o) {
        if (o == null) return;
        JSONObject a = o.optJSONObject("attributes");
        if (a != null) this.attrs = a;
        String fn = attrs.optString("friendly_name", "");
        if (!fn.isEmpty()) this.name = cleanName(fn);
        this.state = o.optString("state", "unknown");
        this.available = !"unavailable".equals(state) && !"unknown".equals(state);
    }

    public boolean isOn() {
        // Switches on domain, so domain must already be set, which from guarantees.
        switch (domain) {
            case "light": case "fan": case "switch": case "input_boolean":
            case "siren": case "automation":
                return "on".equals(state);
            case "cover": return "open".equals(state) || "opening".equals(state);
            // Any climate state except off or unavailable counts as on, including "unknown".
            case "climate": return !("off".equals(state) || "unavailable".equals(state));
            case "media_player": return "playing".equals(state);
            case "vacuum": return "cleaning".equals(state);
            default: return "on".equals(state) || "open".equals(state);
        }
    }

    /**
     * Only the listed domains return true, so climate, lock and media_player report false here
     * even though isOn handles some of them.
     */
    public boolean isToggleable() {
        switch (domain) {
            case "light": case "fan": case "switch": case "input_boolean":
            case "cover": case "vacuum": case "script": case "automation":
            case "scene": case "button":
                return true;
            default: return false;
        }
    }

    /**
     * Bitmask that is 0 when absent; bit 1 is brightness and bit 2 is colour temperature for
     * lights, bit 4 is position and bit 8 is stop for covers.
     */
    public int features() { return attrs.optInt("supported_features", 0); }

    public boolean supportsBrightness() { return "light".equals(domain) && (features() & 1) != 0; }
    /**
     * Scales 0–255 to a percentage with rounding, so 128 gives 50.196 and returns 50; with no
     * brightness attribute it returns 100 when on and 0 otherwise.
     */
    public int brightness() {
        int b = attrs.optInt("brightness", -1);
        if (b < 0) return isOn() ? 100 : 0;
        return (int) Math.round(b * 100.0 / 255.0);
    }

    // ---- 色温（K）----
    public int colorTemp() { return attrs.optInt("color_temp_kelvin", 0); } // K
    public int minKelvin() { return attrs.optInt("min_color_temp_kelvin", 2200); }
    public int maxKelvin() { return attrs.optInt("max_color_temp_kelvin", 6500); }
    public boolean supportsColorTemp() {
        return "light".equals(domain) && (features() & 2) != 0;
    }

    // ---- 窗帘 ----
    public int position() {
        // Falls back to 100 only for state "open", so "opening" without current_position reads as
        // 0.
        int p = attrs.optInt("current_position", -1);
        if (p >= 0) return p;
        return "open".equals(state) ? 100 : 0;
    }
    public boolean supportsPosition() { return "cover".equals(domain) && (features() & 4) != 0; }
    public boolean supportsStop() { return "cover".equals(domain) && (features() & 8) != 0; }

    // ---- 空调 ----
    public String[] hvacModes() {
        // Uses a default list of four modes when hvac_modes is missing; null entries become "off".
        JSONArray arr = attrs.optJSONArray("hvac_modes");
        if (arr == null) return new String[]{"off", "cool", "heat", "auto"};
        String[] s = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++) s[i] = arr.optString(i, "off");
        return s;
    }
    public double targetTemp() {
        // A missing or non-numeric temperature falls back to 24.
        double t = attrs.optDouble("temperature", Double.NaN);
        return Double.isNaN(t) ? 24 : t;
    }
    /**
     * NaN when absent; statusLine checks for this before printing the indoor temperature.
     */
    public double currentTemp() { return attrs.optDouble("current_temperature", Double.NaN); }
    public double minTemp() { double v = attrs.optDouble("min_temp", 16); return Double.isNaN(v) ? 16 : v; }
    public double maxTemp() { double v = attrs.optDouble("max_temp", 30); return Double.isNaN(v) ? 30 : v; }
    /**
     * A missing, NaN, zero or negative step becomes 0.5.
     */
    public double tempStep() { double v = attrs.optDouble("target_temp_step", 0.5); return Double.isNaN(v) || v <= 0 ? 0.5 : v; }

    public String areaOr(String def) { return (area != null && !area.isEmpty()) ? area : def; }

    /**
     * Domains without a label are returned unchanged.
     */
    public static String domainLabel(String d) {
        switch (d) {
            case "light": return "灯光";
            case "switch": case "input_boolean": return "开关";
            case "cover": return "窗帘";
            case "fan": return "风扇";
            case "climate": return "空调";
            case "lock": return "门锁";
            case "scene": return "场景";
            case "script": return "脚本";
            case "vacuum": return "扫地机";
            case "water_heater": return "热水器";
            case "humidifier": return "加湿器";
            case "media_player": return "影音";
            default: return d;
        }
    }

    // 诊断/调试类实体：sensor、binary_sensor，以及名称含信息、重置、耗材等字样的按钮
    public boolean isDiagnostic() {
        String nm = name == null ? "" : name;
        if ("button".equals(domain)) {
            String low = nm.toLowerCase(Locale.ROOT);
            return nm.contains("信息") || nm.contains("重置") || nm.contains("寿命")
                    || nm.contains("滤芯") || nm.contains("耗材") || nm.contains("固件")
                    || low.contains("info");
        }
        return "sensor".equals(domain) || "binary_sensor".equals(domain);
    }

    // 图标类别
    static final int IC_LIGHT = Ui.IconView.BULB, IC_SWITCH = Ui.IconView.PLUG,
            IC_COVER = Ui.IconView.CURTAIN, IC_FAN = Ui.IconView.FAN, IC_CLIMATE = Ui.IconView.SNOW,
            IC_BED = Ui.IconView.BED, IC_POWER = Ui.IconView.POWER, IC_LOCK = Ui.IconView.LOCK,
            IC_SCENE = Ui.IconView.SCENE, IC_MEDIA = Ui.IconView.PLAY, IC_VACUUM = Ui.IconView.ROBOT,
            IC_HEATER = Ui.IconView.HEAT, IC_HUMIDIFIER = Ui.IconView.DROP;
    /**
     * script, button and media_player share the media icon. Unlisted domains get the bed icon if
     * the id contains "bed" or the name contains "床", and the power icon otherwise.
     */
    public int iconKind() {
        switch (domain) {
            case "light": return IC_LIGHT;
            case "cover": return IC_COVER;
            case "fan": return IC_FAN;
            case "climate": return IC_CLIMATE;
            case "lock": return IC_LOCK;
            case "scene": return IC_SCENE;
            case "script": return IC_MEDIA;
            case "button": return IC_MEDIA;
            case "switch": case "input_boolean": return IC_SWITCH;
            case "vacuum": return IC_VACUUM;
            case "water_heater": return IC_HEATER;
            case "humidifier": return IC_HUMIDIFIER;
            case "media_player": return IC_MEDIA;
            default: return (id.contains("bed") || name.contains("床")) ? IC_BED : IC_POWER;
        }
    }

    public String statusLine() {
        // Unavailable or unknown states stop here, so the domain branches below never see them.
        if (!available) return "离线";
        switch (domain) {
            case "light":
                // A lit light with the brightness feature and brightness 128 reads "开启 · 亮度 50%".
                return !isOn() ? "已关闭" : (supportsBrightness() ? "开启 · 亮度 " + brightness() + "%" : "已开启");
            case "cover": {
                // Checked before isOn, which would count "opening" as open.
                if ("opening".equals(state)) return "正在打开";
                if ("closing".equals(state)) return "正在关闭";
                String st = isOn() ? "已打开" : "已关闭";
                if (supportsPosition()) st += " · " + position() + "%";
                return st;
            }
            case "fan": {
                // The percentage is appended only when it is above 0.
                int p = attrs.optInt("percentage", 0);
                return isOn() ? "运行中" + (p > 0 ? " · " + p + "%" : "") : "已关闭";
            }
            case "climate": {
                if ("off".equals(state)) return "已关机";
                // For cool with current 26.0 and target 24.5, this builds "制冷 · 室内 26℃ · 设定
                // 24.5℃".
                StringBuilder sb = new StringBuilder(modeLabel(state));
                double c = currentTemp();
                if (!Double.isNaN(c)) sb.append(" · 室内 ").append(fmt1(c)).append("℃");
                sb.append(" · 设定 ").append(fmt1(targetTemp())).append("℃");
                return sb.toString();
            }
            case "vacuum":
                // Any vacuum state other than the three named ones shows as standby.
                return "cleaning".equals(state) ? "清扫中" : ("docked".equals(state) ? "已回充" : ("returning".equals(state) ? "回充中" : "待机"));
            case "scene": return "轻触执行";
            case "script": return "轻触运行";
            default:
                // Maps on, off, open and closed, and otherwise shows the raw state.
                return "on".equals(state) ? "已开启" : ("off".equals(state) ? "已关闭"
                        : ("open".equals(state) ? "已打开" : ("closed".equals(state) ? "已关闭" : state)));
        }
    }

    /**
     * Values within 0.05 of an integer print as that integer, so 23.96 gives "24" but 23.94 gives
     * "23.9"; NaN gives "--".
     */
    public static String fmt1(double d) {
        if (Double.isNaN(d)) return "--";
        if (Math.abs(d - Math.round(d)) < 0.05) return String.valueOf(Math.round(d));
        return String.format(Locale.CHINA, "%.1f", d);
    }
    /**
     * Also labels the cover states opening and closing; unknown modes pass through unchanged.
     */
    public static String modeLabel(String m) {
        if (m == null) return "--";
        switch (m) {
            case "cool": return "制冷";
            case "heat": return "制热";
            case "auto": return "自动";
            case "dry": return "除湿";
            case "fan_only": return "送风";
            case "heat_cool": return "冷暖";
            case "off": return "关机";
            case "opening": return "正在打开";
            case "closing": return "正在关闭";
            default: return m;
        }
    }

    /**
     * Orders by area, then name, then id, joined with "|", with a null area treated as empty so
     * those entities sort first.
     */
    public String sortKey() {
        return (area == null ? "" : area) + "|" + name + "|" + id;
    }
}
