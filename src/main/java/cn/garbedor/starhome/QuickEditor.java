/*
 * Builds and shows a bottom sheet for editing one QuickAction: a title field, then either a
 * multi-select list of light-like devices for group actions or a read-only note for scene actions,
 * then Delete and Save buttons. Both buttons fetch the current list from Bus and remove or replace
 * the entry whose id matches the edited action. They then write the list back with
 * setQuickActions, close the sheet and run onDone. Save changes the passed-in action object itself
 * before storing it.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Edit (or delete) a quick action — a small sheet to rename it and pick
 * which devices it controls. Persisted via Bus.
 */
public final class QuickEditor {
    /**
     * The private constructor keeps the class uninstantiable; all work happens in show.
     */
    private QuickEditor() { }

    public static void show(final Activity act, final Bus bus, final QuickAction action,
                            final Runnable onDone) {
        // Nothing is shown for a null or finishing activity, since a dialog cannot be attached to
        // a window that is going away.
        if (act == null || act.isFinishing()) return;
        final Dialog dlg = new Dialog(act, R.style.SheetTheme);
        LinearLayout root = Ui.column(act);
        root.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(20), Ui.dp(20));
        root.setBackground(Ui.roundTop(Palette.surface, 26));

        root.addView(Ui.text(act, "编辑一键动作", 17f, Palette.ink, true));
        root.addView(Ui.space(act, 14));

        final EditText name = new EditText(act);
        name.setText(action.title);
        name.setTextSize(14f);
        name.setTextColor(Palette.ink);
        name.setHintTextColor(Palette.ink3);
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setBackground(Ui.round(Palette.surfaceAlt, 14));
        name.setPadding(Ui.dp(14), Ui.dp(11), Ui.dp(14), Ui.dp(11));
        root.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Devices (multi-select). Scene actions just show the scene; device groups are chosen here.
        final Set<String> selected = new LinkedHashSet<>(action.targets);
        // Here and in Save, a null or empty scene id means a device group, matching how fromJson
        // normalises the id.
        if (action.sceneEntityId == null || action.sceneEntityId.isEmpty()) {
            root.addView(Ui.space(act, 16));
            root.addView(Ui.text(act, "包含的设备", 12f, Palette.ink3, false));
            ScrollView sv = new ScrollView(act);
            sv.setVerticalScrollBarEnabled(false);
            LinearLayout list = Ui.column(act);
            sv.addView(list);
            // Prefer light-like entities; fall back to all lights and switches.
            List<Entity> pool = new ArrayList<>();
            for (Entity e : bus.devices()) {
                boolean light = "light".equals(e.domain)
                        || ("switch".equals(e.domain) && e.name != null && (e.name.contains("灯") || e.name.contains("光")));
                if (light) pool.add(e);
            }
            // Only when no device counts as light-like does the list widen to every light and
            // switch.
            if (pool.isEmpty()) for (Entity e : bus.devices())
                if ("light".equals(e.domain) || "switch".equals(e.domain)) pool.add(e);
            for (final Entity e : pool) {
                // A one-element array lets the click listener flip this row's state from inside
                // the anonymous class.
                final boolean[] on = { selected.contains(e.id) };
                LinearLayout row = Ui.row(act);
                row.setPadding(0, Ui.dp(9), 0, Ui.dp(9));
                // The label reads "area · name", or just the name when the area is empty.
                TextView label = Ui.text(act, (e.areaOr("").isEmpty() ? "" : e.areaOr("") + " · ") + e.name,
                        13.5f, Palette.ink, false);
                row.addView(label, Ui.lp(0, WRAP_CONTENT, 1f));
                final Ui.IconView check = new Ui.IconView(act, Ui.IconView.CHECK, on[0] ? Palette.brand : Palette.stroke);
                row.addView(check, new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        on[0] = !on[0];
                        if (on[0]) selected.add(e.id); else selected.remove(e.id);
                        check.setColor(on[0] ? Palette.brand : Palette.stroke);
                    }
                });
                list.addView(row);
            }
            // The list scrolls inside a fixed 240dp height, so the sheet stays bounded when there
            // are many devices.
            root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(240)));
        } else {
            // If the scene entity is not found, the raw entity id is shown instead of its name.
            Entity s = bus.find(action.sceneEntityId);
            TextView note = Ui.text(act, "该动作执行场景：" + (s == null ? action.sceneEntityId : s.name),
                    12.5f, Palette.ink2, false);
            note.setPadding(0, Ui.dp(14), 0, 0);
            root.addView(note);
        }

        root.addView(Ui.space(act, 18));
        LinearLayout btns = Ui.row(act);
        TextView delete = Ui.text(act, "删除", 14f, Palette.danger, true);
        delete.setGravity(Gravity.CENTER);
        delete.setPadding(0, Ui.dp(12), 0, Ui.dp(12));
        delete.setBackground(Ui.round(Palette.dangerSoft, 15));
        TextView save = Ui.text(act, "保存", 14f, 0xFFFFFFFF, true);
        save.setGravity(Gravity.CENTER);
        save.setPadding(0, Ui.dp(12), 0, Ui.dp(12));
        save.setBackground(Ui.round(Palette.brand, 15));
        // Weights 1 and 2 make Save twice as wide as Delete, with a 10dp gap split between them.
        LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); a.rightMargin = Ui.dp(5);
        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 2f); b.leftMargin = Ui.dp(5);
        btns.addView(delete, a); btns.addView(save, b);
        root.addView(btns);

        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remove this action from the persisted list and persist.
                List<QuickAction> cur = bus.quickActions();
                for (int i = 0; i < cur.size(); i++) {
                    // Only the first entry with a matching id is removed; with no match, the list
                    // is written back unchanged.
                    if (cur.get(i).id.equals(action.id)) { cur.remove(i); break; }
                }
                bus.setQuickActions(cur);
                dlg.dismiss();
                if (onDone != null) onDone.run();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String t = name.getText().toString().trim();
                // A blank or whitespace-only name keeps the old title.
                action.title = t.isEmpty() ? action.title : t;
                if (action.sceneEntityId == null || action.sceneEntityId.isEmpty()) {
                    action.targets = new ArrayList<>(selected);
                    // The subtitle is rewritten to the device count, so three picks give "3 个设备",
                    // replacing any preset text from defaults.
                    action.subtitle = selected.size() + " 个设备";
                }
                // Update or append in the persisted list.
                List<QuickAction> cur = bus.quickActions();
                boolean replaced = false;
                for (int i = 0; i < cur.size(); i++) {
                    if (cur.get(i).id.equals(action.id)) { cur.set(i, action); replaced = true; break; }
                }
                // An action not yet in the list is appended, so the same path also saves new
                // actions.
                if (!replaced) cur.add(action);
                bus.setQuickActions(cur);
                dlg.dismiss();
                if (onDone != null) onDone.run();
            }
        });

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded top corners show, and bottom
            // gravity with full width makes the dialog sit as a bottom sheet.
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
