package cn.melbevik.customtheme;

public final class R {
    private R() {}

    public static final class style {
        public static int UnityAppCompatTheme = 0x7f0e0116;

        private style() {}
    }
}
