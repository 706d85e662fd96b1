/*
 * Draws a pill switch whose fill colour and knob position both come from pos, a value from 0 to 1
 * that setChecked either snaps or animates. Taps go through performClick, which flips the state,
 * animates it and notifies the OnChange listener.
 */
package cn.garbedor.starhome;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 自绘的胶囊开关。打开时底色过渡到 Palette.warm，关闭时退到中性色。
 */
public class Toggle extends View {

    public interface OnChange { void onChanged(boolean on); }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private OnChange listener;
    private boolean checked;
    private float pos;        // 0 关闭，1 打开，动画过程中落在中间
    private boolean touching;
    private ValueAnimator animator;  // 最近一次动画；再次 setChecked 时先取消

    public Toggle(Context c) {
        super(c);
        setClickable(true);
    }

    public void setOnChange(OnChange l) { listener = l; }
    public boolean isChecked() { return checked; }

    public void setChecked(boolean on) { setChecked(on, false); }

    public void setChecked(boolean on, boolean anim) {
        // When the state is unchanged and there is no animation, pos just snaps, which also
        // settles a half-finished animation; otherwise the new state is stored first. A running
        // animation is cancelled either way, so it cannot move the knob afterwards.
        if (animator != null) animator.cancel();
        if (checked == on && !anim) {
            pos = on ? 1f : 0f; invalidate(); return;
        }
        checked = on;
        if (anim) {
            // The animation starts from the current pos, so a reversal midway continues from where
            // the knob is.
            ValueAnimator va = animator = ValueAnimator.ofFloat(pos, on ? 1f : 0f);
            va.setDuration(180);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    pos = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            va.start();
        } else {
            pos = on ? 1f : 0f;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        // Defaults to 46×28dp, limited by the parent's measure spec.
        setMeasuredDimension(resolveSize(Ui.dp(46), ws), resolveSize(Ui.dp(28), hs));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float radius = h / 2f;

        r.set(0, 0, w, h);
        int off = Palette.dark ? 0xFF3A322C : 0xFFE2D8CD;
        int on = Palette.warm;
        p.setColor(Palette.mix(off, on, pos));
        canvas.drawRoundRect(r, radius, radius, p);

        float knob = radius - Ui.dp(3);
        // The knob centre travels from radius to w−radius. At the default size the radius is 14dp,
        // so the centre moves from 14dp to 32dp, and the knob radius is 11dp.
        float cx = radius + (w - 2f * radius) * pos;
        p.setColor(0x33000000);
        canvas.drawCircle(cx, radius + Ui.dp(1), knob, p);   // 滑块下方的阴影
        p.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, radius, knob, p);
    }

    @Override
    public boolean performClick() {
        // The state flips before the animation and the listener, so the listener gets the new
        // value; super.performClick still dispatches any OnClickListener.
        checked = !checked;
        setChecked(checked, true);
        if (listener != null) listener.onChanged(checked);
        return super.performClick();
    }
}
