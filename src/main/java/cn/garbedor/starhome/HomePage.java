/*
 * The first tab: a header with the online count and connection, the quick-action cards, an entry
 * to the assist sheet, an entry to the smart bed when one exists, and the favourite devices. bind
 * rebuilds everything; favourite cards are tagged with their entity id so onChanged can rebind
 * them in place. A long press on a favourite removes it, and cardHost rebuilds the page.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：一键动作、说一句、智能床入口和常用设备。
 */
public class HomePage extends Page {

    /** 当前显示的常用设备卡片，onChanged 按 tag 原地刷新。 */
    private final List<DeviceCard> favCards = new ArrayList<>();

    /** 头部的在线数与连接说明。 */
    private TextView status;

    public HomePage(Context c) { super(c); }

    /**
     * A smart-bed entity, read by the same naming as Entity.iconKind and BedActivity.discover: the
     * id contains "bed" or the name contains 床.
     */
    public static boolean isBed(Entity e) {
        if (e == null) return false;
        return (e.id != null && e.id.contains("bed")) || (e.name != null && e.name.contains("床"));
    }

    @Override
    public void bind() {
        clearBody();
        favCards.clear();
        Context c = getContext();

        body.addView(Ui.space(c, 12));
        body.addView(Ui.text(c, "首页", 23, Palette.ink, true));
        status = Ui.text(c, "", 12, Palette.ink2, false);
        body.addView(status);
        onConnectionChanged(bus.connState(), bus.connDetail());
        body.addView(Ui.space(c, 12));

        // 一键动作：两列
        List<QuickAction> actions = bus.quickActions();
        if (!actions.isEmpty()) {
            body.addView(sectionHeader("一键动作", "长按编辑", null));
            LinearLayout row = null;
            for (int i = 0; i < actions.size(); i++) {
                if (i % 2 == 0) {
                    row = Ui.row(c);
                    body.addView(row);
                    body.addView(Ui.space(c, 10));
                }
                QuickCard card = new QuickCard(c);
                card.setActions(quickHost);
                card.bind(actions.get(i));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                if (i % 2 == 0) lp.rightMargin = Ui.dp(5); else lp.leftMargin = Ui.dp(5);
                row.addView(card, lp);
            }
        }

        // 说一句
        body.addView(entry(Ui.IconView.MIC, "说一句", "把一句大白话交给中枢", new View.OnClickListener() {
            @Override public void onClick(View v) { AssistSheet.show(host, bus); }
        }));

        // 智能床：有床相关实体时才出现
        for (Entity e : bus.all()) {
            if (!isBed(e)) continue;
            body.addView(entry(Ui.IconView.BED, "智能床", "角度、姿态预设与锁定", new View.OnClickListener() {
                @Override public void onClick(View v) { if (host != null) host.openBed(); }
            }));
            break;
        }

        // 常用设备
        body.addView(sectionHeader("常用设备", null, null));
        for (String id : Prefs.getFavorites(c)) {
            Entity e = bus.find(id);
            if (e == null) continue;
            DeviceCard card = Cards.create(c, bus, cardHost);
            card.bind(e);
            card.setTag(e.id);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(8);
            body.addView(card, lp);
            favCards.add(card);
        }
        if (favCards.isEmpty()) {
            body.addView(Ui.text(c, "在「房间」里长按设备卡片，就会出现在这里", 12, Palette.ink3, false));
        }
    }

    /** Only the header line follows the connection; the rest waits for the next bind. */
    @Override
    public void onConnectionChanged(int state, String detail) {
        if (status != null) status.setText(bus.countOnline() + " 个设备在线 · " + (detail.isEmpty() ? "未连接" : detail));
    }

    /** One full-width row with an icon badge, a title and a subtitle. */
    private View entry(int glyph, String title, String sub, View.OnClickListener onClick) {
        Context c = getContext();
        LinearLayout row = Ui.row(c);
        row.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        row.setBackground(Ui.round(Palette.surface, 20, Palette.stroke, 1));
        row.addView(Ui.iconBadge(c, Palette.brandSoft, glyph, Palette.brand, 36, 18));
        LinearLayout texts = Ui.column(c);
        texts.addView(Ui.text(c, title, 14.5f, Palette.ink, true));
        texts.addView(Ui.text(c, sub, 11.5f, Palette.ink2, false));
        LinearLayout.LayoutParams tl = Ui.lp(0, WRAP_CONTENT, 1f);
        tl.leftMargin = Ui.dp(11);
        row.addView(texts, tl);
        row.setOnClickListener(onClick);
        LinearLayout wrap = Ui.column(c);
        wrap.addView(row);
        wrap.addView(Ui.space(c, 10));
        return wrap;
    }

    @Override
    public void onChanged(List<Entity> changed) {
        for (Entity e : changed) {
            for (DeviceCard c : favCards) {
                if (e.id.equals(c.getTag())) { c.bind(e); break; }
            }
        }
    }

    /** Taps run the action; a long press opens the editor, which rebuilds the page when done. */
    private final QuickCard.Actions quickHost = new QuickCard.Actions() {
        @Override public void onRun(QuickAction a, final QuickCard card) {
            bus.run(a, new HaClient.CommandCallback() {
                @Override public void onResult(boolean ok, String error) {
                    if (ok) card.flashDone(); else toast(error);
                }
            });
        }
        @Override public void onEdit(QuickAction a) {
            QuickEditor.show(host, bus, a, new Runnable() {
                @Override public void run() { rebind(); }
            });
        }
    };

    private final Cards.Host cardHost = new Cards.Host() {
        @Override public void onFavoritesChanged() { rebind(); }
        @Override public void openBed() { if (host != null) host.openBed(); }
    };
}
