/*
 * A card view for one home entity: a clickable head row (tinted badge icon, name, status line,
 * right-hand value, chevron, optional switch) sits above a detail column that holds a brightness
 * or position slider, or a climate temperature stepper with mode chips. bind() fills the head from
 * an Entity and rebuilds the detail; each user intent leaves through the Actions callback from
 * setActions, which is null-checked at every call. Expansion is keyed by entity id in a static set
 * shared by all cards, so a new card bound to the same id opens expanded. toggleExpand flips that
 * set, rebuilds the detail and then fires onExpandChanged.
 */
package cn.garbedor.starhome;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/** One device card. Collapsed: icon + name + state + quick action + chevron. Expanded
 *  (by tapping the head of an expandable card) reveals the slider / +- / mode rows.
 *  Expand state is shared across cards via a static set. */
public class DeviceCard extends LinearLayout {

    /**
     * Receiver for user intents; the card reports them and changes no entity state itself, only
     * its own labels in the stepper and slider.
     */
    public interface Actions {
        void onToggle(Entity e, boolean on);
        void onBrightness(Entity e, int pct);
        void onPosition(Entity e, int pct);
        void onTemp(Entity e, double target);
        void onMode(Entity e, String mode);
        void onOpen(Entity e);
        void onLongPress(Entity e);
        void onExpandChanged();
    }

    /**
     * Entity ids whose cards are open; being static, entries outlive any card instance and are
     * removed only by toggleExpand.
     */
    private static final Set<String> EXPANDED = new HashSet<>();

    private final LinearLayout head;
    private final Ui.IconView icon;
    private final LinearLayout badge;
    private final TextView title, status, value;
    private final Ui.IconView chevron;
    private final Toggle toggle;
    private final LinearLayout detail;

    /**
     * Last entity passed to bind; null until the first bind.
     */
    private Entity entity;
    private Actions actions;

    /**
     * The view tree is built once here in a fixed child order (badge, texts, value, chevron,
     * toggle); bind only changes contents, colours and visibility.
     */
    public DeviceCard(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setBackground(Ui.round(Palette.surface, 20, Palette.stroke, 1));

        head = Ui.row(c);
        head.setPadding(Ui.dp(13), Ui.dp(11), Ui.dp(13), Ui.dp(11));
        head.setMinimumHeight(Ui.dp(66));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        badge = new LinearLayout(c);
        badge.setGravity(Gravity.CENTER);
        icon = new Ui.IconView(c, Ui.IconView.BULB, Palette.brand);
        badge.addView(icon, new LayoutParams(Ui.dp(21), Ui.dp(21)));
        head.addView(badge, new LayoutParams(Ui.dp(40), Ui.dp(40)));

        LinearLayout texts = Ui.column(c);
        title = Ui.text(c, "", 14.5f, Palette.ink, true);
        status = Ui.text(c, "", 11.5f, Palette.ink2, false);
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tp.topMargin = Ui.dp(3);
        texts.addView(title);
        texts.addView(status, tp);
        // Zero width with weight 1 lets the text column take the leftover width, pushing value,
        // chevron and toggle to the right edge.
        LayoutParams tlp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = Ui.dp(11);
        tlp.rightMargin = Ui.dp(8);
        head.addView(texts, tlp);

        value = Ui.text(c, "", 13f, Palette.ink2, true);
        head.addView(value);

        chevron = new Ui.IconView(c, Ui.IconView.DOWN, Palette.ink3);
        LayoutParams chp = new LayoutParams(Ui.dp(14), Ui.dp(14));
        chp.leftMargin = Ui.dp(6);
        head.addView(chevron, chp);

        toggle = new Toggle(c);
        toggle.setVisibility(GONE);
        LayoutParams tgp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tgp.leftMargin = Ui.dp(8);
        head.addView(toggle, tgp);

        detail = Ui.column(c);
        detail.setPadding(Ui.dp(13), 0, Ui.dp(13), Ui.dp(13));
        detail.setVisibility(GONE);
        addView(detail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setActions(Actions a) { this.actions = a; }
    public Entity entity() { return entity; }

    /**
     * Can be called again on the same card; every listener is replaced so its closure refers to
     * the newly bound entity, not a previous one.
     */
    public void bind(final Entity e) {
        this.entity = e;
        title.setText(e.name);
        status.setText(e.statusLine());
        // Unavailable entities are dimmed to half opacity but keep their click handlers.
        setAlpha(e.available ? 1f : 0.5f);

        // icon + tint by domain
        int glyphColor, badgeColor;
        // Climate is always accent-coloured regardless of state; lights and default domains switch
        // colours on isOn, e.g. a lit light gets a warm glyph on a warmSoft badge, an off one ink2
        // on surfaceAlt.
        switch (e.domain) {
            case "climate": glyphColor = Palette.accent; badgeColor = Palette.accentSoft; break;
            case "light": glyphColor = e.isOn() ? Palette.warm : Palette.ink2;
                          badgeColor = e.isOn() ? Palette.warmSoft : Palette.surfaceAlt; break;
            case "cover": case "scene": case "script": case "button":
                glyphColor = Palette.brand; badgeColor = Palette.brandSoft; break;
            default: glyphColor = e.isOn() ? Palette.brand : Palette.ink2;
                     badgeColor = e.isOn() ? Palette.brandSoft : Palette.surfaceAlt;
        }
        icon.setKind(e.iconKind(), glyphColor);
        badge.setBackground(Ui.round(badgeColor, 20));

        final boolean isButton = "button".equals(e.domain);
        // The switch appears only for toggleable non-button entities that HomePage.isBed does not
        // match.
        boolean showToggle = !isButton && e.isToggleable() && !HomePage.isBed(e);
        toggle.setVisibility(showToggle ? VISIBLE : GONE);
        if (showToggle) {
            toggle.setChecked(e.isOn());
            toggle.setOnChange(new Toggle.OnChange() {
                @Override public void onChanged(boolean on) {
                    if (actions != null) actions.onToggle(e, on);
                }
            });
        }

        final boolean expandable = isExpandable(e);
        chevron.setVisibility(expandable ? VISIBLE : GONE);
        // The chevron switches between two icon kinds according to whether this id is in the
        // expanded set.
        chevron.setKind(EXPANDED.contains(e.id) ? Ui.IconView.DOWN : Ui.IconView.CHEVRON, Palette.ink3);
        // Buttons show a fixed action label in the value slot instead of a state-derived value.
        if (isButton) value.setText("执行");
        else value.setText(rightValue(e));

        // Tap routing: a button opens; a collapsed expandable card expands; an expanded one opens,
        // but with no Actions set it collapses instead; anything else opens.
        head.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (isButton) {
                    if (actions != null) actions.onOpen(e);
                } else if (expandable) {
                    // tapping an already-expanded card opens it; otherwise expand
                    if (EXPANDED.contains(e.id) && actions != null) actions.onOpen(e);
                    else toggleExpand(e);
                } else if (actions != null) actions.onOpen(e);
            }
        });
        head.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                if (actions != null) actions.onLongPress(e);
                // Returning true consumes the long press so the click handler does not also run.
                return true;
            }
        });

        // Detail is built open only if the entity is expandable and its id is in the set; a stale
        // id for a non-expandable entity yields no detail.
        buildDetail(e, expandable && EXPANDED.contains(e.id));
    }

    /**
     * Flips membership, then refreshes chevron and detail from the new state before notifying the
     * host, so the host sees the card already resized.
     */
    private void toggleExpand(Entity e) {
        if (EXPANDED.contains(e.id)) EXPANDED.remove(e.id);
        else EXPANDED.add(e.id);
        chevron.setKind(EXPANDED.contains(e.id) ? Ui.IconView.DOWN : Ui.IconView.CHEVRON, Palette.ink3);
        buildDetail(e, EXPANDED.contains(e.id));
        if (actions != null) actions.onExpandChanged();
    }

    /**
     * Climate always expands, lights only with brightness support, covers only with position
     * support; null and all other domains do not.
     */
    public static boolean isExpandable(Entity e) {
        if (e == null) return false;
        if ("climate".equals(e.domain)) return true;
        if ("light".equals(e.domain)) return e.supportsBrightness();
        if ("cover".equals(e.domain)) return e.supportsPosition();
        return false;
    }

    /**
     * Clears the column first so repeated rebuilds never stack rows, and returns early after
     * hiding it when closed.
     */
    private void buildDetail(final Entity e, boolean open) {
        detail.removeAllViews();
        detail.setVisibility(open ? VISIBLE : GONE);
        if (!open) return;
        Context c = getContext();

        if ("light".equals(e.domain)) {
            // Lights get preset chips for 10, 50 and 100 percent; the label shows the current
            // brightness.
            detail.addView(sliderRow(e.brightness(),
                new int[]{10, 50, 100}, e.brightness() + "%", new OnSeek() {
                    @Override public void onValue(int v) {
                        if (actions != null) actions.onBrightness(e, v);
                    }
                }));
        } else if ("cover".equals(e.domain)) {
            // Covers get the slider without preset chips.
            detail.addView(sliderRow(e.position(),
                null, e.position() + "%", new OnSeek() {
                    @Override public void onValue(int v) {
                        if (actions != null) actions.onPosition(e, v);
                    }
                }));
        } else if ("climate".equals(e.domain)) {
            // large ° +- stepper
            LinearLayout stepper = Ui.row(c);
            TextView minus = stepButton("−");
            final TextView temp = Ui.text(c, Entity.fmt1(e.targetTemp()) + "°", 22, Palette.ink, true);
            temp.setGravity(Gravity.CENTER);
            TextView plus = stepButton("+");
            stepper.addView(minus, new LayoutParams(Ui.dp(40), Ui.dp(40)));
            stepper.addView(temp, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
            stepper.addView(plus, new LayoutParams(Ui.dp(40), Ui.dp(40)));
            detail.addView(stepper);
            minus.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // Each tap starts from the entity's target, not the shown text: target 22,
                    // step 0.5, min 16 gives 21.5, and further taps send 21.5 again until a rebind
                    // brings a new target.
                    double nt = Math.max(e.minTemp(), e.targetTemp() - e.tempStep());
                    temp.setText(Entity.fmt1(nt) + "°");
                    if (actions != null) actions.onTemp(e, nt);
                }
            });
            plus.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // Clamped at the maximum, e.g. target 29.5, step 1, max 30 gives 30.
                    double nt = Math.min(e.maxTemp(), e.targetTemp() + e.tempStep());
                    temp.setText(Entity.fmt1(nt) + "°");
                    if (actions != null) actions.onTemp(e, nt);
                }
            });

            // hvac mode row
            LinearLayout rowm = Ui.row(c);
            rowm.setPadding(0, Ui.dp(8), 0, 0);
            for (final String m : e.hvacModes()) {
                // At most five mode chips are shown; further modes are dropped.
                if (rowm.getChildCount() >= 5) break;
                // A chip is highlighted when its mode string equals the entity's current state.
                boolean active = m.equals(e.state);
                TextView chip = Ui.text(c, Entity.modeLabel(m), 12f,
                    active ? Palette.accent : Palette.ink2, active);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(0, Ui.dp(7), 0, Ui.dp(7));
                chip.setBackground(active ? Ui.round(Palette.accentSoft, 12) : Ui.round(Palette.surfaceAlt, 12));
                chip.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        if (actions != null) actions.onMode(e, m);
                    }
                });
                // Equal weights split the row width evenly among the chips.
                LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                lp.rightMargin = Ui.dp(6);
                rowm.addView(chip, lp);
            }
            detail.addView(rowm);
        }
    }

    private interface OnSeek { void onValue(int v); }

    /**
     * Builds a label row (with optional preset chips) above a 0 to 100 SeekBar; cb receives the
     * chosen percentage.
     */
    private View sliderRow(int value, int[] presets, String label, final OnSeek cb) {
        Context c = getContext();
        LinearLayout col = Ui.column(c);
        LinearLayout r = Ui.row(c);
        final TextView pctText = Ui.text(c, label, 11.5f, Palette.ink2, true);
        r.addView(pctText, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        if (presets != null) {
            for (final int p : presets) {
                final TextView ch = Ui.text(c, p + "%", 11f, Palette.ink2, false);
                ch.setPadding(Ui.dp(8), Ui.dp(3), Ui.dp(8), Ui.dp(3));
                ch.setBackground(Ui.round(Palette.surfaceAlt, 100));
                ch.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        // Values are floored at 1; the light presets are all at least 10, so they
                        // pass through unchanged.
                        if (cb != null) cb.onValue(Math.max(1, p));
                    }
                });
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = Ui.dp(6);
                r.addView(ch, lp);
            }
        }
        col.addView(r);
        SeekBar bar = new SeekBar(c);
        bar.setMax(100);
        // Out-of-range input is clamped, e.g. 130 shows as 100 and -5 as 0.
        bar.setProgress(Math.max(0, Math.min(100, value)));
        // Colour lists map the enabled state to the first colour and every other state to the
        // second.
        android.content.res.ColorStateList tint = new android.content.res.ColorStateList(
            new int[][]{{android.R.attr.state_enabled}, {}},
            new int[]{Palette.brand, Palette.surfaceAlt});
        bar.setProgressTintList(tint);
        bar.setProgressBackgroundTintList(new android.content.res.ColorStateList(
            new int[][]{{android.R.attr.state_enabled}, {}},
            new int[]{Palette.surfaceAlt, Palette.surfaceAlt}));
        bar.setThumbTintList(new android.content.res.ColorStateList(
            new int[][]{{android.R.attr.state_enabled}, {}},
            new int[]{Palette.brand, Palette.brand}));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Only user drags update the label; programmatic changes and preset taps leave it
                // as is.
                if (fromUser) pctText.setText(p + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // The value is sent once on release rather than during the drag, and a drag to 0
                // is sent as 1.
                if (cb != null) cb.onValue(Math.max(1, sb.getProgress()));
            }
        });
        LayoutParams bp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.dp(2);
        col.addView(bar, bp);
        return col;
    }

    /**
     * Square-ish step button used for the climate minus and plus controls.
     */
    private TextView stepButton(String t) {
        TextView b = Ui.text(getContext(), t, 18f, Palette.ink, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(Palette.surfaceAlt, 14));
        return b;
    }

    /**
     * Lets other code query the shared expanded set by id without a card instance.
     */
    public static boolean isExpanded(String id) { return EXPANDED.contains(id); }

    /**
     * Right-hand value text: a lit dimmable light at 80 shows "80%", an off light shows nothing, a
     * climate entity whose state is "off" shows a fixed off label, else its target plus a degree
     * sign, and a cover with position support shows its position like "40%".
     */
    private static String rightValue(Entity e) {
        switch (e.domain) {
            case "light":
                return (e.isOn() && e.supportsBrightness()) ? (e.brightness() + "%") : "";
            case "climate":
                return "off".equals(e.state) ? "关" : (Entity.fmt1(e.targetTemp()) + "°");
            case "cover":
                return e.supportsPosition() ? (e.position() + "%") : "";
            default: return "";
        }
    }
}
