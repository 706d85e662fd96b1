/*
 * Builds a full-screen vertical scroll area whose single column, body, holds everything a subclass
 * draws. Subclasses rebuild that column in bind(). Any subclass that reads bus or host while
 * binding needs attach() called first. The two callbacks, onChanged and onConnectionChanged, do
 * nothing by default, so a page only reacts to the events it overrides. The remaining helpers
 * build shared pieces such as section headers and short toasts.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 主界面的一个分区：一张可滚动的页面，外加统一的数据绑定接口。
 */
public abstract class Page extends FrameLayout {

    protected Bus bus;
    protected MainActivity host;
    protected ScrollView scroller;
    protected LinearLayout body;

    public Page(Context c) {
        super(c);
        setBackgroundColor(Palette.bg);
        scroller = new ScrollView(c);
        // Fill-viewport stretches body to at least the visible height, so short content still
        // spans the screen.
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        // Turning off padding clipping lets content draw through the bottom padding set on the
        // next line. The last rows can still be scrolled fully into view.
        scroller.setClipToPadding(false);
        scroller.setPadding(0, 0, 0, Ui.dp(76)); // 给底部导航留出空间
        // The scroller fills the page, and the body's height follows its content.
        addView(scroller, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        body = Ui.column(c);
        body.setPadding(Ui.dp(18), Ui.dp(4), Ui.dp(18), Ui.dp(8));
        scroller.addView(body, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Only stores the references; nothing is rebuilt until bind() runs.
     */
    public void attach(Bus bus, MainActivity host) {
        this.bus = bus;
        this.host = host;
    }

    /** 重新绑定：直接转一次 bind()。 */
    public void rebind() { bind(); }

    /** 重建页面内容（依赖当前数据）。 */
    public abstract void bind();

    /** 实体有变更时的轻量回调，默认不做任何事（各页面可覆盖做差量更新）。 */
    public void onChanged(List<Entity> changed) {}

    /** 连接状态变化回调，个人页在此刷新连接信息。 */
    public void onConnectionChanged(int state, String detail) {}

    /**
     * Bind implementations call this first, so repeated binds replace the content instead of
     * stacking copies.
     */
    protected void clearBody() { body.removeAllViews(); }

    /** 每个页面用的中文小标题。 */
    protected View sectionTitle(String text, String right) {
        LinearLayout row = Ui.row(getContext());
        TextView t = Ui.text(getContext(), text, 15, Palette.ink, true);
        row.addView(t, Ui.lp(0, WRAP_CONTENT, 1f));
        if (right != null) row.addView(Ui.text(getContext(), right, 11.5f, Palette.ink3, false));
        return row;
    }

    /**
     * The title gets weight 1, taking all spare width and pushing the optional action text to the
     * right edge. The extra touch padding is added only when the action is clickable.
     */
    protected View sectionHeader(String text, String action, View.OnClickListener onAction) {
        LinearLayout row = Ui.row(getContext());
        row.addView(Ui.text(getContext(), text, 15, Palette.ink, true), Ui.lp(0, WRAP_CONTENT, 1f));
        if (action != null) {
            TextView act = Ui.text(getContext(), action, 11.5f, Palette.ink3, false);
            if (onAction != null) {
                act.setOnClickListener(onAction);
                act.setPadding(Ui.dp(8), Ui.dp(6), 0, Ui.dp(6));
            }
            row.addView(act);
        }
        row.setPadding(0, Ui.dp(6), 0, Ui.dp(9));
        return row;
    }

    protected void toast(String msg) {
        // Null or empty messages are silently dropped, so callers can pass optional text without
        // checking it.
        if (msg != null && !msg.isEmpty()) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
