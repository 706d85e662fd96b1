/*
 * Checks for a newer build and installs it. check() fetches a small JSON release description
 * ({"code", "name", "url", "notes"}) from the channel_link string on a worker thread, keeps name,
 * url and notes in static fields and reports on the main thread whether its code is higher than
 * the installed versionCode; any failure is reported as a detail text instead. download() hands
 * the apk to the system DownloadManager and opens the installer when that download completes.
 */
package cn.garbedor.starhome;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 检查更新与下载安装。 */
public final class Updates {

    public interface Callback { void onResult(boolean hasUpdate, String detail); }

    /** 最近一次检查到的版本信息。 */
    public static volatile String latestName, latestUrl, notes;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Updates() { }

    public static String currentName(Context c) {
        PackageInfo p = info(c);
        return p == null || p.versionName == null ? "" : p.versionName;
    }

    public static long currentCode(Context c) {
        PackageInfo p = info(c);
        return p == null ? 0 : p.getLongVersionCode();
    }

    private static PackageInfo info(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0); }
        catch (Exception e) { return null; }
    }

    public static void check(Context ctx, final Callback cb) {
        final Context app = ctx.getApplicationContext();
        final String link = app.getString(R.string.channel_link);
        new Thread(new Runnable() {
            @Override public void run() {
                boolean has = false;
                String detail = null;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(link).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(15000);
                    if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP " + c.getResponseCode());
                    StringBuilder sb = new StringBuilder();
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    String ln;
                    while ((ln = r.readLine()) != null) sb.append(ln);
                    r.close();
                    JSONObject o = new JSONObject(sb.toString());
                    latestName = o.optString("name", "");
                    latestUrl = o.optString("url", "");
                    notes = o.optString("notes", "");
                    has = o.optLong("code", 0) > currentCode(app) && !latestUrl.isEmpty();
                } catch (Exception e) {
                    detail = "检查失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                } finally {
                    if (c != null) c.disconnect();
                }
                final boolean fHas = has;
                final String fDetail = detail;
                MAIN.post(new Runnable() { @Override public void run() { cb.onResult(fHas, fDetail); } });
            }
        }, "starhome-update").start();
    }

    /** 系统是否允许本应用安装 apk（未知来源）。 */
    public static boolean canInstall(Activity a) {
        return a.getPackageManager().canRequestPackageInstalls();
    }

    public static void requestInstallPermission(Activity a) {
        a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + a.getPackageName())));
    }

    /** 交给系统下载；完成后拉起安装界面。 */
    public static void download(Context ctx, String url, String name) {
        final Context app = ctx.getApplicationContext();
        final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                .setTitle(app.getString(R.string.app_name) + " " + name)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "starhome-" + name + ".apk");
        final long id = dm.enqueue(req);
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                app.unregisterReceiver(this);
                Uri apk = dm.getUriForDownloadedFile(id);
                if (apk == null) return;
                app.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apk, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(done, f, Context.RECEIVER_EXPORTED);
        else app.registerReceiver(done, f);
    }
}
