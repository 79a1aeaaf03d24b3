package tr.com.renretec.lezzet;

public final class R {

    public static final class style {

        public static final int AppTheme = 0x7f030000;
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {

        public static final int ic_notification = 0x7f010000;
    }
}
