/*
 * Opens the control sheet of a light, a cover and a climate device from the 房间 tab and drives one
 * or two controls in each. Each step waits first for HubServer's entity to change, then for the
 * sheet's status line to show the new value. openSheet signs in and builds MainActivity only once
 * per test, so later sheets open from the same activity.
 */
package cn.garbedor.starhome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ControlSheetTest extends HubTestBase {

    private View root;

    /** Taps a card in 房间 until it is expanded, then once more to open its sheet. */
    private View openSheet(String id, String name) throws Exception {
        if (root == null) {
            signIn();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            root = main.findViewById(android.R.id.content);
            waitFor("ready", () -> Bus.get(app).connState() == HaClient.ST_READY);
            click(root, "房间");
            waitFor("cards", () -> find(root, "客厅主灯") != null);
        }
        // DeviceCard.isExpanded is checked so that a card that is already expanded gets one tap,
        // not two; the tap after it opens the sheet.
        if (!DeviceCard.isExpanded(id)) click(root, name);
        click(root, name);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog's decor view is returned so that find and click search the sheet's window
        // rather than the activity's.
        return d.getWindow().getDecorView();
    }

    @Test
    public void sheetControlsLightCoverAndClimate() throws Exception {
        View light = openSheet("light.living_room", "客厅主灯");
        click(light, "50%");
        // 128 is HubServer's rounding of 50 percent: Math.round(50 × 255 / 100.0) =
        // Math.round(127.5) = 128.
        waitFor("brightness", () -> hub.state("light.living_room").optJSONObject("attributes").optInt("brightness") == 128);
        waitFor("light sheet", () -> find(light, "开启 · 亮度 50%") != null);

        View cover = openSheet("cover.living_room_curtain", "客厅窗帘");
        SeekBar bar = seekBar(cover);
        bar.setProgress(70);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor("position", () -> hub.state("cover.living_room_curtain").optJSONObject("attributes").optInt("current_position") == 70);
        waitFor("cover sheet", () -> find(cover, "已打开 · 70%") != null);

        View climate = openSheet("climate.living_room_ac", "客厅空调");
        click(climate, "+");
        waitFor("temperature", () -> hub.state("climate.living_room_ac").optJSONObject("attributes").optDouble("temperature") == 24.5);
        click(climate, "制热");
        waitFor("mode", () -> "heat".equals(hub.state("climate.living_room_ac").optString("state")));
        waitFor("climate sheet", () -> find(climate, "制热 · 室内 26.5℃ · 设定 24.5℃") != null);
    }
}
