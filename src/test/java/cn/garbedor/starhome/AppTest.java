/*
 * Robolectric tests that build BedActivity and MainActivity on top of HubTestBase, which starts
 * HubServer and resets Bus around each test. The first test needs no hub: it checks the theme's
 * primary colour, the app name, a bed label and the stroke width of a drawn icon. The other two
 * sign in, tap controls by their visible text, then poll HubServer's live entity states until each
 * action shows up there.
 */
package cn.garbedor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends HubTestBase {

    @Test
    public void bedActivityIsThemedAndDrawn() {
        BedActivity a = Robolectric.buildActivity(BedActivity.class).setup().get();
        // obtainStyledAttributes resolves colorPrimary through the activity's own theme, so this
        // checks the theme the activity was given rather than a raw colour resource.
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        assertEquals(0xFF6B4A34, t.getColor(0, 0));
        t.recycle();
        assertEquals("喵喵家", a.getString(R.string.app_name));
        View root = a.findViewById(android.R.id.content);
        assertNotNull(find(root, "智能床"));

        // A 48 px icon strokes 4.08 px: the width is divided by the canvas's 2x grid scale.
        final float[] width = new float[1];
        Ui.IconView icon = new Ui.IconView(a, Ui.IconView.HOME, Palette.ink);
        icon.layout(0, 0, 48, 48);
        // The anonymous Canvas records the paint's stroke width instead of drawing; if the icon
        // draws several paths, only the last width is kept.
        icon.draw(new Canvas() {
            @Override public void drawPath(Path p, Paint paint) { width[0] = paint.getStrokeWidth(); }
        });
        assertEquals(4.08f / 2, width[0], 0.01f);
    }

    @Test
    public void bedPresetAndModeReachTheHub() throws Exception {
        // Credentials go into Prefs first so that Bus.start can connect, and BedActivity is built
        // only after the client reaches ST_READY.
        signIn();
        Bus.get(app).start();
        waitFor("ready", () -> Bus.get(app).connState() == HaClient.ST_READY);
        BedActivity a = Robolectric.buildActivity(BedActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        click(root, "阅读");
        waitFor("backrest", () -> hub.state("cover.bed_backrest").optJSONObject("attributes").optInt("current_position") == 60);
        click(root, "按摩");
        waitFor("mode", () -> "按摩".equals(hub.state("select.bed_mode").optString("state")));

        // A drag, a quick stop, then a drag back to the same angle sends that angle again.
        SeekBar seek = seekBar(root);
        seek.setProgress(30);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // directly to stand for lifting the finger.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor("dragged", () -> hub.state("cover.bed_backrest").optJSONObject("attributes").optInt("current_position") == 30);
        // 躺平 moves the hub to 0 in between, so the final wait for 30 can pass only if the second
        // drag, at the same progress, reaches the hub.
        click(root, "躺平");
        waitFor("flat", () -> hub.state("cover.bed_backrest").optJSONObject("attributes").optInt("current_position") == 0);
        seek.setProgress(30);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor("dragged back", () -> hub.state("cover.bed_backrest").optJSONObject("attributes").optInt("current_position") == 30);
    }

    /** 房间 toggles a plain device, 场景 runs and pins a scene, 我的 switches the theme. */
    @Test
    public void roomsScenesAndProfileJobs() throws Exception {
        signIn();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = m.findViewById(android.R.id.content);
        // Waits until Bus holds the socket from the registry with its area 厨房 before any tab is
        // tapped.
        waitFor("registry", () -> Bus.get(app).find("switch.kitchen_socket") != null
                && "厨房".equals(Bus.get(app).find("switch.kitchen_socket").area));
        click(root, "房间");
        click(root, "厨房插座");
        waitFor("socket off", () -> "off".equals(hub.state("switch.kitchen_socket").optString("state")));

        click(root, "场景");
        click(root, "离家");
        // light.living_room turning off is how the test sees that HubServer applied the scene's
        // apply map after scene.turn_on.
        waitFor("away scene", () -> "off".equals(hub.state("light.living_room").optString("state")));
        longClick(root, "床放平");
        assertTrue(Prefs.getQuickJson(app).contains("script.bed_flat"));

        click(root, "我的");
        click(root, "深色");
        assertEquals(Prefs.THEME_DARK, Prefs.getTheme(app));
    }
}
