/*
 * The launcher screen. onCreate themes the window like BedActivity and, without stored auth, hands
 * over to LoginActivity. Otherwise it stacks the four pages in one FrameLayout, shows one at a time
 * through a bottom navigation row, and starts the Bus. While resumed it is a Bus listener: a
 * snapshot or registry rebuilds every page, entity changes and connection changes are forwarded
 * to each page's light callbacks.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 主界面：首页 / 房间 / 场景 / 我的，底部导航切换。 */
public class MainActivity extends Activity implements Bus.Listener {

    private static final String[] TAB_LABELS = {"首页", "房间", "场景", "我的"};
    private static final int[] TAB_ICONS = {Ui.IconView.HOME, Ui.IconView.ROOMS,
            Ui.IconView.SCENE, Ui.IconView.USER};

    private Bus bus;
    private Page[] pages;
    private Ui.IconView[] tabIcons;
    private TextView[] tabLabels;
    private int current = 0;

    @Override
    protected void onCreate(Bundle b) {
        // Same order as BedActivity: palette, then theme, then super.onCreate.
        applyTheme(this);
        super.onCreate(b);
        Ui.init(this);
        bus = Bus.get(this);

        if (!Prefs.hasAuth(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        colorBars(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Palette.bg);
        Ui.padForSystemBars(root);
        pages = new Page[]{new HomePage(this), new RoomsPage(this), new ScenesPage(this), new ProfilePage(this)};
        for (Page p : pages) {
            p.attach(bus, this);
            root.addView(p, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        // 底部导航：Page 在底部留了 76dp
        LinearLayout nav = Ui.row(this);
        nav.setBackground(Ui.roundTop(Palette.surface, 22));
        tabIcons = new Ui.IconView[4];
        tabLabels = new TextView[4];
        for (int i = 0; i < 4; i++) {
            final int index = i;
            LinearLayout cell = Ui.column(this);
            cell.setGravity(Gravity.CENTER);
            tabIcons[i] = new Ui.IconView(this, TAB_ICONS[i], Palette.ink3);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22));
            ip.gravity = Gravity.CENTER_HORIZONTAL;
            cell.addView(tabIcons[i], ip);
            tabLabels[i] = Ui.text(this, TAB_LABELS[i], 11, Palette.ink3, false);
            tabLabels[i].setGravity(Gravity.CENTER);
            cell.addView(tabLabels[i]);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { select(index); }
            });
            nav.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        }
        root.addView(nav, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(76), Gravity.BOTTOM));
        setContentView(root);

        // Android 13+ shows the service's notification only with this permission.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        bus.start();
        select(0);
    }

    /** Palette and theme from Prefs.getTheme, as BedActivity does; runs before super.onCreate. */
    static void applyTheme(Activity a) {
        int t = Prefs.getTheme(a);
        int sys = a.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        Palette.apply(t == Prefs.THEME_DARK || (t != Prefs.THEME_LIGHT
                && sys == android.content.res.Configuration.UI_MODE_NIGHT_YES));
        a.setTheme(Palette.dark ? R.style.AppThemeDark : R.style.AppTheme);
    }

    /** Bar colours and the light-status flag that matches the palette. */
    static void colorBars(Activity a) {
        Window w = a.getWindow();
        w.setStatusBarColor(Palette.bg);
        w.setNavigationBarColor(Palette.bg);
        View dv = w.getDecorView();
        int flags = dv.getSystemUiVisibility();
        dv.setSystemUiVisibility(Palette.dark ? (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                : (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    /** Shows page i, rebuilt so that changes made on another tab (favourites, actions) appear. */
    private void select(int i) {
        current = i;
        for (int k = 0; k < pages.length; k++) {
            pages[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
            int color = k == i ? Palette.brand : Palette.ink3;
            tabIcons[k].setKind(TAB_ICONS[k], color);
            tabLabels[k].setTextColor(color);
        }
        pages[i].rebind();
    }

    /** 打开智能床页面（Cards.Host 经由页面转到这里）。 */
    public void openBed() {
        startActivity(new Intent(this, BedActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pages == null) return;
        // Events missed while paused are caught up by rebuilding every page.
        bus.addListener(this);
        rebindAll();
    }

    @Override
    protected void onPause() {
        if (pages != null) bus.removeListener(this);
        super.onPause();
    }

    private void rebindAll() { for (Page p : pages) p.rebind(); }

    @Override public void onConnection(int state, String detail) {
        for (Page p : pages) p.onConnectionChanged(state, detail);
    }
    @Override public void onSnapshot() { rebindAll(); }
    @Override public void onEntitiesChanged(List<Entity> changed) {
        for (Page p : pages) p.onChanged(changed);
    }
    @Override public void onRegistry() { rebindAll(); }
}
