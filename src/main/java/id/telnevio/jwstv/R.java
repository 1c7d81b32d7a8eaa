package id.telnevio.jwstv;

public final class R {
    private R() { }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() { }
    }

    public static final class style {
        public static int BasmallaStartupTheme = 0x7f0a0000;
        private style() { }
    }
}
