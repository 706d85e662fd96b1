/*
 * Tests of the 检查更新 check in the 我的 tab against HubServer's /release/latest.json. A newer release
 * is offered, the click asks for install permission first and then queues a DownloadManager
 * request for the file; an equal version reads as up to date; a stopped hub shows the failure.
 * check signs in, optionally waits for the registry, taps the button and returns the status label.
 */
package cn.garbedor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** channel_link names port 8123 on this machine, so the hub runs there. */
public class UpdatesTest extends HubTestBase {

    @Override protected int port() { return 8123; }

    private MainActivity main;

    /** Taps 检查更新 once the snapshot and registry have rebuilt the pages; returns its state label. */
    private TextView check(boolean connect) throws Exception {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(android.R.id.content);
        if (connect) waitFor("registry", () -> Bus.get(app).find("light.living_room") != null
                && "客厅".equals(Bus.get(app).find("light.living_room").area));
        click(root, "我的");
        click(root, "检查更新");
        // The label is found while it reads 检查中…, and the same TextView is polled later as its
        // text changes.
        return find(root, "检查中…");
    }

    @Test
    public void newerReleaseIsOfferedAndDownloaded() throws Exception {
        TextView state = check(true);
        waitFor("found", () -> "发现 1.1".equals(state.getText().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("设备卡片更顺手了", shadowOf(dialog).getMessage().toString());

        // Not yet allowed to install: the click only asks for the permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(main).getNextStartedActivity();
        while (started != null && !Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction()));
        assertEquals("package:cn.garbedor.starhome", started.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
        // Only the second click, with installs allowed, should queue a download, so exactly one
        // request is expected.
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        assertNotNull(request);
        // HubServer builds this URL from its own port and the release's file field.
        assertEquals("http://127.0.0.1:8123/release/starhome.apk", shadowOf(request).getUri().toString());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // release() is the live JSONObject, and HubServer copies it on each request, so this
        // change reaches the check.
        hub.release().put("code", 1);
        TextView state = check(true);
        waitFor("up to date", () -> "已是最新".equals(state.getText().toString()));
    }

    @Test
    public void stoppedHubShowsTheFailure() throws Exception {
        hub.stop();
        // connect is false because, with the hub stopped, the registry never loads.
        TextView state = check(false);
        waitFor("failure", () -> state.getText().toString().startsWith("检查失败"));
    }
}
