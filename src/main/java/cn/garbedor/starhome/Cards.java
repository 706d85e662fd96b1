/*
 * Builds a DeviceCard and routes each of its user actions to the matching Bus control method, so
 * pages only construct cards. Taps are dispatched in a fixed order: bed entities go to the host,
 * buttons are pressed, expandable devices open a ControlSheet, and anything else is toggled. A
 * long press flips the favorite flag and tells the host.
 */
package cn.garbedor.starhome;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Cards — DeviceCard 的接线工厂。
 *
 * 把卡片的点击/长按/滑条/温度/模式/位置回调接到 {@link Bus}，别处只管 new 一张。
 */
public final class Cards {

    private Cards() {}

    /** 页面为卡片提供的动作（可空）。 */
    public interface Host {
        void onFavoritesChanged();
        void openBed();
    }

    /**
     * host may be null; host-only actions are then skipped.
     */
    public static DeviceCard create(final Context ctx, final Bus bus, final Host host) {
        DeviceCard card = new DeviceCard(ctx);
        card.setActions(new DeviceCard.Actions() {
            @Override public void onToggle(Entity e, boolean on) { bus.toggle(e, on); }

            @Override public void onBrightness(Entity e, int pct) { bus.setBrightness(e, pct); }
            @Override public void onTemp(Entity e, double t) { bus.setTemperature(e, t); }
            @Override public void onMode(Entity e, String m) { bus.setHvacMode(e, m); }
            @Override public void onPosition(Entity e, int pct) { bus.setCoverPosition(e, pct); }

            @Override public void onOpen(Entity e) {
                // The bed check comes first, so a bed entity never reaches the button, expand or
                // toggle branches.
                if (HomePage.isBed(e)) {
                    if (host != null) host.openBed();
                    return;
                }
                if ("button".equals(e.domain)) {
                    bus.press(e);
                    toast(ctx, "已触发：" + e.name);
                    return;
                }
                if (DeviceCard.isExpandable(e)) {
                    // Passes null as the Activity when ctx is not an Activity.
                    ControlSheet.show(activity(ctx), bus, e.id);
                    return;
                }
                // 不可展开的设备直接切换开关
                bus.toggle(e, !e.isOn());
            }

            @Override public void onLongPress(Entity e) {
                // Returns true when the id was added, and the toast wording follows it.
                boolean added = Prefs.toggleFavorite(ctx, e.id);
                toast(ctx, added ? "已加入常用" : "已移出常用");
                if (host != null) host.onFavoritesChanged();
            }

            @Override public void onExpandChanged() { }
        });
        return card;
    }

    private static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    private static Activity activity(Context ctx) {
        return (ctx instanceof Activity) ? (Activity) ctx : null;
    }
}
