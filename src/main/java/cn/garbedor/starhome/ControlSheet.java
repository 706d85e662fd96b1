/*
 * A bottom sheet with the full controls of one light, cover or climate entity. It reuses a
 * DeviceCard wired to the same Bus methods as Cards, so the slider, stepper and mode chips are the
 * card's own. While the sheet is open it listens to the Bus and rebinds the card and the status
 * line whenever its entity changes; dismissing the sheet removes the listener.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 设备控制面板：亮度 / 位置 / 温度与模式。 */
public final class ControlSheet {

    private ControlSheet() { }

    public static void show(final Activity act, final Bus bus, final String entityId) {
        // As in QuickEditor: no dialog for a window that is going away.
        if (act == null || act.isFinishing()) return;
        Entity e = bus.find(entityId);
        if (e == null) return;
        final Dialog dlg = new Dialog(act, R.style.SheetTheme);
        LinearLayout root = Ui.column(act);
        root.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(20), Ui.dp(22));
        root.setBackground(Ui.roundTop(Palette.surface, 26));

        final TextView title = Ui.text(act, e.name, 17f, Palette.ink, true);
        root.addView(title);
        final TextView status = Ui.text(act, e.statusLine(), 12f, Palette.ink2, false);
        status.setPadding(0, Ui.dp(4), 0, Ui.dp(14));
        root.addView(status);

        final DeviceCard card = new DeviceCard(act);
        card.setActions(new DeviceCard.Actions() {
            @Override public void onToggle(Entity x, boolean on) { bus.toggle(x, on); }
            @Override public void onBrightness(Entity x, int pct) { bus.setBrightness(x, pct); }
            @Override public void onPosition(Entity x, int pct) { bus.setCoverPosition(x, pct); }
            @Override public void onTemp(Entity x, double t) { bus.setTemperature(x, t); }
            @Override public void onMode(Entity x, String m) { bus.setHvacMode(x, m); }
            // The sheet is already the opened view, so a tap on the head does nothing more.
            @Override public void onOpen(Entity x) { }
            @Override public void onLongPress(Entity x) { }
            @Override public void onExpandChanged() { }
        });
        card.bind(e);
        root.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        final Bus.Listener listener = new Bus.Listener() {
            @Override public void onConnection(int connState, String detail) { }
            @Override public void onSnapshot() { refresh(); }
            @Override public void onEntitiesChanged(List<Entity> changed) {
                for (Entity x : changed) if (entityId.equals(x.id)) { refresh(); return; }
            }
            @Override public void onRegistry() { }
            private void refresh() {
                Entity x = bus.find(entityId);
                if (x == null) return;
                title.setText(x.name);
                status.setText(x.statusLine());
                card.bind(x);
            }
        };
        bus.addListener(listener);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { bus.removeListener(listener); }
        });

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }
        dlg.show();
    }
}
