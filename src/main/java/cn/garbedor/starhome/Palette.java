/*
 * Holds the current color scheme in mutable static fields that apply() overwrites from one of two
 * fixed sets. Views read these fields when they are built, so views that already exist keep their
 * old colors until they are rebuilt. Before the first apply() every color is 0. alpha() and mix()
 * derive new colors from existing ones without touching the fields.
 */
package cn.garbedor.starhome;

import android.graphics.Color;

/**
 * 界面配色。
 * 颜色字段在 apply() 时切换，界面通过 Palette.* 读取最新值。
 */
public final class Palette {

    // 基础
    public static int bg;          // 页面底色
    public static int surface;     // 卡片
    public static int surfaceAlt;  // 卡片内次级面
    public static int stroke;      // 轮廓线
    public static int ink;         // 主文字
    public static int ink2;        // 次文字
    public static int ink3;        // 弱文字
    // 语义
    public static int brand;       // 主品牌色
    public static int brandSoft;   // 品牌浅底
    public static int accent;
    public static int accentSoft;
    public static int warm;
    public static int warmSoft;
    public static int off;         // 关闭态
    public static int danger;      // 危险
    public static int dangerSoft;
    public static int ok;

    /**
     * Mirrors the last argument passed to apply().
     */
    public static boolean dark;

    private Palette() {}

    /**
     * Both branches assign every color field, so switching schemes never leaves a value from the
     * other set behind.
     */
    public static void apply(boolean isDark) {
        dark = isDark;
        if (isDark) {
            bg          = 0xFF12100E;
            surface     = 0xFF1D1815;
            surfaceAlt  = 0xFF272019;
            stroke      = 0xFF332A22;
            ink         = 0xFFF4ECE3;
            ink2        = 0xFFA2948A;
            ink3        = 0xFF6E6257;
            brand       = 0xFFD9AE8A;
            brandSoft   = 0xFF35271D;
            accent      = 0xFF6CB9E8;
            accentSoft  = 0xFF1A3341;
            warm        = 0xFFE9B173;
            warmSoft    = 0xFF3B2B1C;
            off         = 0xFF6A6058;
            danger      = 0xFFE07A74;
            dangerSoft  = 0xFF3B2422;
            ok          = 0xFF87C083;
        } else {
            bg          = 0xFFFAF6F1;
            surface     = 0xFFFFFFFF;
            surfaceAlt  = 0xFFF3EBE2;
            stroke      = 0xFFEDE2D6;
            ink         = 0xFF2B1F17;
            ink2        = 0xFF7C6B5C;
            ink3        = 0xFFB3A697;
            brand       = 0xFF6B4A34;
            brandSoft   = 0xFFF1E3D5;
            accent      = 0xFF3E9BD4;
            accentSoft  = 0xFFE4F1F9;
            warm        = 0xFFD9974E;
            warmSoft    = 0xFFFBEFE0;
            off         = 0xFFC9BEB3;
            danger      = 0xFFC0554F;
            dangerSoft  = 0xFFFBE9E7;
            ok          = 0xFF6AA566;
        }
    }

    /** 按系数（0..1）缩放颜色透明度。 */
    public static int alpha(int color, float a) {
        // The existing alpha is scaled, not replaced: a fully opaque color (255) at a = 0.5 gives
        // round(127.5) = 128.
        int al = Math.round(Color.alpha(color) * a);
        return Color.argb(al, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Interpolates each RGB channel linearly: t = 0 yields c1, t = 1 yields c2. Red 100 against
     * 200 at t = 0.25 gives 100 + 100 × 0.25 = 125. Color.rgb makes the result fully opaque, so
     * any input alpha is discarded.
     */
    public static int mix(int c1, int c2, float t) {
        int r = Math.round(Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t);
        int g = Math.round(Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t);
        int b = Math.round(Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t);
        return Color.rgb(r, g, b);
    }
}
