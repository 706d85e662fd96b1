/*
 * Tests of the connection layer against HubServer: Bus connecting and loading areas, a service
 * call's round trip, a bad token, an unknown entity, and TokenManager's password login and refresh
 * grants. The last test checks HaSocket's frame handling against a bare ServerSocket peer. Replies
 * arrive on other threads, so most checks poll the hub's live state or a value set from a
 * callback.
 */
package cn.garbedor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class HubConnectionTest extends HubTestBase {

    @Test
    public void busConnectsGetsAreasAndSeesItsCallComeBack() throws Exception {
        signIn();
        final Bus bus = Bus.get(app);
        bus.start();
        waitFor("ready", () -> bus.connState() == HaClient.ST_READY);
        waitFor("areas", () -> bus.find("light.living_room") != null
                && "客厅".equals(bus.find("light.living_room").area));

        bus.setBrightness(bus.find("light.living_room"), 40);
        // 102 is what HubServer stores for brightness_pct 40: Math.round(40 × 255 / 100.0) = 102.
        waitFor("hub state", () -> hub.state("light.living_room").optJSONObject("attributes").optInt("brightness") == 102);
        // The optimistic update sets only the state; the attribute comes with the event.
        waitFor("event", () -> bus.find("light.living_room").brightness() == 40);
    }

    @Test
    public void badTokenEndsInAuthError() throws Exception {
        // HaClient is used directly, outside Bus; HubServer answers an unknown token with
        // auth_invalid followed by a close frame.
        HaClient c = new HaClient(server, "not-a-token");
        c.start();
        waitFor("error state", () -> c.getState() == HaClient.ST_ERROR);
        c.stop();
    }

    @Test
    public void unknownEntityIsRejected() throws Exception {
        signIn();
        final Bus bus = Bus.get(app);
        bus.start();
        waitFor("ready", () -> bus.connState() == HaClient.ST_READY);
        // One-element arrays let the callbacks set a value that the waiting lambda can read.
        final String[] error = {null};
        bus.call("light", "turn_on", new JSONObject().put("entity_id", "light.nowhere"),
                (ok, err) -> error[0] = ok ? "ok" : err);
        waitFor("reply", () -> error[0] != null);
        // HubServer's callService returns "Entity light.nowhere not found" because the id is not
        // in its state map.
        assertTrue(error[0], error[0].contains("not found"));
    }

    @Test
    public void passwordLoginThenRefreshGivesANewToken() throws Exception {
        final String[] result = {null};
        TokenManager.loginWithPassword(app, server, "cat", "wrong", new TokenManager.LoginResult() {
            public void success() { result[0] = "ok"; }
            public void error(String m) { result[0] = m; }
        });
        waitFor("wrong password", () -> result[0] != null);
        // For a wrong password, HubServer's login flow returns the form again with invalid_auth,
        // and the error text is expected to start with 登录失败.
        assertTrue(result[0].startsWith("登录失败"));

        result[0] = null;
        TokenManager.loginWithPassword(app, server, "cat", "meow-meow", new TokenManager.LoginResult() {
            public void success() { result[0] = "ok"; }
            public void error(String m) { result[0] = m; }
        });
        waitFor("login", () -> result[0] != null);
        assertEquals("ok", result[0]);
        String first = Prefs.getAccess(app);

        // An expired access token is replaced through the refresh grant.
        Prefs.setExpires(app, 0);
        final String[] token = {null};
        TokenManager.prepare(app, new TokenManager.Ready() {
            public void ok(String t) { token[0] = t; }
            public void fail(String m) { token[0] = "fail " + m; }
        });
        waitFor("refresh", () -> token[0] != null);
        // Each grant on HubServer issues a fresh random UUID, so the refreshed token must differ
        // from the one stored at login.
        assertNotEquals(first, token[0]);
        assertEquals(token[0], Prefs.getAccess(app));
    }

    /** Fragments are joined, pings answered with a masked pong, and a close frame ends the socket. */
    @Test
    public void socketFramesContinuationPingAndClose() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            final byte[][] pong = {null};
            Thread peer = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    // Reads and discards the client's handshake request up to its blank line.
                    while (!readLine(in).isEmpty()) { }
                    // The reply carries no Sec-WebSocket-Accept header, and the test goes on only
                    // if connect still succeeds.
                    out.write("HTTP/1.1 101 Switching Protocols\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[]{0x01, 3, 'a', 'b', 'c'});          // text, not final
                    out.write(new byte[]{(byte) 0x89, 1, 'p'});            // ping in between
                    out.write(new byte[]{(byte) 0x80, 2, 'd', 'e'});       // final continuation
                    out.write(new byte[]{(byte) 0x88, 0});                 // close
                    out.flush();
                    // The expected pong is 7 bytes: two header bytes, four mask bytes and one
                    // payload byte.
                    byte[] f = new byte[7];
                    int off = 0;
                    while (off < 7) off += in.read(f, off, 7 - off);
                    pong[0] = f;
                } catch (Exception ignore) { }
            });
            peer.start();
            HaSocket s = new HaSocket("127.0.0.1", ss.getLocalPort(), false, "/api/websocket");
            s.connect(5000);
            // The ping between the two fragments must not break the message: abc and de join into
            // abcde.
            assertEquals("abcde", s.readMessage());
            try {
                s.readMessage();
                fail("close frame must end the read");
            } catch (java.io.IOException expected) { }
            assertFalse(s.isOpen());
            peer.join(5000);
            byte[] f = pong[0];
            // 0x8A is the FIN bit plus opcode 0xA, a pong.
            assertEquals((byte) 0x8A, f[0]);
            assertEquals((byte) 0x81, f[1]);   // masked, one byte
            // Unmasking the single payload byte with the first mask byte, f[6] XOR f[2], gives
            // back the ping's p.
            assertEquals('p', f[6] ^ f[2]);
        }
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte is cast to char and carriage returns are dropped, which is enough for ASCII
        // header lines.
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }
}
