package com.quanemex.osrsoracle;

/**
 * Resource IDs — same shape as the aapt-generated R class.
 */
public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0000;
        public static int Consent = 0x7f0d0001;
    }

    public static final class color {
        private color() {}
        public static int paper = 0x7f040007;
        public static int ink   = 0x7f040004;
    }

    public static final class drawable {
        private drawable() {}
        public static int attention_mark = 0x7f060000;
        public static int logo = 0x7f06000a;
        public static int logo_bright = 0x7f06000b;
        public static int ic_compass = 0x7f060007;
        public static int ic_launcher_fg = 0x7f060008;
        public static int ic_launcher_mono = 0x7f060009;
    }

    public static final class font {
        private font() {}
        public static int inter = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }
}
