/*
 * Shows the hub's scenes and scripts as a two-column grid of cards. Tapping a card runs its
 * entity, and a long press pins it to the home quick actions. bind rebuilds the body from
 * bus.scenes and shows a placeholder box when the list is empty.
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
import java.util.List;

import org.json.JSONObject;

/**
 * 场景与脚本。直接读中枢里已有的场景和脚本，按下就跑。
 */
public class ScenesPage extends Page {

    /** 当前显示的场景卡片。 */
    private final List<View> cards = new ArrayList<>();

    public ScenesPage(Context c) { super(c); }

    @Override
    public void bind() {
        clearBody();
        cards.clear();
        Context c = getContext();

        List<Entity> scenes = bus.scenes();

        // The count label is left out when there are no scenes.
        body.addView(sectionHeader("场景与脚本", scenes.isEmpty() ? null : scenes.size() + " 个", null));
        if (scenes.isEmpty()) {
            LinearLayout box = Ui.column(c);
            box.setPadding(Ui.dp(18), Ui.dp(18), Ui.dp(18), Ui.dp(18));
            box.setBackground(Ui.round(Palette.surface, 20, Palette.stroke, 1));
            box.addView(Ui.text(c, "还没有场景", 14.5f, Palette.ink, true));
            TextView s = Ui.text(c, "在 Home Assistant 里建好场景或脚本，这里会自动出现。",
                    12.0f, Palette.ink2, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.topMargin = Ui.dp(5);
            box.addView(s, lp);
            body.addView(box);
            return;
        }

        LinearLayout col = Ui.column(c);
        LinearLayout row = null;
        // Even indexes open a new row. With an odd count the last row holds one weighted card,
        // which then takes all of that row's width. Example: three scenes give rows [0, 1] and
        // [2].
        for (int i = 0; i < scenes.size(); i++) {
            if (i % 2 == 0) {
                row = Ui.row(c);
                row.setPadding(0, 0, 0, Ui.dp(10));
                col.addView(row);
            }
            View card = sceneCard(scenes.get(i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            // The left card gets 5dp on its right and the right card 5dp on its left, which makes
            // a 10dp gutter.
            if (i % 2 == 0) lp.rightMargin = Ui.dp(5); else lp.leftMargin = Ui.dp(5);
            card.setLayoutParams(lp);
            row.addView(card);
            cards.add(card);
        }
        body.addView(col);
    }

    private View sceneCard(final Entity scene) {
        Context c = getContext();
        LinearLayout box = Ui.column(c);
        box.setPadding(Ui.dp(15), Ui.dp(14), Ui.dp(15), Ui.dp(14));
        box.setMinimumHeight(Ui.dp(96));
        box.setBackground(Ui.round(Palette.surface, 22, Palette.stroke, 1));

        // Any domain other than scene is treated as a script for the icon, colours and subtitle.
        final boolean isScene = "scene".equals(scene.domain);

        LinearLayout badge = new LinearLayout(c);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.round(isScene ? Palette.brandSoft : Palette.accentSoft, 17));
        final Ui.IconView icon = new Ui.IconView(c,
                isScene ? Ui.IconView.SCENE : Ui.IconView.PLAY,
                isScene ? Palette.brand : Palette.accent);
        badge.addView(icon, new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
        box.addView(badge, new LinearLayout.LayoutParams(Ui.dp(34), Ui.dp(34)));

        // A weighted zero-height spacer pushes the name and subtitle to the bottom when the 96dp
        // minimum height exceeds the content.
        View fill = new View(c);
        box.addView(fill, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        TextView name = Ui.text(c, scene.name, 14f, Palette.ink, true);
        name.setMaxLines(2);
        box.addView(name);

        TextView sub = Ui.text(c, isScene ? "场景" : "脚本", 11.0f, Palette.ink3, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(2);
        box.addView(sub, lp);

        box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The icon switches to CHECK while the call runs; the callback restores the original
            // icon on both success and failure.
            icon.setKind(Ui.IconView.CHECK, Palette.brand);
            JSONObject data = new JSONObject();
            try { data.put("entity_id", scene.id); } catch (Exception ignored) {}
            // Calls turn_on in the entity's own domain, with entity_id as the only data.
            bus.call(scene.domain, "turn_on", data, new HaClient.CommandCallback() {
                @Override public void onResult(boolean ok, String msg) {
                    if (ok) toast("已执行：" + scene.name);
                    else toast("执行失败：" + msg);
                    // 执行完把图标恢复
                    icon.setKind(isScene ? Ui.IconView.SCENE : Ui.IconView.PLAY,
                            isScene ? Palette.brand : Palette.accent);
                }
            });
        }});

        // 长按固定到首页一键区
        box.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
            // A duplicate is caught by comparing the entity id with each action's sceneEntityId.
            // Otherwise the action is appended and the whole list is handed back to
            // setQuickActions. Returning true consumes the long press, so no tap follows.
            List<QuickAction> qa = bus.quickActions();
            for (QuickAction a : qa) {
                if (scene.id.equals(a.sceneEntityId)) { toast("已经在首页了"); return true; }
            }
            qa.add(QuickAction.scene(scene.name, "场景", scene.id,
                    isScene ? Ui.IconView.SCENE : Ui.IconView.PLAY,
                    isScene ? 1 : 2));
            bus.setQuickActions(qa);
            toast("已加入首页一键");
            return true;
        }});
        return box;
    }
}
