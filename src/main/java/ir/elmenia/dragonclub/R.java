package ir.elmenia.dragonclub;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f010000;
        public static int w_bg = 0x7f010001;
        public static int w_ic_add = 0x7f010002;
        public static int w_ic_refresh = 0x7f010003;
        public static int w_item = 0x7f010004;
        public static int w_tab_on = 0x7f010005;
        public static int w_vip = 0x7f010006;
    }

    public static final class id {
        private id() {}
        public static int w_add = 0x7f020000;
        public static int w_empty = 0x7f020001;
        public static int w_list = 0x7f020002;
        public static int w_logo = 0x7f020003;
        public static int w_refresh = 0x7f020004;
        public static int w_root = 0x7f020005;
        public static int w_tab_notes = 0x7f020006;
        public static int w_tab_sig = 0x7f020007;
        public static int wi_meta = 0x7f020008;
        public static int wi_root = 0x7f020009;
        public static int wi_title = 0x7f02000a;
    }

    public static final class layout {
        private layout() {}
        public static int dc_widget = 0x7f030000;
        public static int dc_widget_item = 0x7f030001;
        public static int dc_widget_note = 0x7f030002;
        public static int dc_widget_vip = 0x7f030003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int Theme_DC = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int dc_widget_info = 0x7f060000;
        public static int network_security = 0x7f060001;
    }
}
