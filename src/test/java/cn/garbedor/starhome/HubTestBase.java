package cn.garbedor.starhome;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hub.HubServer;

/** Starts the stand-in hub for each test and gives every test a fresh Bus. */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTestBase {

    static final String TOKEN = "stand-in-long-lived-token-0123456789";

    protected HubServer hub;
    protected Application app;
    protected String server;

    /** Port 0 picks a free one; the update tests use channel_link's port. */
    protected int port() { return 0; }

    @Before
    public void startHub() throws Exception {
        hub = new HubServer(port(), new File("stubs/hub-data.json"));
        server = "http://127.0.0.1:" + hub.port();
        app = RuntimeEnvironment.getApplication();
        resetBus();
    }

    @After
    public void stopHub() throws Exception {
        resetBus();
        hub.stop();
    }

    /** Bus is a process singleton and outlives a test; stop its client and drop it. */
    static void resetBus() throws Exception {
        Field instance = Bus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Bus bus = (Bus) instance.get(null);
        if (bus != null) {
            Field client = Bus.class.getDeclaredField("client");
            client.setAccessible(true);
            HaClient c = (HaClient) client.get(bus);
            if (c != null) { c.setListener(null); c.stop(); }
        }
        instance.set(null, null);
    }

    protected void signIn() {
        Prefs.setServer(app, server);
        Prefs.setManualToken(app, TOKEN);
    }

    /** Runs the main looper (and its delayed posts) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            Thread.sleep(20);
        }
    }

    /** The first visible TextView whose text or hint is exactly this. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (text.equals(String.valueOf(t.getText())) || text.equals(String.valueOf(t.getHint()))) return t;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the nearest view at or above the text that has a click listener. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view with " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static SeekBar seekBar(View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            SeekBar s = seekBar(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    static void longClick(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view with " + text, v);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
    }
}
