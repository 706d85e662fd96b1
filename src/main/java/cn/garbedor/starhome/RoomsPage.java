/*
 * Builds a device list that groups every controllable entity either by area or by domain, with a
 * two-way switch at the top. bind tears down and rebuilds the whole body: an empty notice when
 * there are no devices, otherwise the switch and then one collapsible group per key in a preferred
 * order. Each built card is recorded under its group key in cardsByGroup, so onChanged can rebind
 * cards in place by entity id without rebuilding the layout. The grouping mode and the collapsed
 * set are static, so they are shared by all instances and survive rebuilds and mode switches.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 房间 / 分类视图。两种分组方式可随时切换：
 *  - 按房间：主卧、客厅、书房……；
 *  - 按类型：灯、开关、空调……
 */
public class RoomsPage extends Page {

    /** 这些房间按列出的顺序排在前面，其余房间按名称排序放在后面。 */
    private static final String[] PREFERRED_ROOMS =
            {"主卧", "客厅", "玄关", "猫房", "餐厅", "厨房", "卫生间", "客卧", "卧室", "书房", "阳台"};

    /** “按类型”时各分组的先后。其余按出现顺序排在后面。 */
    private static final String[] PREFERRED_DOMAINS =
            {"light", "switch", "climate", "cover", "fan", "scene", "script",
                    "vacuum", "lock", "media_player", "water_heater", "button"};

    /**
     * Static, so the chosen mode outlives this page instance; flipping it only shows through the
     * next bind.
     */
    private static boolean byRoom = true;

    /** 折叠状态按分组 key 记，重建和切换时保留。 */
    private static final Set<String> COLLAPSED = new HashSet<>();

    /**
     * Filled only by buildGroup during bind; it stays empty before the first bind and whenever the
     * empty notice is shown, which onConnectionChanged uses as its cue.
     */
    private final Map<String, List<DeviceCard>> cardsByGroup = new HashMap<>();

    public RoomsPage(Context c) { super(c); }

    @Override
    public void bind() {
        // Views and the card index are dropped together, so onChanged never touches cards from a
        // previous build.
        clearBody();
        cardsByGroup.clear();
        Context c = getContext();

        List<Entity> all = bus.devices();
        // The early return leaves cardsByGroup empty; the subtitle depends only on whether
        // connState is ST_READY.
        if (all.isEmpty()) {
            body.addView(emptyBox("还没有可控设备",
                    bus.connState() == HaClient.ST_READY
                            ? "中枢已连接，但没有发现灯、开关、空调这类设备。"
                            : "正在连接家庭中枢…"));
            return;
        }

        body.addView(segmented());
        body.addView(Ui.space(c, 2));

        if (byRoom) {
            Map<String, List<Entity>> groups = new LinkedHashMap<>();
            for (Entity e : all) {
                // A missing or empty area falls into the unassigned group, so every entity lands
                // in exactly one room group.
                String area = e.areaOr("");
                if (area.isEmpty()) area = "未分配";
                List<Entity> g = groups.get(area);
                if (g == null) { g = new ArrayList<>(); groups.put(area, g); }
                g.add(e);
            }
            List<String> order = new ArrayList<>();
            // Preferred rooms come first in array order, skipping rooms with no devices; other
            // area names follow in String natural order (UTF-16 code units). Example: areas
            // Garage, 书房, 客厅 give 客厅, 书房, Garage.
            for (String r : PREFERRED_ROOMS) if (groups.containsKey(r)) order.add(r);
            List<String> rest = new ArrayList<>();
            for (String a : groups.keySet()) if (!order.contains(a)) rest.add(a);
            Collections.sort(rest);
            order.addAll(rest);

            for (String r : order) {
                // The room: prefix keeps a room's collapse state apart from a domain group that
                // has the same text.
                body.addView(buildGroup("room:" + r, r, groups.get(r)));
                body.addView(Ui.space(c, 4));
            }
        } else {
            // LinkedHashMap keeps domains in first-seen order, and non-preferred domains keep that
            // order after the preferred ones; unlike rooms they are not sorted.
            Map<String, List<Entity>> groups = new LinkedHashMap<>();
            for (Entity e : all) {
                List<Entity> g = groups.get(e.domain);
                if (g == null) { g = new ArrayList<>(); groups.put(e.domain, g); }
                g.add(e);
            }
            List<String> order = new ArrayList<>();
            for (String d : PREFERRED_DOMAINS) if (groups.containsKey(d)) order.add(d);
            for (String d : groups.keySet()) if (!order.contains(d)) order.add(d);

            for (String d : order) {
                // The title comes from Entity.domainLabel while the key keeps the raw domain, so
                // saved collapse state does not depend on the label.
                body.addView(buildGroup("dom:" + d, Entity.domainLabel(d), groups.get(d)));
                body.addView(Ui.space(c, 4));
            }
        }
    }

    /** 顶部的两段切换：按房间 / 按类型。 */
    private View segmented() {
        Context c = getContext();
        LinearLayout row = Ui.row(c);
        row.setPadding(0, Ui.dp(12), 0, Ui.dp(10));

        TextView a = segChip("按房间", byRoom);
        TextView b = segChip("按类型", !byRoom);

        // Width 0 with weight 1 on both chips splits the row in half; only the first chip gets an
        // 8dp gap on its right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.rightMargin = Ui.dp(8);
        row.addView(a, lp);
        row.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        // Tapping the active chip does nothing; the other flips the static mode and rebuilds the
        // page through bind.
        a.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (!byRoom) { byRoom = true; bind(); }
        }});
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (byRoom) { byRoom = false; bind(); }
        }});

        LinearLayout col = Ui.column(c);
        col.addView(row);

        TextView hint = Ui.text(c, bus.devices().size() + " 个可控项", 11.5f, Palette.ink3, false);
        hint.setPadding(0, Ui.dp(10), 0, 0);
        col.addView(hint);
        return col;
    }

    private TextView segChip(String label, boolean on) {
        TextView t = Ui.text(getContext(), label, 12.5f, on ? Palette.ink : Palette.ink2, on);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(9), 0, Ui.dp(9));
        t.setBackground(on
                ? Ui.round(Palette.surface, 14, Palette.stroke, 1)
                : Ui.round(Palette.surfaceAlt, 14));
        return t;
    }

    private View emptyBox(String title, String sub) {
        Context c = getContext();
        LinearLayout box = Ui.column(c);
        box.setPadding(Ui.dp(18), Ui.dp(18), Ui.dp(18), Ui.dp(18));
        box.setBackground(Ui.round(Palette.surface, 20, Palette.stroke, 1));
        box.addView(Ui.text(c, title, 14.5f, Palette.ink, true));
        TextView s = Ui.text(c, sub, 12.0f, Palette.ink2, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(5);
        box.addView(s, lp);
        return box;
    }

    /** 一个分组：标题行（可折叠） + 卡片列表。“房间”和“类型”共用这套。 */
    private View buildGroup(final String key, String title, List<Entity> members) {
        Context c = getContext();
        LinearLayout group = Ui.column(c);

        LinearLayout header = Ui.row(c);
        header.setPadding(Ui.dp(2), Ui.dp(12), Ui.dp(2), Ui.dp(8));

        View accent = new View(c);
        accent.setBackground(Ui.round(Palette.brand, 100));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(3), Ui.dp(13));
        alp.rightMargin = Ui.dp(8);
        header.addView(accent, alp);

        header.addView(Ui.text(c, title, 15f, Palette.ink, true),
                Ui.lp(0, WRAP_CONTENT, 1));

        // The on-count is dropped at zero: 2 of 5 members on gives "2 开 · 5 台", none on gives "5
        // 台".
        int on = 0;
        for (Entity m : members) if (m.isOn()) on++;
        header.addView(Ui.text(c, (on > 0 ? on + " 开 · " : "") + members.size() + " 台",
                11.5f, Palette.ink3, false));

        final Ui.IconView chevron = new Ui.IconView(c, Ui.IconView.DOWN, Palette.ink3);
        LinearLayout.LayoutParams chlp = new LinearLayout.LayoutParams(Ui.dp(14), Ui.dp(14));
        chlp.leftMargin = Ui.dp(6);
        header.addView(chevron, chlp);

        group.addView(header);

        final LinearLayout list = Ui.column(c);
        List<DeviceCard> cards = new ArrayList<DeviceCard>();
        for (Entity e : members) {
            // The entity id tag is what onChanged matches against; every card shares cardHost.
            DeviceCard card = Cards.create(c, bus, cardHost);
            card.bind(e);
            card.setTag(e.id);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(8);
            list.addView(card, lp);
            cards.add(card);
        }
        cardsByGroup.put(key, cards);
        group.addView(list);

        // 恢复上次的折叠状态
        boolean collapsed = COLLAPSED.contains(key);
        // CHEVRON marks collapsed and DOWN expanded, the same pair the click handler swaps.
        list.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        chevron.setKind(collapsed ? Ui.IconView.CHEVRON : Ui.IconView.DOWN, Palette.ink3);

        // 点标题行折叠 / 展开
        header.setClickable(true);
        header.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Current visibility, not the COLLAPSED set, decides the direction; the set is then
            // updated so the next bind restores the same state.
            boolean nowCollapsed = list.getVisibility() == View.VISIBLE;
            list.setVisibility(nowCollapsed ? View.GONE : View.VISIBLE);
            chevron.setKind(nowCollapsed ? Ui.IconView.CHEVRON : Ui.IconView.DOWN, Palette.ink3);
            if (nowCollapsed) COLLAPSED.add(key); else COLLAPSED.remove(key);
        }});

        return group;
    }

    @Override
    public void onChanged(List<Entity> changed) {
        for (Entity e : changed) {
            // break ends only the scan of one group's cards. Cards are only rebound, so an entity
            // whose area or domain changed stays in its old group until the next bind.
            for (List<DeviceCard> list : cardsByGroup.values()) {
                for (DeviceCard c : list) {
                    if (e.id.equals(c.getTag())) { c.bind(e); break; }
                }
            }
        }
    }

    @Override
    public void onConnectionChanged(int state, String message) {
        // Rebuilds only while no group exists and the state is ST_READY, for example after the
        // empty notice was shown during connecting; once groups exist, connection changes leave
        // the page alone.
        if (cardsByGroup.isEmpty() && state == HaClient.ST_READY) rebind();
    }

    /**
     * Forwards bed requests to the page's host when one is set; favourite changes are ignored
     * here.
     */
    private final Cards.Host cardHost = new Cards.Host() {
        @Override public void openBed() { if (host != null) host.openBed(); }
        @Override public void onFavoritesChanged() { }
    };
}
