/*
 * Shows a control screen for a smart bed: it scans every entity held by the shared Bus, picks out
 * backrest and leg covers, a lock switch, a mode select and preset scripts, and lays out controls
 * only for those found. onCreate themes the window and builds the fixed header and scrolling body
 * once; discover() followed by render() fills the body, and that pair reruns on resume, on a
 * snapshot and on a registry event. User actions leave through bus.call, bus.setCoverPosition or
 * bus.toggle. The activity listens to the Bus only between onResume and onPause, and entity
 * changes in that window refresh just the connection pill, not the controls.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Smart-bed control detail page. */
public class BedActivity extends Activity implements Bus.Listener {

    private Bus bus;
    /**
     * Bound to the main looper so the delayed preset highlight reset runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Filled by discover(); a null slot means no matching entity, and render() leaves that section
     * out.
     */
    private Entity backrest;
    private Entity legrest;
    private Entity lock;
    private Entity mode;
    /**
     * Kept in bus.all() iteration order; render() pairs them into two-column rows.
     */
    private final List<Entity> presets = new ArrayList<Entity>();

    /**
     * body is emptied and refilled on every render(); statusPill lives in the header, survives
     * re-renders and is changed only by updatePill().
     */
    private LinearLayout body;
    private TextView statusPill;

    @Override
    protected void onCreate(Bundle b) {
        // The palette must be set before setTheme and before buildShell reads its colors, and
        // setTheme must precede super.onCreate for the theme to apply to this window.
        Palette.apply(resolveDark());
        setTheme(Palette.dark ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(b);
        Ui.init(this);
        bus = Bus.get(this);

        Window w = getWindow();
        w.setStatusBarColor(Palette.bg);
        w.setNavigationBarColor(Palette.bg);
        View dv = w.getDecorView();
        int flags = dv.getSystemUiVisibility();
        // The light-status-bar flag gives dark status icons, so it is cleared in dark mode and set
        // in light mode; the bit operations keep every other visibility flag as it was.
        dv.setSystemUiVisibility(Palette.dark ? (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                : (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));

        // buildShell must run first because render() writes into body, which buildShell creates.
        buildShell();
        discover();
        render();
    }

    private boolean resolveDark() {
        int t = Prefs.getTheme(this);
        // Forced dark or forced light, otherwise follow the system
        if (t == Prefs.THEME_DARK) return true;
        if (t == Prefs.THEME_LIGHT) return false;
        // Only the night bits of uiMode are kept; any preference value other than those two ends
        // here, and only UI_MODE_NIGHT_YES yields dark, while NIGHT_NO or undefined yield light.
        int sys = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return sys == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** Header + scrolling body. The body layout is rebuilt by {@link #render()}. */
    private void buildShell() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Palette.bg);
        Ui.padForSystemBars(root);

        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(8));
        Ui.IconView back = new Ui.IconView(this, Ui.IconView.CHEVRON, Palette.ink);
        // Turned half a turn so the icon faces the opposite way.
        back.setRotation(180f);
        back.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), Ui.dp(8));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(38), Ui.dp(38)));

        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.text(this, "智能床", 18, Palette.ink, true));
        TextView sub = Ui.text(this, "指令由后台服务下发，切页面不断连", 11, Palette.ink3, false);
        LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        spl.topMargin = Ui.dp(2);
        titles.addView(sub, spl);
        // Width 0 with weight 1 lets the titles take all leftover width, pushing the status pill
        // to the right edge.
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        tl.leftMargin = Ui.dp(8);
        header.addView(titles, tl);

        // Starts as connected; onResume, which always follows onCreate, calls updatePill and
        // corrects it from the real connection state.
        statusPill = Ui.text(this, "已连接", 11.5f, Palette.ok, true);
        statusPill.setPadding(Ui.dp(10), Ui.dp(5), Ui.dp(10), Ui.dp(5));
        statusPill.setBackground(Ui.round(Palette.surfaceAlt, 100));
        header.addView(statusPill);
        root.addView(header);

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        // With clipping off, the 24dp bottom padding becomes extra scroll room under the last card
        // instead of a clipped band.
        sv.setClipToPadding(false);
        sv.setPadding(0, 0, 0, Ui.dp(24));
        body = Ui.column(this);
        body.setPadding(Ui.dp(18), 0, Ui.dp(18), 0);
        sv.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll view fill everything below the header.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    /** Pull the bed entities out of the live registry by their naming:
     *  backrest/legrest are cover entities (an unnamed bed cover falls back to
     *  the backrest), the lock is a switch, the working mode is a select,
     *  presets are scripts whose name contains "床" or whose id contains "bed". */
    private void discover() {
        // Every slot is reset so entities that left the registry disappear on the next render and
        // presets are not added twice.
        backrest = null;
        legrest = null;
        lock = null;
        mode = null;
        presets.clear();
        for (Entity e : bus.all()) {
            // A null name becomes empty so the contains checks below cannot throw.
            String name = e.name == null ? "" : e.name;
            boolean bedy = HomePage.isBed(e);
            if ("cover".equals(e.domain)) {
                // A name match always assigns, so with several matches the last one seen wins; the
                // isBed fallback only fills an empty backrest slot and is replaced if a named
                // backrest cover appears later in the loop.
                if (name.contains("靠背")) backrest = e;
                else if (name.contains("腿")) legrest = e;
                else if (bedy && backrest == null) backrest = e;
            } else if ("switch".equals(e.domain) && name.contains("锁")) {
                // As with the covers, if several switches or selects match, the last one in
                // iteration order is kept.
                lock = e;
            } else if ("select".equals(e.domain) && name.contains("模式")) {
                mode = e;
            } else if ("script".equals(e.domain) && (name.contains("床") || e.id.contains("bed"))) {
                // A script matches on either its name or its id.
                presets.add(e);
            }
        }
    }

    private void render() {
        body.removeAllViews();

        // This hint replaces the instructions when neither cover was found; presets, mode and lock
        // sections are still rendered below it.
        if (backrest == null && legrest == null) {
            TextView empty = Ui.text(this, "没有发现智能床的角度控制实体。请确认 Home Assistant 里的床已接入。",
                    12, Palette.ink2, false);
            empty.setLineSpacing(Ui.dp(2), 1f);
            body.addView(empty);
            body.addView(Ui.space(this, 14));
        } else {
            TextView hint = Ui.text(this, "拖动滑块调整角度，松手后立即下发；也可以直接用下面的姿态预设。",
                    12, Palette.ink2, false);
            hint.setLineSpacing(Ui.dp(2), 1f);
            body.addView(hint);
            body.addView(Ui.space(this, 14));
        }

        if (backrest != null) body.addView(angleCard("靠背", backrest, Ui.IconView.BED));
        if (legrest != null) {
            body.addView(Ui.space(this, 10));
            body.addView(angleCard("腿部", legrest, Ui.IconView.BED));
        }

        if (!presets.isEmpty()) {
            body.addView(Ui.space(this, 20));
            body.addView(title("姿态预设"));
            LinearLayout grid = Ui.column(this);
            LinearLayout row = null;
            for (int i = 0; i < presets.size(); i++) {
                // Each even index opens a new row, so cells pair up; with 3 presets the rows hold
                // [0,1] and [2], and the lone third cell, weighted 1, spans the whole row.
                if (i % 2 == 0) {
                    row = Ui.row(this);
                    row.setPadding(0, 0, 0, Ui.dp(9));
                    grid.addView(row);
                }
                final Entity p = presets.get(i);
                // cleanName drops the bed character so the label keeps only the posture part of
                // the name.
                final TextView cell = Ui.text(this, cleanName(p.name), 13f, Palette.ink, true);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, Ui.dp(15), 0, Ui.dp(15));
                cell.setBackground(Ui.round(Palette.surface, 16, Palette.stroke, 1f));
                cell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        JSONObject data = new JSONObject();
                        try { data.put("entity_id", p.id); } catch (Exception ignored) {}
                        bus.call("script", "turn_on", data, new HaClient.CommandCallback() {
                            public void onResult(boolean ok, String error) {
                                // Only failures are reported, with the error text from the
                                // callback appended.
                                if (!ok) toast("执行失败：" + error);
                            }
                        });
                        // brief visual confirmation
                        cell.setBackground(Ui.round(Palette.brandSoft, 16));
                        // The highlight is restored after 700 ms whatever the command result,
                        // since it runs on its own timer.
                        handler.postDelayed(new Runnable() {
                            public void run() { cell.setBackground(Ui.round(Palette.surface, 16, Palette.stroke, 1f)); }
                        }, 700);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                // Each cell gives 5dp on its inner side, leaving a 10dp gap between the pair.
                if (i % 2 == 0) lp.rightMargin = Ui.dp(5); else lp.leftMargin = Ui.dp(5);
                cell.setLayoutParams(lp);
                // row is assigned at index 0 before any cell is placed.
                if (row != null) row.addView(cell);
            }
            body.addView(grid);
        }

        if (mode != null) {
            body.addView(Ui.space(this, 20));
            body.addView(title("工作模式"));
            LinearLayout modes = Ui.row(this);
            // Options come from the entity's attributes; without an options array the mode row is
            // added empty.
            JSONArray opts = mode.attrs.optJSONArray("options");
            if (opts != null) {
                for (int i = 0; i < opts.length(); i++) {
                    final String opt = opts.optString(i, "");
                    if (opt.isEmpty()) continue;
                    // The chip equal to the current state is highlighted; since onEntitiesChanged
                    // does not re-render, the highlight only moves on the next snapshot, registry
                    // event or resume.
                    boolean on = opt.equals(mode.state);
                    final TextView chip = Ui.text(this, opt, 12.5f,
                            on ? Palette.brand : Palette.ink2, on);
                    chip.setGravity(Gravity.CENTER);
                    chip.setPadding(0, Ui.dp(9), 0, Ui.dp(9));
                    chip.setBackground(on ? Ui.round(Palette.brandSoft, 14) : Ui.round(Palette.surfaceAlt, 14));
                    chip.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("entity_id", mode.id);
                                data.put("option", opt);
                            } catch (Exception ignored) {}
                            // No callback is passed, so a failed mode change is not shown to the
                            // user, unlike preset scripts.
                            bus.call("select", "select_option", data, null);
                        }
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                    lp.rightMargin = Ui.dp(6);
                    modes.addView(chip, lp);
                }
            }
            body.addView(modes);
        }

        if (lock != null) {
            body.addView(Ui.space(this, 20));
            LinearLayout lockRow = Ui.row(this);
            lockRow.setPadding(Ui.dp(15), Ui.dp(13), Ui.dp(15), Ui.dp(13));
            lockRow.setBackground(Ui.round(Palette.surface, 18, Palette.stroke, 1f));
            LinearLayout lockText = Ui.column(this);
            lockText.addView(Ui.text(this, "物理控制锁", 14f, Palette.ink, true));
            // Lock state is read once at render time for both the caption and the toggle.
            lockText.addView(Ui.text(this, lock.isOn() ? "已锁定，床边按键暂时失效" : "未锁定，床边按键可用",
                    11f, Palette.ink2, false));
            lockRow.addView(lockText, Ui.lp(0, WRAP_CONTENT, 1f));
            Toggle t = new Toggle(this);
            t.setChecked(lock.isOn());
            t.setOnChange(new Toggle.OnChange() {
                // The toggle's new value is forwarded directly as the desired on/off state.
                public void onChanged(boolean on) { bus.toggle(lock, on); }
            });
            lockRow.addView(t);
            body.addView(lockRow);
        }
    }

    private String cleanName(String name) {
        if (name == null) return "";
        // Every occurrence of the bed character is removed, then whitespace trimmed; a name made
        // only of that character gives an empty label.
        return name.replace("床", "").trim();
    }

    private View title(String t) {
        TextView tv = Ui.text(this, t, 14, Palette.ink, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(9);
        tv.setLayoutParams(lp);
        return tv;
    }

    /** A single angle card: big readout, and either a drag slider with three
     *  quick-position chips, or up/stop/down buttons when positioning isn't supported. */
    private View angleCard(String name, final Entity e, int icon) {
        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(16));
        card.setBackground(Ui.round(Palette.surface, 20, Palette.stroke, 1f));

        LinearLayout head = Ui.row(this);
        head.addView(new Ui.IconView(this, icon, Palette.brand),
                new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
        TextView nm = Ui.text(this, name, 13.5f, Palette.ink, true);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        nl.leftMargin = Ui.dp(8);
        head.addView(nm, nl);
        // The readout shows the position at render time and afterwards changes only when the user
        // drags the slider.
        final TextView value = Ui.text(this, e.position() + "%", 22f, Palette.ink, true);
        head.addView(value);
        card.addView(head);

        if (e.supportsPosition()) {
            final SeekBar seek = new SeekBar(this);
            // A maximum of 100 makes progress equal the percentage sent to the cover.
            seek.setMax(100);
            seek.setProgress(e.position());
            // The first state matches enabled; the empty second state matches anything else, so a
            // disabled bar shows surfaceAlt instead of brand.
            int[][] states = new int[][]{ new int[]{android.R.attr.state_enabled}, new int[]{} };
            seek.setProgressTintList(new ColorStateList(states,
                    new int[]{Palette.brand, Palette.surfaceAlt}));
            seek.setProgressBackgroundTintList(new ColorStateList(states,
                    new int[]{Palette.surfaceAlt, Palette.surfaceAlt}));
            seek.setThumbTintList(new ColorStateList(states,
                    new int[]{Palette.brand, Palette.brand}));
            // Per-slider memory of the last value sent, shared with the quick stops below; -1 is
            // never a valid progress, so the first release always sends. Releasing at 40 twice
            // sends only once.
            final int[] lastSent = { -1 };
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    if (fromUser) value.setText(p + "%");
                }
                public void onStartTrackingTouch(SeekBar s) { }
                // Commands go out only when the finger lifts, not on every step of a drag.
                public void onStopTrackingTouch(SeekBar s) {
                    int p = s.getProgress();
                    if (p == lastSent[0]) return;
                    lastSent[0] = p;
                    bus.setCoverPosition(e, p);
                }
            });
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            sl.topMargin = Ui.dp(10);
            card.addView(seek, sl);

            // quick stops: lie flat, half-recline, sit up
            LinearLayout sweep = Ui.row(this);
            sweep.setPadding(0, Ui.dp(8), 0, 0);
            // Stops and labels are paired by index, so both arrays must stay the same length.
            final int[] stops = new int[]{ 0, 45, 90 };
            String[] labels = new String[]{ "躺平", "半靠", "坐起" };
            for (int i = 0; i < stops.length; i++) {
                final int pos = stops[i];
                TextView chip = Ui.text(this, labels[i], 12f, Palette.ink2, true);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
                chip.setBackground(Ui.round(Palette.surfaceAlt, 13));
                chip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // This programmatic setProgress reports fromUser as false, so the readout
                        // and lastSent are set here along with the command.
                        seek.setProgress(pos);
                        value.setText(pos + "%");
                        lastSent[0] = pos;
                        bus.setCoverPosition(e, pos);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                lp.rightMargin = Ui.dp(6);
                sweep.addView(chip, lp);
            }
            card.addView(sweep);
        } else {
            LinearLayout drive = Ui.row(this);
            drive.setPadding(0, Ui.dp(12), 0, 0);
            // TRUE opens and FALSE closes; the stop button only appears when the cover supports
            // stopping.
            drive.addView(coverButton("上升", e, Boolean.TRUE), weight());
            if (e.supportsStop()) drive.addView(coverButton("暂停", e, null), weight());
            drive.addView(coverButton("下降", e, Boolean.FALSE), weight());
            card.addView(drive);
        }
        return card;
    }

    /** up=true opens, false closes, null stops. */
    private View coverButton(String text, final Entity e, final Boolean up) {
        final TextView b = Ui.text(this, text, 13f, Palette.ink, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, Ui.dp(12), 0, Ui.dp(12));
        b.setBackground(Ui.round(Palette.surfaceAlt, 14));
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                try { data.put("entity_id", e.id); } catch (Exception ignored) {}
                // The null check comes first, so the Boolean is never unboxed when null.
                if (up == null) bus.call("cover", "stop_cover", data, null);
                else if (up) bus.call("cover", "open_cover", data, null);
                else bus.call("cover", "close_cover", data, null);
            }
        });
        return b;
    }

    /**
     * A fresh LayoutParams per call, since each button needs its own instance.
     */
    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.rightMargin = Ui.dp(6);
        return lp;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---- live refresh ---------------------------------------------------

    protected void onResume() {
        super.onResume();
        // Events that arrived while paused were missed, so after registering the entity set is
        // rediscovered and the body rebuilt.
        bus.addListener(this);
        discover();
        render();
        updatePill();
    }

    /**
     * Unregistering here keeps the Bus from calling back into a paused screen.
     */
    protected void onPause() { bus.removeListener(this); super.onPause(); }

    private void updatePill() {
        if (statusPill == null) return;
        if (bus.connState() == HaClient.ST_READY) {
            statusPill.setText("已连接");
            statusPill.setTextColor(Palette.ok);
        } else {
            statusPill.setText("重连中");
            statusPill.setTextColor(Palette.warm);
        }
    }

    public void onConnection(int state, String message) { updatePill(); }
    /**
     * Snapshot and registry events rebuild the whole body, which discards in-progress view state
     * such as a slider the user is dragging.
     */
    public void onSnapshot() { discover(); render(); }
    public void onEntitiesChanged(List<Entity> changed) {
        if (statusPill != null) updatePill();   // no full re-render here
    }
    public void onRegistry() { discover(); render(); }
}
