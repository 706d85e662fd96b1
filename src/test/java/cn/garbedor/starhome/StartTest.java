/*
 * End-to-end start-up tests. With nothing stored, MainActivity hands off to LoginActivity. A token
 * login then opens MainActivity, shows each tab, posts the HomeService notification and logs out
 * again. The login form's field check, its error message and its password path are also exercised
 * against the address HubTestBase set.
 */
package cn.garbedor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class StartTest extends HubTestBase {

    @Test
    public void withoutAuthTheAppOpensLogin() {
        // There is no signIn here, so Prefs holds no server and no token.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(m.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenLoginConnectsShowsPagesNotifiesAndLogsOut() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View form = login.findViewById(android.R.id.content);
        // Fields are found by their hint text, which find also matches.
        find(form, "服务器地址，如 http://192.168.1.2:8123").setText(server);
        find(form, "长期访问令牌").setText(TOKEN);
        click(form, "登录");
        // Robolectric does not launch a started activity, so the test checks the intent and then
        // builds MainActivity itself.
        waitFor("main opened", login::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Bus bus = Bus.get(app);
        waitFor("ready", () -> bus.connState() == HaClient.ST_READY);
        View root = main.findViewById(android.R.id.content);
        assertNotNull(find(root, "一键动作"));
        click(root, "房间");
        assertNotNull(find(root, "按房间"));
        click(root, "场景");
        assertNotNull(find(root, "场景与脚本"));
        click(root, "我的");
        assertNotNull(find(root, "已连接"));

        ServiceController<HomeService> service = Robolectric.buildService(HomeService.class).create();
        // current() is expected to point at the created service and to be cleared by destroy.
        assertEquals(service.get(), HomeService.current());
        HomeService.notifyState(bus);
        // get(0) assumes the state notification is the first one the manager holds.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("已连接", shadowOf(n).getContentText());
        service.destroy();
        assertNull(HomeService.current());

        click(root, "退出登录");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK is required on the login intent so that no earlier activity stays behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Prefs.hasAuth(app));
        // The service and the old connection stop; the next login starts both again.
        assertEquals(HomeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor("disconnected", () -> bus.connState() == 0);
        // Started services are cleared so that the next assertion sees only the start caused by
        // the new login.
        shadowOf(app).clearStartedServices();
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(HomeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The bus captured before logout is expected to reach ST_READY again.
        waitFor("ready again", () -> bus.connState() == HaClient.ST_READY);

        // A section title comes back as its whole row, ready to add to a page.
        new LinearLayout(main).addView(new HomePage(main).sectionTitle("场景", "2 个"));
    }

    @Test
    public void loginChecksFieldsShowsErrorsAndTakesPassword() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View form = login.findViewById(android.R.id.content);
        find(form, "服务器地址，如 http://192.168.1.2:8123").setText(server);
        click(form, "登录");
        // With a server but neither a token nor a user name and password, the message appears at
        // once, with no waitFor, so no hub call is awaited.
        assertNotNull(find(form, "请填写长期令牌，或用户名和密码"));

        find(form, "长期访问令牌").setText("stand-in-but-not-a-valid-token");
        click(form, "登录");
        // A well-formed but unknown token is rejected by HubServer, and the form shows the
        // invalid-token message.
        waitFor("error", () -> find(form, "令牌无效，请检查是否复制完整") != null);

        // The token is cleared so that the user name and password are used instead.
        find(form, "长期访问令牌").setText("");
        find(form, "用户名").setText("cat");
        find(form, "密码").setText("meow-meow");
        click(form, "登录");
        waitFor("main opened", login::isFinishing);
        assertEquals("cat", Prefs.getUser(app));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
