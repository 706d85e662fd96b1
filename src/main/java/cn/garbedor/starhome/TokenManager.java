/*
 * Supplies a bearer token for requests to a configured server and runs the two settings-page
 * sign-in modes. prepare works on a background thread and tries four sources in order: a stored
 * manual token, an unexpired access token, a refresh-token exchange, then a fresh
 * username/password login. It posts the first success, or a failure, to the main thread.
 * loginWithToken and loginWithPassword also work off the main thread and report through
 * LoginResult on the main looper. All state is shared through Prefs (server, manual/access/refresh
 * tokens, absolute expiry in epoch milliseconds, saved credentials), and every request goes
 * through http.
 */
package cn.garbedor.starhome;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// 获取可用的 HA 访问令牌：优先手动令牌 → 未过期的 access → 刷新令牌 → 用本地保存的账号密码自动登录
public final class TokenManager {

    /**
     * Callback for prepare; each return path of the worker ends in one call to ok or fail,
     * delivered on the main thread.
     */
    public interface Ready {
        void ok(String accessToken);
        void fail(String message);
    }

    /**
     * Bound to the main looper so callbacks can touch UI even though all network work runs on
     * worker threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // OAuth 登录流程所用的 client_id / redirect_uri
    private static final String CLIENT_ID = "https://maoju.example/";

    private TokenManager() {}

    // 主入口：异步返回可直接用作 Bearer 的令牌
    public static void prepare(final Context ctx, final Ready cb) {
        new Thread(new Runnable() {
            public void run() {
                Context app = ctx.getApplicationContext();

                // 1) 用长期/临时令牌（manual）
                String manual = Prefs.getManualToken(app);
                // A manual token is used only when it is longer than 20 characters; otherwise the
                // later sources are tried. loginWithPassword sets it to null, so password mode
                // skips this step.
                if (manual != null && manual.length() > 20) {
                    postOk(cb, manual);
                    return;
                }

                // 2) 仍在有效期内（留 60 秒余量）的 access
                String access = Prefs.getAccess(app);
                // Expiry is an absolute epoch-millisecond time with a 60 s margin. Example: if
                // expiry is T and now is T-30000, then T-30000+60000 = T+30000 is not below T, so
                // the code moves on to a refresh. An expiry of 0, as loginWithToken stores, never
                // passes.
                if (access != null && System.currentTimeMillis() + 60_000 < Prefs.getExpires(app)) {
                    postOk(cb, access); return;
                }

                // 3) 尝试用 refresh_token 刷新
                String refreshed = refresh(app);
                // refresh returns null when there is no refresh token, on a network error, on a
                // non-200 status or when access_token is missing; any of these falls through to
                // the password login.
                if (refreshed != null) { postOk(cb, refreshed); return; }

                // 4) 账号密码重新登录
                String user = Prefs.getUser(app);
                String pass = Prefs.getPass(app);
                // Credentials are saved only by a successful loginWithPassword, together with the
                // normalized server used here.
                if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
                    String server = Prefs.getServer(app);
                    String fresh = passwordLogin(app, server, user, pass);
                    if (fresh != null) { postOk(cb, fresh); return; }
                }

                // Reached only when all four sources have failed.
                postFail(cb, "登录已失效，请重新登录");
            }
        }, "maoju-token").start();
    }

    /**
     * Both helpers capture the value as final and hand the callback to the main thread.
     */
    private static void postOk(final Ready cb, final String t)   { MAIN.post(new Runnable() { public void run() { cb.ok(t); } }); }
    private static void postFail(final Ready cb, final String m) { MAIN.post(new Runnable() { public void run() { cb.fail(m); } }); }

    public interface LoginResult {
        void success();
        void error(String message);
    }

    // 设置页「长期令牌」登录：校验后保存服务器与令牌，并清掉旧的访问/刷新令牌
    public static void loginWithToken(final Context ctx, final String server, final String token, final LoginResult cb) {
        new Thread(new Runnable() {
            public void run() {
                Context app = ctx.getApplicationContext();
                // The same normalized base is used for the check and for storage, so the saved
                // server is the one that was verified.
                String base = normalize(server);

                // 校验：用该令牌请求 /api/
                Resp r = http(base + "/api/", "GET", null, null, token);
                // A transport exception inside http is reported with its own message.
                if (r.error != null) {
                    fail(cb, r.error);
                    return;
                }
                // A 401 means the server rejected the token; any other non-200 status is reported
                // with its code.
                if (r.code != 200) {
                    String m = (r.code == 401)
                            ? "令牌无效，请检查是否复制完整"
                            : ("连接失败（HTTP " + r.code + "）");
                    fail(cb, m);
                    return;
                }

                // Prefs change only after validation succeeds. Clearing access and refresh and
                // setting expiry to 0 keeps prepare from reusing tokens left by an earlier
                // password login.
                Prefs.setServer(app, base);
                Prefs.setManualToken(app, token);
                Prefs.setAccess(app, null);
                Prefs.setRefresh(app, null);
                Prefs.setExpires(app, 0);
                success(cb);
            }
        }, "maoju-login").start();
    }

    // 把服务器地址规整为可用形式：去空白/尾斜杠，缺协议时默认补 https
    public static String normalize(String s) {
        String b = (s == null) ? "" : s.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "https://" + b;
        return b;
    }

    // 设置页登录：用账号密码向该服务器换取 token，并保存服务器/用户/密码（后续自动登录用）
    public static void loginWithPassword(final Context ctx, final String server, final String user, final String pass, final LoginResult cb) {
        new Thread(new Runnable() {
            public void run() {
                Context app = ctx.getApplicationContext();
                String base = normalize(server);

                // Server, user and password are saved only after a token was obtained.
                String token = passwordLogin(app, base, user, pass);   // 内部会把令牌写入 Prefs
                if (token == null) { fail(cb, "登录失败，请检查用户名、密码与服务器地址"); return; }

                Prefs.setServer(app, base);
                Prefs.setUser(app, user);
                Prefs.setPass(app, pass);
                // Without this, prepare's first step would keep returning the old manual token.
                Prefs.setManualToken(app, null);   // 账号密码登录模式下不再需要手动长期令牌
                success(cb);
            }
        }, "maoju-login").start();
    }

    private static void success(final LoginResult cb) { MAIN.post(new Runnable() { public void run() { cb.success(); } }); }
    private static void fail(final LoginResult cb, final String m) { MAIN.post(new Runnable() { public void run() { cb.error(m); } }); }

    // ---- 账号密码登录：login_flow(homeassistant) → flow 提交 → 换 token ----
    private static String passwordLogin(Context ctx, String server, String user, String pass) {
        // Any exception, such as a JSON parse error, returns null, the same as an HTTP failure, so
        // callers cannot tell the causes apart.
        try {
            // 1) 创建 flow
            JSONObject body = new JSONObject();
            body.put("client_id", CLIENT_ID);
            JSONArray h = new JSONArray();
            // The handler is a two-element array: the handler name followed by JSON null.
            h.put("homeassistant"); h.put(JSONObject.NULL);
            body.put("handler", h);
            body.put("redirect_uri", CLIENT_ID);
            Resp r = http(server + "/auth/login_flow", "POST", body.toString(), "application/json", null);
            // A failure at any of the three steps returns null before anything is written to
            // Prefs.
            if (r.error != null || r.code != 200) return null;
            String flowId = new JSONObject(r.body).optString("flow_id", "");
            if (flowId.isEmpty()) return null;

            // 2) 提交账号密码
            JSONObject sub = new JSONObject();
            sub.put("client_id", CLIENT_ID);
            sub.put("username", user);
            sub.put("password", pass);
            Resp r2 = http(server + "/auth/login_flow/" + flowId, "POST", sub.toString(), "application/json", null);
            if (r2.error != null || r2.code != 200) return null;
            JSONObject step = new JSONObject(r2.body);
            // Only a create_entry step is accepted; its result field carries the authorization
            // code exchanged below.
            if (!"create_entry".equals(step.optString("type", ""))) return null;
            String code = step.optString("result", "");
            if (code.isEmpty()) return null;

            // 3) 用授权码换 access_token
            String form = "grant_type=authorization_code"
                    + "&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8");
            // The form values are URL-encoded, and the same client_id is sent as in the flow that
            // produced the code.
            Resp r3 = http(server + "/auth/token", "POST", form, "application/x-www-form-urlencoded", null);
            if (r3.error != null || r3.code != 200) return null;
            JSONObject tok = new JSONObject(r3.body);
            String access = tok.optString("access_token", "");
            if (access.isEmpty()) return null;

            Prefs.setAccess(ctx, access);
            String refresh = tok.optString("refresh_token", "");
            // A refresh token is stored only when one is returned; otherwise any older stored
            // value stays.
            if (!refresh.isEmpty()) Prefs.setRefresh(ctx, refresh);
            // expires_in is in seconds and defaults to 1800. Example: at now N it gives N +
            // 1,800,000 ms.
            long expiresIn = tok.optLong("expires_in", 1800);
            Prefs.setExpires(ctx, System.currentTimeMillis() + expiresIn * 1000L);
            return access;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- 用 refresh_token 换新 access ----
    private static String refresh(Context ctx) {
        // With no stored refresh token the method returns null without any network call.
        String refresh = Prefs.getRefresh(ctx);
        if (refresh == null || refresh.isEmpty()) return null;
        try {
            String form = "grant_type=refresh_token"
                    + "&refresh_token=" + URLEncoder.encode(refresh, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8");
            Resp r = http(Prefs.getServer(ctx) + "/auth/token", "POST", form, "application/x-www-form-urlencoded", null);
            if (r.error != null || r.code != 200) return null;
            JSONObject tok = new JSONObject(r.body);
            String access = tok.optString("access_token", "");
            if (access.isEmpty()) return null;
            Prefs.setAccess(ctx, access);
            String nr = tok.optString("refresh_token", "");
            // A new refresh token replaces the old one only when the response includes one.
            if (!nr.isEmpty()) Prefs.setRefresh(ctx, nr);
            long expiresIn = tok.optLong("expires_in", 1800);
            Prefs.setExpires(ctx, System.currentTimeMillis() + expiresIn * 1000L);
            return access;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- 轻量 HTTP ----
    private static final class Resp { int code; String body = ""; String error; }

    /**
     * Never throws: on an exception, error is set while code stays 0 and body stays "". Callers
     * therefore check error before code. Lines of the body are joined without separators.
     */
    private static Resp http(String urlStr, String method, String body, String contentType, String bearer) {
        Resp r = new Resp();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            // The login-flow and token endpoints are called with a null bearer, so they send no
            // Authorization header.
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                c.setDoOutput(true);
                if (contentType != null) c.setRequestProperty("Content-Type", contentType);
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count, so non-ASCII
                // passwords are sent with the correct length.
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                os.write(b); os.flush(); os.close();
            }
            r.code = c.getResponseCode();
            // For statuses of 400 and above, getInputStream throws, so the error stream is read
            // instead; it can be null, hence the check.
            InputStream is = (r.code >= 400) ? c.getErrorStream() : c.getInputStream();
            if (is != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) sb.append(line);
                rd.close();
                r.body = sb.toString();
            }
        } catch (Exception e) {
            // Used as a fallback text when the exception carries no message.
            r.error = (e.getMessage() == null) ? "网络请求失败" : e.getMessage();
        } finally {
            // Runs on both the success and the exception path.
            if (c != null) c.disconnect();
        }
        return r;
    }

}
