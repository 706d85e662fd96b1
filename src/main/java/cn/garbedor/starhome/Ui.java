/*
 * Builds the app's views in code from dp-based sizes, rounded GradientDrawable backgrounds, ripple
 * feedback and line-art icons. Each size helper goes through dp, which multiplies by the shared
 * static density, so init should run before anything is built. The factories return views that
 * already carry LinearLayout params, so they can be added straight to the column and row layouts
 * made here, and setMargins can then adjust them. IconView draws each glyph as strokes on a
 * 24-unit grid, scaled to fit its bounds.
 */
package cn.garbedor.starhome;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {
    /**
     * Display density shared by every dp conversion; until init runs, dp multiplies by this
     * default of 2.
     */
    public static float density = 2;

    private Ui() {
    }

    /**
     * Call once with any Context before building views, because every later dp result depends on
     * the density read here.
     */
    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts dp to whole pixels by rounding, so 12 dp at density 2.75 gives round(33.0) = 33 px,
     * and 0.2 dp at density 2 gives round(0.4) = 0.
     */
    public static int dp(float value) {
        return Math.round(value * density);
    }

    /**
     * The radius is given in dp and applied to all four corners.
     */
    public static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dp(radiusDp));
        return gd;
    }

    /**
     * Math.max keeps the border at least 1 px even when rounding would make it 0, as with 0.2 dp
     * at density 2.
     */
    public static GradientDrawable round(int color, float radiusDp, int stroke, float widthDp) {
        GradientDrawable gd = round(color, radiusDp);
        gd.setStroke(Math.max(1, dp(widthDp)), stroke);
        return gd;
    }

    /**
     * Rounds only the top corners: the eight radii are x/y pairs for top-left, top-right,
     * bottom-right and bottom-left, and the last two pairs are 0.
     */
    public static GradientDrawable roundTop(int color, float radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        float r = dp(radiusDp);
        gd.setCornerRadii(new float[] {r, r, r, r, 0, 0, 0, 0});
        return gd;
    }

    /**
     * A stroke value of 0 selects a plain rounded fill; any other value adds a 1 dp border in that
     * color. The ripple color is whatever Palette.alpha returns for Palette.ink and .10f, and the
     * ripple draws over the rounded base, which stays the visible background.
     */
    public static View pressable(View view, int fill, float radiusDp, int stroke) {
        GradientDrawable base = stroke == 0 ? round(fill, radiusDp) : round(fill, radiusDp, stroke, 1);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Palette.alpha(Palette.ink, .10f)), base, null));
        return view;
    }

    /**
     * Text size is in sp, so it follows the user's font scale. The bold flag switches to the
     * sans-serif-medium family rather than a bold style.
     */
    public static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Turning off font padding removes the extra space above and below the glyphs, so the
        // view's height follows the text size and padding more closely.
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Non-bold shortcut for text.
     */
    public static TextView label(Context context, String value, float sp, int color) {
        return text(context, value, sp, color, false);
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Children are centered vertically, so icons and text of different heights line up in a row.
     */
    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Width and height are raw pixels or the LayoutParams constants such as MATCH_PARENT; callers
     * convert dp with dp first.
     */
    public static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams lp(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    /**
     * Empty vertical spacer: full width and heightDp tall.
     */
    public static View space(Context context, int heightDp) {
        View view = new View(context);
        view.setLayoutParams(lp(MATCH_PARENT, dp(heightDp)));
        return view;
    }

    /**
     * Empty horizontal spacer, widthDp wide and 1 px tall.
     */
    public static View hGap(Context context, int widthDp) {
        View view = new View(context);
        view.setLayoutParams(lp(dp(widthDp), 1));
        return view;
    }

    public static View divider(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Palette.stroke);
        // At least 1 px thick: 0.7 dp at density 1 rounds to 1, while at density 3 it gives
        // round(2.1) = 2.
        view.setLayoutParams(lp(MATCH_PARENT, Math.max(1, dp(.7f))));
        return view;
    }

    /**
     * Centers an icon in a circle: a radius of half the size turns the square background into a
     * circle, so sizeDp 40 gives a 20 dp radius on a 40 dp square. The icon is sized iconDp square
     * inside it.
     */
    public static LinearLayout iconBadge(Context context, int fill, int glyph, int iconColor, int sizeDp, int iconDp) {
        LinearLayout badge = new LinearLayout(context);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(round(fill, sizeDp / 2f));
        IconView icon = new IconView(context, glyph, iconColor);
        badge.addView(icon, lp(dp(iconDp), dp(iconDp)));
        badge.setLayoutParams(lp(dp(sizeDp), dp(sizeDp)));
        return badge;
    }

    /**
     * Bold 11.5 sp label with 9 dp side padding and 4 dp top and bottom padding.
     */
    public static TextView pill(Context context, String value, int fill, int textColor) {
        TextView pill = text(context, value, 11.5f, textColor, true);
        // 100 dp is more than half the pill's height, so both ends draw as full semicircles.
        pill.setBackground(round(fill, 100));
        pill.setPadding(dp(9), dp(4), dp(9), dp(4));
        pill.setGravity(Gravity.CENTER);
        return pill;
    }

    /**
     * A filled circle sizeDp across.
     */
    public static View dot(Context context, int color, int sizeDp) {
        View dot = new View(context);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        dot.setBackground(gd);
        dot.setLayoutParams(lp(dp(sizeDp), dp(sizeDp)));
        return dot;
    }

    /**
     * Arguments are in dp. The margins are written into the view's current params, so call this
     * after the params are set, for example on a view from this class's builders. If the params
     * are missing or have no margins, nothing changes.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(dp(left), dp(top), dp(right), dp(bottom));
        }
    }

    /**
     * Same rule as setMargins, but only the top margin changes and the others keep their values.
     */
    public static void setTopMargin(View view, int top) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = dp(top);
        }
    }

    /**
     * Sets top and bottom padding to the system bar insets, keeps left and right padding, and
     * replaces any earlier top or bottom padding and any earlier insets listener on the view.
     */
    public static void padForSystemBars(View target) {
        target.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int top;
                int bottom;
                // API 30 and above read the insets by type; older releases fall back to the system
                // window inset getters.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets values = insets.getInsets(WindowInsets.Type.systemBars());
                    top = values.top;
                    bottom = values.bottom;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
                // The insets are returned unchanged, so child views still receive them.
                return insets;
            }
        });
    }

    /**
     * The constants select which glyph drawKind draws; any other value draws a plain circle.
     */
    public static final class IconView extends View {
        public static final int HOME = 1;
        public static final int ROOMS = 2;
        public static final int SCENE = 3;
        public static final int USER = 4;
        public static final int BED = 5;
        public static final int BULB = 6;
        public static final int POWER = 7;
        public static final int SNOW = 8;
        public static final int CURTAIN = 9;
        public static final int FAN = 10;
        public static final int PLUG = 11;
        public static final int CAT = 12;
        public static final int CHEVRON = 13;
        public static final int PLUS = 14;
        public static final int MINUS = 15;
        public static final int MOON = 16;
        public static final int SUN = 17;
        public static final int WIFI = 18;
        public static final int LOCK = 19;
        public static final int PLAY = 20;
        public static final int STOP = 21;
        public static final int UP = 22;
        public static final int DOWN = 23;
        public static final int CHECK = 24;
        public static final int DOTS = 25;
        public static final int CLOSE = 26;
        public static final int HEAT = 27;
        public static final int DROP = 28;
        public static final int ROBOT = 29;
        public static final int MIC = 30;

        /**
         * One Paint and one Path are reused on every draw instead of being allocated each frame.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int kind;
        private int color;

        /**
         * All glyphs are stroked outlines with round caps and joins. The color is stored and also
         * applied to the paint again in each onDraw.
         */
        public IconView(Context context, int kind, int color) {
            super(context);
            this.kind = kind;
            this.color = color;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
        }

        /**
         * Swaps both glyph and color, then invalidates so the view redraws.
         */
        public void setKind(int kind, int color) {
            this.kind = kind;
            this.color = color;
            invalidate();
        }

        public void setColor(int color) {
            this.color = color;
            invalidate();
        }

        /**
         * Glyph coordinates are on a 24 x 24 grid. The grid is scaled to the smaller side and
         * centered along the longer side. For example, a 48 x 30 px view gives size 30, scale 1.25
         * and a 9 px horizontal offset.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float size = Math.min(w, h);
            float scale = size / 24f;
            paint.setColor(color);
            // The width is worked out in pixels and divided by the scale the canvas applies next.
            // At density 2 with size 48, the width is max(2, 4.08) = 4.08 px, set as 2.04 on the
            // 2x canvas.
            paint.setStrokeWidth(Math.max(dp(1.2f), size * .085f) / scale);
            // save and restore keep the translate and scale from leaking into later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate((w - size) / 2f, (h - size) / 2f);
            canvas.scale(scale, scale);
            drawKind(canvas);
            canvas.restore();
        }

        private void drawKind(Canvas canvas) {
            // The shared path may still hold the last frame's contours, so it is cleared first;
            // cases that draw several shapes clear it again between them.
            path.reset();
            switch (kind) {
                case HOME:
                    path.moveTo(3.6f, 10.4f); path.lineTo(12f, 3.4f); path.lineTo(20.4f, 10.4f); path.lineTo(20.4f, 20f); path.lineTo(3.6f, 20f); path.close(); canvas.drawPath(path, paint); break;
                case ROOMS:
                    rect(canvas, 3.5f, 3.5f, 10.5f, 10.5f); rect(canvas, 13.5f, 3.5f, 20.5f, 10.5f); rect(canvas, 3.5f, 13.5f, 10.5f, 20.5f); rect(canvas, 13.5f, 13.5f, 20.5f, 20.5f); break;
                case SCENE:
                    star(canvas, 12f, 11.5f, 5.2f); break;
                case USER:
                    canvas.drawCircle(12f, 8.4f, 3.9f, paint); path.moveTo(4.6f, 20.4f); path.addArc(new RectF(4.6f, 12.6f, 19.4f, 26.4f), 180, 180); canvas.drawPath(path, paint); break;
                case BED:
                    path.moveTo(3f, 19.5f); path.lineTo(3f, 12f); path.lineTo(21f, 12f); path.lineTo(21f, 19.5f); canvas.drawPath(path, paint); canvas.drawLine(3f, 8.6f, 3f, 12f, paint); rect(canvas, 5.2f, 8.4f, 10.4f, 12f); break;
                case BULB:
                    canvas.drawCircle(12f, 10.2f, 5.4f, paint); canvas.drawLine(9.6f, 18.2f, 14.4f, 18.2f, paint); canvas.drawLine(10.6f, 21f, 13.4f, 21f, paint); break;
                case POWER:
                    // The arc starts at -60° and sweeps 300°, leaving a 60° gap centered at the
                    // top (270°) where the vertical stroke is drawn.
                    path.addArc(new RectF(4.4f, 4.4f, 19.6f, 19.6f), -60, 300); canvas.drawPath(path, paint); canvas.drawLine(12f, 2.8f, 12f, 11.2f, paint); break;
                case SNOW:
                    canvas.drawLine(12f, 3f, 12f, 21f, paint); canvas.drawLine(4.2f, 7.5f, 19.8f, 16.5f, paint); canvas.drawLine(19.8f, 7.5f, 4.2f, 16.5f, paint); break;
                case CURTAIN:
                    canvas.drawLine(3f, 4.6f, 21f, 4.6f, paint); path.moveTo(6.4f, 4.6f); path.lineTo(6.4f, 20.4f); path.moveTo(17.6f, 4.6f); path.lineTo(17.6f, 20.4f); canvas.drawPath(path, paint); canvas.drawLine(6.4f, 20.4f, 11.4f, 20.4f, paint); canvas.drawLine(12.6f, 20.4f, 17.6f, 20.4f, paint); break;
                case FAN:
                    // Three 90° blades spaced 120° apart: i = 0 covers -90° to 0°, i = 1 covers
                    // 30° to 120°, and i = 2 covers 150° to 240°.
                    for (int i = 0; i < 3; i++) {
                        path.reset();
                        path.moveTo(12f, 12f);
                        path.addArc(new RectF(6.2f, 6.2f, 17.8f, 17.8f), -90 + i * 120, 90);
                        canvas.drawPath(path, paint);
                    }
                    canvas.drawCircle(12f, 12f, 1.5f, paint);
                    break;
                case PLUG:
                    rect(canvas, 6.5f, 8.5f, 17.5f, 20.5f); canvas.drawLine(10f, 3.4f, 10f, 8.5f, paint); canvas.drawLine(14f, 3.4f, 14f, 8.5f, paint); canvas.drawLine(12f, 13f, 12f, 16.5f, paint); break;
                case CAT:
                    // With round caps, drawPoint draws each eye as a dot whose diameter equals the
                    // stroke width.
                    path.moveTo(5.4f, 9.6f); path.lineTo(6.2f, 3.6f); path.lineTo(10.4f, 6.4f); path.lineTo(13.6f, 6.4f); path.lineTo(17.8f, 3.6f); path.lineTo(18.6f, 9.6f); canvas.drawPath(path, paint); path.reset(); path.addArc(new RectF(5.4f, 6.6f, 18.6f, 21.4f), 180f, 180f); canvas.drawPath(path, paint); canvas.drawPoint(9.9f, 13.2f, paint); canvas.drawPoint(14.1f, 13.2f, paint); break;
                case CHEVRON:
                    path.moveTo(9.6f, 5f); path.lineTo(16.6f, 12f); path.lineTo(9.6f, 19f); canvas.drawPath(path, paint); break;
                case PLUS:
                    canvas.drawLine(12f, 5f, 12f, 19f, paint); canvas.drawLine(5f, 12f, 19f, 12f, paint); break;
                case MINUS:
                    canvas.drawLine(5f, 12f, 19f, 12f, paint); break;
                case MOON:
                    // The 250° sweep from 55° leaves the 110° gap centered on the right side (0°),
                    // which gives a crescent.
                    path.addArc(new RectF(3.8f, 3f, 19.6f, 21f), 55f, 250f); canvas.drawPath(path, paint); break;
                case SUN:
                    // Eight rays at 45° steps, each running from radius 7.2 to 9.6 around the
                    // center. For example, i = 0 draws from (19.2, 12) to (21.6, 12).
                    canvas.drawCircle(12f, 12f, 4.6f, paint); for (int i = 0; i < 8; i++) { double a = Math.toRadians(i * 45); canvas.drawLine((float) (12 + Math.cos(a) * 7.2f), (float) (12 + Math.sin(a) * 7.2f), (float) (12 + Math.cos(a) * 9.6f), (float) (12 + Math.sin(a) * 9.6f), paint); } break;
                case WIFI:
                    // Both arcs run from 205° to 335°, which is centered on the top (270°) because
                    // y grows downward. The dot below them forms the base of the signal.
                    path.addArc(new RectF(3.6f, 5.6f, 20.4f, 15.2f), 205, 130); canvas.drawPath(path, paint); path.reset(); path.addArc(new RectF(7.2f, 9.4f, 16.8f, 17.4f), 205, 130); canvas.drawPath(path, paint); canvas.drawCircle(12f, 18.4f, 1.3f, paint); break;
                case LOCK:
                    rect(canvas, 5.4f, 10.4f, 18.6f, 20.6f); path.addArc(new RectF(8.2f, 3.4f, 15.8f, 12.4f), 180, 180); canvas.drawPath(path, paint); break;
                case PLAY:
                    path.moveTo(8f, 5.2f); path.lineTo(18.4f, 12f); path.lineTo(8f, 18.8f); path.close(); canvas.drawPath(path, paint); break;
                case STOP:
                    rect(canvas, 7f, 7f, 17f, 17f); break;
                case UP:
                    path.moveTo(6f, 14.4f); path.lineTo(12f, 8.4f); path.lineTo(18f, 14.4f); canvas.drawPath(path, paint); break;
                case DOWN:
                    path.moveTo(6f, 9.6f); path.lineTo(12f, 15.6f); path.lineTo(18f, 9.6f); canvas.drawPath(path, paint); break;
                case CHECK:
                    path.moveTo(5.2f, 12.6f); path.lineTo(10f, 17.2f); path.lineTo(19f, 7f); canvas.drawPath(path, paint); break;
                case DOTS:
                    canvas.drawCircle(12f, 5.6f, 1.5f, paint); canvas.drawCircle(12f, 12f, 1.5f, paint); canvas.drawCircle(12f, 18.4f, 1.5f, paint); break;
                case CLOSE:
                    canvas.drawLine(6f, 6f, 18f, 18f, paint); canvas.drawLine(18f, 6f, 6f, 18f, paint); break;
                case HEAT:
                    path.moveTo(12f, 3.4f); path.cubicTo(16.6f, 8f, 17.4f, 10.4f, 17.4f, 13.4f); path.cubicTo(17.4f, 17f, 15f, 20.2f, 12f, 20.2f); path.cubicTo(9f, 20.2f, 6.6f, 17f, 6.6f, 13.4f); path.cubicTo(6.6f, 10.4f, 7.4f, 8f, 12f, 3.4f); canvas.drawPath(path, paint); break;
                case DROP:
                    path.moveTo(12f, 3.4f); path.cubicTo(16.8f, 9.4f, 17.6f, 12f, 17.6f, 14.2f); path.cubicTo(17.6f, 17.9f, 15.1f, 20.6f, 12f, 20.6f); path.cubicTo(8.9f, 20.6f, 6.4f, 17.9f, 6.4f, 14.2f); path.cubicTo(6.4f, 12f, 7.2f, 9.4f, 12f, 3.4f); canvas.drawPath(path, paint); break;
                case ROBOT:
                    canvas.drawCircle(12f, 12f, 8.4f, paint); canvas.drawCircle(12f, 12f, 3.2f, paint); canvas.drawLine(12f, 3.6f, 12f, 5.4f, paint); break;
                case MIC:
                    // An arc from 0° to 180° is the lower half of its oval, since angles turn
                    // clockwise with y pointing down.
                    path.addRoundRect(new RectF(9f, 2.8f, 15f, 13.2f), 3f, 3f, Path.Direction.CW); canvas.drawPath(path, paint); path.reset(); path.addArc(new RectF(5.6f, 8.4f, 18.4f, 19.2f), 0f, 180f); canvas.drawPath(path, paint); canvas.drawLine(12f, 19.2f, 12f, 21.6f, paint); break;
                default:
                    canvas.drawCircle(12f, 12f, 7f, paint); break;
            }
        }

        /**
         * Corner radius 2.4 is in grid units, so it scales with the icon.
         */
        private void rect(Canvas canvas, float l, float t, float r, float b) {
            canvas.drawRoundRect(new RectF(l, t, r, b), 2.4f, 2.4f, paint);
        }

        /**
         * Four-point star: each quad curve runs between two tips and bends through a control point
         * 0.28 r from the center. With SCENE's r = 5.2, the first curve goes from (12, 6.3)
         * through about (13.46, 10.04) to (17.2, 11.5). It uses its own Path, so the shared path
         * is left as it was.
         */
        private void star(Canvas canvas, float cx, float cy, float r) {
            Path star = new Path();
            star.moveTo(cx, cy - r);
            star.quadTo(cx + r * .28f, cy - r * .28f, cx + r, cy);
            star.quadTo(cx + r * .28f, cy + r * .28f, cx, cy + r);
            star.quadTo(cx - r * .28f, cy + r * .28f, cx - r, cy);
            star.quadTo(cx - r * .28f, cy - r * .28f, cx, cy - r);
            star.close();
            canvas.drawPath(star, paint);
        }
    }
}
