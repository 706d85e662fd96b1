/*
 * Sends one sentence to the hub's conversation endpoint on a background thread and returns a reply
 * string plus a flag saying whether an action was carried out. process builds the JSON body and
 * POSTs it to base + "/api/conversation/process" with a bearer token. It reads the whole response
 * and turns it into text through speechOf, falling back to fixed wordings. Every outcome,
 * including a non-200 status or an exception, ends in exactly one callback posted to the main
 * looper.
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
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 中枢对话——把一句自然语言交给中枢的会话理解：
 *   POST /api/conversation/process  { "text": "...", "language": "zh-Hans" }
 * 返回的 response：
 *   response_type：action_done（已执行）/ error（没听懂）/ 其他
 *   speech.plain.speech：中枢给出的回话
 *
 * 手机侧只负责发话、拿回话，理解在中枢里发生。
 */
public final class Assist {

    /**
     * acted is true only when response.response_type equals "action_done"; reply is never null
     * when delivered, because every path ends in a non-null text.
     */
    public interface Callback { void onReply(String reply, boolean acted); }

    /**
     * Shared by all calls so that callbacks run on the main thread, where views may be touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Assist() {}

    /** 把 text 发给中枢的会话理解；回调在主线程。 */
    public static void process(Context ctx, String base, String token, String text, Callback cb) {
        // Each call gets its own thread, because Android does not allow network I/O on the main
        // thread.
        new Thread(new Runnable() {
            @Override public void run() {
                String reply = "";
                boolean acted = false;
                HttpURLConnection c = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("text", text);
                    body.put("language", "zh-Hans");

                    // Encoding first gives the exact byte count that setFixedLengthStreamingMode
                    // needs.
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL(base + "/api/conversation/process");
                    c = (HttpURLConnection) url.openConnection();
                    // Waits up to 12 s to connect and 25 s for the reply to be read.
                    c.setConnectTimeout(12000);
                    c.setReadTimeout(25000);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("Accept", "application/json");
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(data.length);

                    OutputStream os = c.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();

                    int code = c.getResponseCode();
                    // For status 400 or above the body is on the error stream, where
                    // getInputStream would throw; either stream can be null, hence the check
                    // below.
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    if (in != null) {
                        BufferedReader r = new BufferedReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8));
                        String ln;
                        while ((ln = r.readLine()) != null) sb.append(ln);
                        r.close();
                    }
                    // Any status other than exactly 200 is reported as a message naming the code,
                    // and acted stays false.
                    if (code != 200) {
                        reply = "中枢返回 " + code + "，可能没有启用 Assist 会话";
                    } else {
                        // A 200 body that is not JSON throws here and ends in the catch block.
                        JSONObject obj = new JSONObject(sb.toString());
                        JSONObject resp = obj.optJSONObject("response");
                        String rt = "";
                        if (resp != null) {
                            rt = resp.optString("response_type", "");
                            reply = speechOf(resp.optJSONObject("speech"));
                        }
                        if (reply == null || reply.isEmpty()) {
                            reply = speechOf(obj.optJSONObject("speech"));
                        }
                        // rt stays "" when "response" is missing, so acted is false in that case.
                        acted = "action_done".equals(rt);

                        // Example: {"response":{"response_type":"action_done"}} with no speech
                        // yields "好的，已执行" and acted true.
                        if (reply == null || reply.isEmpty()) {
                            reply = acted ? "好的，已执行"
                                    : "error".equals(rt) ? "这句没听懂，换个说法试试" : "已交给中枢处理";
                        }
                    }
                } catch (Exception e) {
                    // Uses the class name, e.g. "UnknownHostException", when the exception carries
                    // no message.
                    reply = "请求失败：" + (e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage());
                } finally {
                    if (c != null) c.disconnect();
                }

                final String fReply = reply;
                final boolean fActed = acted;
                // Copies into finals so the posted Runnable can capture them.
                MAIN.post(new Runnable() { @Override public void run() { cb.onReply(fReply, fActed); } });
            }
        }, "miaomiao-assist").start();
    }

    /** 取 speech.plain.speech，没有就取 speech.speech；都为空时返回 null。 */
    private static String speechOf(JSONObject speech) {
        // Example: {"plain":{"speech":""},"speech":"ok"} returns "ok", because an empty
        // plain.speech falls through to speech.speech.
        if (speech == null) return null;
        JSONObject plain = speech.optJSONObject("plain");
        if (plain != null) {
            String s = plain.optString("speech", "");
            if (!s.isEmpty()) return s;
        }
        String s2 = speech.optString("speech", "");
        return s2.isEmpty() ? null : s2;
    }
}
