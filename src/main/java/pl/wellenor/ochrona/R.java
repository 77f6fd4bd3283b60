package pl.wellenor.ochrona;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int icon_blue = 0x7f020001;
        public static final int icon_blue_exact = 0x7f020002;
        public static final int icon_blue_foreground = 0x7f020003;
        public static final int sos_red = 0x7f020004;
        public static final int sos_shortcut = 0x7f020005;
    }

    public static final class id {
        public static final int sos_widget_button = 0x7f030000;
    }

    public static final class layout {
        public static final int sos_widget = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class xml {
        public static final int sos_widget_info = 0x7f060000;
    }

    public static final class color {
        public static final int wellenor_icon_blue = 0x7f010000;
    }
}
