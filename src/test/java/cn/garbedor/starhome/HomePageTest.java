/*
 * Tests of the home page in MainActivity: running quick actions against HubServer, editing and
 * deleting a quick action through its long-press sheet, adding a favourite from 房间, and the bed
 * and voice entries. openHome signs in and waits until the quick action 回家模式 is on screen. sheet
 * returns the latest dialog's window so that find and click search inside it.
 */
package cn.garbedor.starhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomePageTest extends HubTestBase {

    private MainActivity main;
    private View root;

    private void openHome() throws Exception {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = main.findViewById(android.R.id.content);
        waitFor("quick actions", () -> find(root, "回家模式") != null);
    }

    private static View sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    @Test
    public void quickActionRunsTheHubScene() throws Exception {
        openHome();
        // The light must start off, so the wait below proves that the 回家模式 scene turned it on.
        assertEquals("off", hub.state("light.entryway").optString("state"));
        click(root, "回家模式");
        waitFor("scene applied", () -> "on".equals(hub.state("light.entryway").optString("state")));

        // A lock among a group's targets takes unlock, not turn_on.
        Bus.get(app).run(QuickAction.group("开门", "", 0, 0, Arrays.asList("lock.front_door"), true), null);
        waitFor("unlocked", () -> "unlocked".equals(hub.state("lock.front_door").optString("state")));
    }

    @Test
    public void editingAQuickActionPersistsAndDeletes() throws Exception {
        openHome();
        longClick(root, "全屋关灯");
        View s = sheet();
        // The name field is found by its current text and renamed in place before saving.
        find(s, "全屋关灯").setText("熄灯");
        click(s, "客厅 · 客厅主灯");   // drops one of the group's lights
        click(s, "保存");
        String json = Prefs.getQuickJson(app);
        assertTrue(json, json.contains("熄灯"));
        // The closing quote matters: it matches the id as a whole JSON string, so an id that only
        // begins with light.living_room does not count.
        assertFalse(json, json.contains("light.living_room\""));
        assertNotNull(find(root, "熄灯"));

        longClick(root, "熄灯");
        click(sheet(), "删除");
        assertFalse(Prefs.getQuickJson(app).contains("熄灯"));
        assertTrue(find(root, "熄灯") == null);
    }

    @Test
    public void longPressInRoomsAddsAFavouriteToHome() throws Exception {
        openHome();
        click(root, "房间");
        longClick(root, "客厅主灯");
        assertEquals(Arrays.asList("light.living_room"), Prefs.getFavorites(app));
        click(root, "首页");
        assertNotNull(find(root, "客厅主灯"));
    }

    @Test
    public void assistAndBedEntriesOpenTheirScreens() throws Exception {
        // Favourites are stored before MainActivity is built, so the home page reads them when it
        // is created.
        Prefs.setFavorites(org.robolectric.RuntimeEnvironment.getApplication(), Arrays.asList("script.bed_reading"));
        openHome();
        waitFor("favourite", () -> find(root, "床阅读") != null);
        // A bed script is not run from its card: it opens the bed screen.
        click(root, "床阅读");
        assertEquals(BedActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Position 0 shows that tapping the card did not run script.bed_reading on the hub.
        assertEquals(0, hub.state("cover.bed_backrest").optJSONObject("attributes").optInt("current_position"));
        click(root, "智能床");
        assertEquals(BedActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        click(root, "说一句");
        View s = sheet();
        // The input is found by its hint, since find matches hints as well as text.
        find(s, "例如：把客厅的灯调暗一点").setText("打开书房台灯");
        click(s, "发送");
        // HubServer's conversation handler answers with 已打开 plus the friendly name after it calls
        // switch.turn_on.
        waitFor("reply", () -> find(s, "已打开书房台灯") != null);
        assertEquals("on", hub.state("switch.study_lamp").optString("state"));
    }
}
