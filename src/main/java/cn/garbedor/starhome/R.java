package cn.garbedor.starhome;

public final class R {
    public static final class xml { public static final int network_security_config = 0x7f040000; }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int AppThemeDark = 0x7f070001;
        /** theme used by the bottom-sheet dialogs */
        public static final int SheetTheme = 0x7f070002;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int channel_link = 0x7f060001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }
    public static final class drawable {
        public static final int ic_launcher_fg = 0x7f020000;
        public static final int ic_stat = 0x7f020001;
        public static final int logo = 0x7f020002;
    }
    public static final class color {
        public static final int bg_light = 0x7f050000;
        public static final int bg_dark  = 0x7f050001;
        public static final int brand    = 0x7f050002;
        public static final int ic_launcher_bg = 0x7f050003;
    }
    public static final class attr {}
}
