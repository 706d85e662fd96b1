/*
 * Wraps one private SharedPreferences file behind static getters and setters, each mapped to a
 * fixed string key. Getters return null, 0 or false when a key is absent, except getServer and
 * getTheme, which supply their own defaults. Setters commit with apply(), so the file write
 * happens in the background but later reads in the same process already see the new value.
 * Favorites are kept as a JSON array string and rewritten whole on every change. hasAuth() and
 * logout() work across the credential keys together, and logout() also drops the cached snapshot.
 */
package cn.garbedor.starhome;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class Prefs {

    /**
     * These values are what gets stored under "theme"; ProfilePage compares the stored value
     * against them to mark the selected chip.
     */
    public static final int THEME_SYSTEM = 0;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;

    private static final String FILE = "starhome";

    private Prefs() {}

    /**
     * Every accessor goes through here, so all keys share the same file whatever Context the
     * caller passes.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getServer(Context c) {
        String s = sp(c).getString("server", null);
        // An empty stored string is treated like a missing one and falls back to the built-in
        // default.
        return s == null || s.isEmpty() ? "https://home.example" : s;
    }

    public static void setServer(Context c, String server) {
        sp(c).edit().putString("server", server).apply();
    }

    public static String getManualToken(Context c) {
        return sp(c).getString("token", null);
    }

    public static void setManualToken(Context c, String token) {
        sp(c).edit().putString("token", token).apply();
    }

    public static String getAccess(Context c) {
        return sp(c).getString("access", null);
    }

    public static void setAccess(Context c, String token) {
        sp(c).edit().putString("access", token).apply();
    }

    public static String getRefresh(Context c) {
        return sp(c).getString("refresh", null);
    }

    public static void setRefresh(Context c, String token) {
        sp(c).edit().putString("refresh", token).apply();
    }

    /**
     * 0 stands for no stored expiry.
     */
    public static long getExpires(Context c) {
        return sp(c).getLong("expires", 0L);
    }

    public static void setExpires(Context c, long expiresAtMs) {
        sp(c).edit().putLong("expires", expiresAtMs).apply();
    }

    public static String getUser(Context c) {
        return sp(c).getString("user", null);
    }

    public static void setUser(Context c, String user) {
        sp(c).edit().putString("user", user).apply();
    }

    public static String getPass(Context c) {
        return sp(c).getString("pass", null);
    }

    public static void setPass(Context c, String pass) {
        sp(c).edit().putString("pass", pass).apply();
    }

    /**
     * Checks run in order and the first hit wins. A manual token counts only when it is longer
     * than 20 characters, so a 20-character token falls through to the later checks. Any non-null
     * access or refresh token counts, even an empty one. Otherwise both username and password must
     * be non-empty.
     */
    public static boolean hasAuth(Context c) {
        String manual = getManualToken(c);
        if (manual != null && manual.length() > 20) return true;
        if (getAccess(c) != null) return true;
        if (getRefresh(c) != null) return true;
        String u = getUser(c), p = getPass(c);
        return u != null && !u.isEmpty() && p != null && !p.isEmpty();
    }

    /**
     * Removes credentials, expiry and the snapshot in one edit. Server, theme, diagnostics switch,
     * favorites and quick-bar settings remain.
     */
    public static void logout(Context c) {
        sp(c).edit().remove("token").remove("access").remove("refresh").remove("expires")
                .remove("user").remove("pass").remove("snapshot").remove("snapshot_at").apply();
    }

    public static int getTheme(Context c) {
        return sp(c).getInt("theme", THEME_SYSTEM);
    }

    public static void setTheme(Context c, int theme) {
        sp(c).edit().putInt("theme", theme).apply();
    }

    /** 是否展示维护 / 诊断项（重置滤芯、设备信息等），默认隐藏。 */
    public static boolean showDiagnostics(Context c) {
        return sp(c).getBoolean("show_diag", false);
    }

    public static void setShowDiagnostics(Context c, boolean show) {
        sp(c).edit().putBoolean("show_diag", show).apply();
    }

    // ---------- 常用栏 ----------

    /** 收藏的 entity_id 列表（有序）。 */
    public static List<String> getFavorites(Context c) {
        // A stored value that fails to parse yields an empty list instead of an error. Empty
        // entries are skipped, and the stored order is kept.
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp(c).getString("favorites", "[]"));
            for (int i = 0; i < a.length(); i++) {
                String id = a.optString(i, "");
                if (!id.isEmpty()) out.add(id);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Writes the list in the order given. Duplicates are not filtered here.
     */
    public static void setFavorites(Context c, List<String> ids) {
        JSONArray a = new JSONArray();
        for (String id : ids) a.put(id);
        sp(c).edit().putString("favorites", a.toString()).apply();
    }

    public static boolean isFavorite(Context c, String entityId) {
        return getFavorites(c).contains(entityId);
    }

    /** 切换收藏，返回切换后的收藏状态。 */
    public static boolean toggleFavorite(Context c, String entityId) {
        // A newly added id is appended at the end of the list. Because toggling adds only when the
        // id is absent, toggling alone never creates duplicates.
        List<String> ids = getFavorites(c);
        boolean now;
        if (ids.contains(entityId)) {
            ids.remove(entityId); now = false;
        } else {
            ids.add(entityId); now = true;
        }
        setFavorites(c, ids);
        return now;
    }

    /** 常用栏自定义配置（JSON），未设置时为 null。 */
    public static String getQuickJson(Context c) {
        return sp(c).getString("quick", null);
    }

    public static void setQuickJson(Context c, String json) {
        sp(c).edit().putString("quick", json).apply();
    }

    /** 上次同步到的状态快照（JSON），保存时一并记下时间。 */
    public static String getSnapshot(Context c) {
        return sp(c).getString("snapshot", null);
    }

    public static long getSnapshotAt(Context c) {
        return sp(c).getLong("snapshot_at", 0L);
    }

    /**
     * The timestamp goes into the same edit as the JSON, so both are written together;
     * getSnapshotAt() returns 0 if no snapshot was ever saved.
     */
    public static void setSnapshot(Context c, String json) {
        sp(c).edit().putString("snapshot", json)
                .putLong("snapshot_at", System.currentTimeMillis()).apply();
    }
}
