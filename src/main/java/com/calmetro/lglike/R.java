package com.calmetro.lglike;

public final class R {
    private R() {}

    public static final class color {
        public static int kdd_launcher_background = 0x7f020005;

        private color() {}
    }

    public static final class drawable {
        public static int kdd_banner = 0x7f040006;
        public static int kdd_banner_inset = 0x7f040007;
        public static int kdd_icon = 0x7f040008;
        public static int kdd_icon_foreground = 0x7f040009;
        public static int kdd_icon_inset = 0x7f04000a;
        public static int kdd_medallion = 0x7f04000b;

        private drawable() {}
    }

    public static final class xml {
        public static int apk_paths = 0x7f0b0000;

        private xml() {}
    }
}
