/*
 * Builds the profile tab as a stack of cards: hub connection status with a reconnect button, a
 * theme selector, a switch for maintenance items, version info with an update check, and a logout
 * button. bind() rebuilds everything and keeps references to three status text views. updateConn()
 * and onConnectionChanged() can then refresh those fields from bus without a full rebuild. Picking
 * a theme saves it and recreates the host activity. Logging out clears stored credentials and
 * opens the login screen in a fresh task. bind() reads bus, so attach() must run before it.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 【我的】：连接 / 同步情况、外观、维护项开关、关于与检查更新、退出登录。
 */
public class ProfilePage extends Page {

    public ProfilePage(Context c) { super(c); }

    /**
     * Reassigned on every bind and null before the first one; updateConn() checks connValue for
     * that case.
     */
    private TextView connValue, latencyValue, syncValue;

    @Override
    public void bind() {
        clearBody();
        Context c = getContext();

        body.addView(Ui.space(c, 12));
        body.addView(Ui.text(c, "我的", 23, Palette.ink, true));
        body.addView(Ui.space(c, 14));

        // 连接卡
        LinearLayout conn = card();
        conn.addView(rowLabel("家庭中枢"));
        connValue = Ui.text(c, "", 15, Palette.ink, true);
        conn.addView(connValue, topMargin(6));
        conn.addView(Ui.text(c, Prefs.getServer(c), 12, Palette.ink2, false), topMargin(3));
        LinearLayout metrics = Ui.row(c);
        metrics.setPadding(0, Ui.dp(14), 0, 0);
        // Latency and last sync start as "--" and are filled in by updateConn() at the end of
        // bind.
        latencyValue = statCell(metrics, "延迟", "--", 0);
        syncValue = statCell(metrics, "最后同步", "--", 1);
        // The device count is read once per bind; updateConn() does not refresh it.
        statCell(metrics, "设备", bus.countOnline() + "", 2);
        conn.addView(metrics);
        LinearLayout actionRow = Ui.row(c);
        actionRow.setPadding(0, Ui.dp(14), 0, 0);
        TextView reconnect = Ui.text(c, "重新连接", 13, Palette.brand, true);
        reconnect.setBackground(Ui.round(Palette.brandSoft, 100));
        reconnect.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
        reconnect.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The toast appears right away and does not wait for the reconnect to finish.
                bus.reconnectNow();
                toast("正在重新连接…");
            }
        });
        actionRow.addView(reconnect);
        conn.addView(actionRow);
        body.addView(conn);

        body.addView(Ui.space(c, 12));

        // 外观
        LinearLayout look = card();
        look.addView(rowLabel("外观"));
        LinearLayout seg = Ui.row(c);
        seg.setPadding(0, Ui.dp(10), 0, 0);
        // Exactly one chip is highlighted when the stored value is one of the three constants; any
        // other value highlights none.
        int theme = Prefs.getTheme(c);
        seg.addView(themeChip("浅色", theme == Prefs.THEME_LIGHT, Prefs.THEME_LIGHT), weight());
        seg.addView(themeChip("深色", theme == Prefs.THEME_DARK, Prefs.THEME_DARK), weight());
        seg.addView(themeChip("跟随系统", theme == Prefs.THEME_SYSTEM, Prefs.THEME_SYSTEM), weight());
        look.addView(seg);
        body.addView(look);

        body.addView(Ui.space(c, 12));

        // ---- 设备列表 ----
        LinearLayout devices = card();
        devices.addView(rowLabel("设备列表"));
        LinearLayout devToggleRow = Ui.row(c);
        devToggleRow.setPadding(0, Ui.dp(10), 0, 0);
        LinearLayout devInfo = Ui.column(c);
        devInfo.addView(Ui.text(c, "显示维护与诊断项", 13, Palette.ink, true));
        devInfo.addView(Ui.text(c, "重置滤芯、设备信息这类按钮，默认收起", 11, Palette.ink3, false));
        devToggleRow.addView(devInfo, Ui.lp(0, WRAP_CONTENT, 1f));
        Toggle showDiag = new Toggle(c);
        showDiag.setChecked(Prefs.showDiagnostics(c));
        // The new value is saved and a toast is shown; this page is not rebuilt.
        showDiag.setOnChange(new Toggle.OnChange() {
            @Override public void onChanged(boolean on) {
                Prefs.setShowDiagnostics(getContext(), on);
                toast(on ? "维护项已展开" : "维护项已收起");
            }
        });
        devToggleRow.addView(showDiag);
        devices.addView(devToggleRow);
        body.addView(devices);

        body.addView(Ui.space(c, 12));

        LinearLayout about = card();
        about.addView(rowLabel("关于"));
        about.addView(kv("版本", "喵喵家 " + Updates.currentName(c) + "（build " + Updates.currentCode(c) + "）"));
        about.addView(kv("连接方式", "Home Assistant WebSocket 长连接"));
        about.addView(kv("包名", "cn.garbedor.starhome"));
        LinearLayout updateRow = Ui.row(c);
        updateRow.setPadding(0, Ui.dp(10), 0, 0);
        updateRow.addView(Ui.text(c, "检查更新", 12.5f, Palette.brand, true), Ui.lp(0, WRAP_CONTENT, 1f));
        final TextView updateState = Ui.text(c, "轻触检查", 12, Palette.ink3, false);
        updateRow.addView(updateState);
        updateRow.setClickable(true);
        updateRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The label shows an in-progress state until the callback replaces it. When there
                // is no update, a null detail reads as "already up to date", and any other detail
                // is shown as given.
                updateState.setText("检查中…");
                Updates.check(getContext(), new Updates.Callback() {
                    @Override public void onResult(boolean hasUpdate, String detail) {
                        if (hasUpdate) {
                            updateState.setText("发现 " + Updates.latestName);
                            offerUpdate();
                        } else {
                            updateState.setText(detail == null ? "已是最新" : detail);
                        }
                    }
                });
            }
        });
        about.addView(updateRow);
        body.addView(about);

        body.addView(Ui.space(c, 16));

        // 退出登录
        TextView logout = Ui.text(c, "退出登录", 14, Palette.danger, true);
        logout.setGravity(Gravity.CENTER);
        logout.setPadding(0, Ui.dp(15), 0, Ui.dp(15));
        logout.setBackground(Ui.round(Palette.dangerSoft, 18));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Credentials are cleared before the login activity starts, so the login screen
                // begins without a stored session. The service and the old connection stop with
                // them; the next login's Bus.start starts both again.
                Prefs.logout(getContext());
                getContext().stopService(new Intent(getContext(), HomeService.class));
                bus.reconnectNow();
                // NEW_TASK together with CLEAR_TASK replaces the whole current task with the login
                // activity. Finishing the host then closes this screen as well.
                getContext().startActivity(
                        new Intent(getContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK));
                if (host != null) host.finish();
            }
        });
        body.addView(logout, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView foot = Ui.text(c, "喵喵家 · 给一只猫和一间屋子做的控制台", 11, Palette.ink3, false);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        fp.topMargin = Ui.dp(18);
        body.addView(foot, fp);

        // Must run after the status views are created above, so the fresh card shows the current
        // state instead of placeholders.
        updateConn();
    }

    // ---------- helpers ----------

    private LinearLayout card() {
        LinearLayout c = Ui.column(getContext());
        c.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        c.setBackground(Ui.round(Palette.surface, 20, Palette.stroke, 1));
        return c;
    }

    private TextView rowLabel(String s) {
        return Ui.text(getContext(), s, 11.5f, Palette.ink3, false);
    }

    private LinearLayout.LayoutParams topMargin(int dpV) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.topMargin = Ui.dp(dpV);
        return p;
    }

    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        p.rightMargin = Ui.dp(4);
        return p;
    }

    /**
     * Three cells with equal weight split the row into thirds. Position 0 gets a right margin and
     * position 2 a left margin, while the middle cell (1) gets none, giving even gaps. The value
     * view is returned so the caller can update it later.
     */
    private TextView statCell(LinearLayout parent, String label, String value, int pos) {
        Context c = getContext();
        LinearLayout cell = Ui.column(c);
        TextView v = Ui.text(c, value, 17, Palette.ink, true);
        TextView l = Ui.text(c, label, 10.5f, Palette.ink3, false);
        cell.addView(v);
        cell.addView(l, topMargin(2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        if (pos == 0) p.rightMargin = Ui.dp(6);
        if (pos == 2) p.leftMargin = Ui.dp(6);
        parent.addView(cell, p);
        return v;
    }

    /**
     * Saves the chosen theme; recreate() rebuilds the host activity so views drawn with the old
     * colors are replaced. Without a host the choice is saved but nothing is redrawn.
     */
    private View themeChip(String label, boolean selected, final int value) {
        TextView t = Ui.text(getContext(), label, 12.5f, selected ? Palette.brand : Palette.ink2, selected);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(9), 0, Ui.dp(9));
        t.setBackground(selected ? Ui.round(Palette.brandSoft, 14) : Ui.round(Palette.surfaceAlt, 14));
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Prefs.setTheme(getContext(), value);
                if (host != null) host.recreate();
            }
        });
        return t;
    }

    private View kv(String k, String v) {
        LinearLayout row = Ui.row(getContext());
        row.setPadding(0, Ui.dp(9), 0, 0);
        TextView a = Ui.text(getContext(), k, 12.5f, Palette.ink2, false);
        TextView b = Ui.text(getContext(), v, 12.5f, Palette.ink, false);
        row.addView(a, Ui.lp(0, WRAP_CONTENT, 1f));
        row.addView(b);
        return row;
    }

    /**
     * Does nothing without a host. An empty or missing release note falls back to a plain download
     * prompt. If installing is not yet allowed, the click only asks for the permission and
     * returns, so the user has to run the check again before the download starts.
     */
    private void offerUpdate() {
        if (host == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle("发现新版本 " + Updates.latestName)
                .setMessage(Updates.notes == null || Updates.notes.isEmpty() ? "是否现在下载？" : Updates.notes)
                .setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dlg, int which) {
                        if (!Updates.canInstall(host)) {
                            Updates.requestInstallPermission(host);
                            toast("在系统设置里允许安装应用，再点一次检查更新");
                            return;
                        }
                        Updates.download(getContext(), Updates.latestUrl, Updates.latestName);
                        toast("开始下载，完成后会自动弹出安装");
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * Translates the HaClient state into a label: connecting, authenticating, connected,
     * connection lost and retrying, authentication failed. Any other value, including ST_IDLE,
     * reads as not connected. A latency of 0 or less, and a snapshot time of 0, both show "--". Any
     * other time is formatted as HH:mm:ss.
     */
    private void updateConn() {
        if (connValue == null) return;
        int st = bus.connState();
        String label;
        switch (st) {
            case HaClient.ST_CONNECTING: label = "正在连接"; break;
            case HaClient.ST_AUTH: label = "正在认证"; break;
            case HaClient.ST_READY: label = "已连接"; break;
            case HaClient.ST_BACKOFF: label = "连接中断，正在重试"; break;
            case HaClient.ST_ERROR: label = "认证失败"; break;
            default: label = "未连接"; break;
        }
        connValue.setText(label);
        long lat = bus.latency();
        latencyValue.setText(lat > 0 ? lat + " ms" : "--");
        long at = bus.lastSnapshotAt();
        syncValue.setText(at > 0 ? new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(at)) : "--");
    }

    /**
     * Refreshes only the three status fields instead of rebuilding the whole page.
     */
    @Override public void onConnectionChanged(int state, String detail) { updateConn(); }
}
