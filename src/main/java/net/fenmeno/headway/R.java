package net.fenmeno.headway;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bg = 2131034115;
        public static int ic_bus = 2131034116;
        public static int ic_fg = 2131034123;
        public static int widget_bg = 2131034157;

        private drawable() {}
    }

    public static final class id {
        public static int w_foot = 2131099728;
        public static int w_lines = 2131099729;
        public static int w_root = 2131099730;
        public static int w_title = 2131099731;

        private id() {}
    }

    public static final class layout {
        public static int widget = 2131230730;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class string {
        public static int widget = 2131361850;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {}
    }

    public static final class xml {
        public static int widget = 2131558400;

        private xml() {}
    }
}
