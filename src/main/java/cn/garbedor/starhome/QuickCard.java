/*
 * Renders one QuickAction as a rounded, tone-coloured card with an icon badge, a title and a
 * subtitle, and forwards taps and long presses to the host's Actions callback. The host calls
 * setActions and bind. bind keeps the action so flashDone can briefly show a different icon and
 * then restore the bound one.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One quick-action card.
 *
 *  · tone is one of: 0 warm · 1 brand · 2 accent · 3 ok
 *  · single tap runs the action (handled by the host via {@link Actions})
 *  · long press edits the action (handled by the host via {@link Actions})
 *
 * Colours come from {@link Palette} so cards follow the dark / light palettes.
 */
public class QuickCard extends LinearLayout {

    /**
     * onRun also passes the card itself, giving the host access to flashDone.
     */
    public interface Actions {
        void onRun(QuickAction a, QuickCard card);
        void onEdit(QuickAction a);
    }

    private final Ui.IconView icon;
    private final TextView title, sub;
    private final LinearLayout badge;
    private QuickAction action;
    private Actions actions;

    public QuickCard(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        setPadding(Ui.dp(15), Ui.dp(14), Ui.dp(15), Ui.dp(14));
        setMinimumHeight(Ui.dp(92));

        badge = new LinearLayout(ctx);
        badge.setGravity(Gravity.CENTER);
        icon = new Ui.IconView(ctx, Ui.IconView.MOON, Palette.brand);
        badge.addView(icon, new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
        addView(badge, new LinearLayout.LayoutParams(Ui.dp(34), Ui.dp(34)));

        View gap = new View(ctx);
        // A zero-height view with weight 1 takes the spare height, which pins the badge to the top
        // and the two text lines to the bottom of the card.
        addView(gap, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        title = Ui.text(ctx, "", 14.5f, Palette.ink, true);
        sub = Ui.text(ctx, "", 11f, Palette.ink2, false);
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lpS.topMargin = Ui.dp(2);
        addView(title);
        addView(sub, lpS);
    }

    /**
     * The callback is read at click time, so it may be set before or after bind; with none set,
     * taps and long presses do nothing.
     */
    public void setActions(Actions a) { this.actions = a; }

    public void bind(final QuickAction q) {
        this.action = q;
        title.setText(q.title);
        sub.setText(q.subtitle);
        // Tone picks colours through the three maps below, and any value other than 1, 2 or 3
        // falls back to the warm colours.
        icon.setKind(q.icon, toneFg(q.tone));
        badge.setBackground(Ui.round(toneBg(q.tone), 17));
        setBackground(Ui.round(toneCard(q.tone), 22));

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { if (actions != null) actions.onRun(q, QuickCard.this); }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                if (actions != null) actions.onEdit(q);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    /** Switch the icon to a tick for ~900ms, then restore. */
    public void flashDone() {
        // With no bound action, the tick uses the warm colour of tone 0.
        icon.setKind(Ui.IconView.CHECK, toneFg(action == null ? 0 : action.tone));
        postDelayed(new Runnable() {
            @Override public void run() {
                // The restore reads the field when it runs, so a card rebound within the 900ms
                // delay shows the new action's icon.
                if (action != null) icon.setKind(action.icon, toneFg(action.tone));
            }
        }, 900);
    }

    /* ---------------- tone → colour maps (theme-aware) ---------------- */
    private static int toneFg(int t) {
        switch (t) { case 1: return Palette.brand; case 2: return Palette.accent;
            case 3: return Palette.ok; default: return Palette.warm; }
    }
    private static int toneBg(int t) {
        switch (t) { case 1: return Palette.alpha(Palette.brand, 0.16f);
            case 2: return Palette.alpha(Palette.accent, 0.16f);
            case 3: return Palette.alpha(Palette.ok, 0.18f);
            default: return Palette.alpha(Palette.warm, 0.18f); }
    }
    private static int toneCard(int t) {
        switch (t) { case 1: return Palette.brandSoft;
            case 2: return Palette.accentSoft;
            // The ok colour is mixed into the surface with a fraction of 0.14 in the dark palette
            // and 0.10 otherwise.
            case 3: return Palette.dark ? Palette.mix(Palette.surface, Palette.ok, 0.14f)
                                        : Palette.mix(Palette.surface, Palette.ok, 0.10f);
            default: return Palette.warmSoft; }
    }
}
