package tv.elvirex.testvpn;

public final class R {
    public static final class drawable {
        public static final int adaptive_art = 0x7f010000;
        public static final int banner = 0x7f010001;
        public static final int elvirex = 0x7f010002;
        public static final int power_button = 0x7f010003;
        public static final int settings_gear = 0x7f010004;
        public static final int subscription_icon = 0x7f010005;
        public static final int tv_cover = 0x7f010006;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
}
