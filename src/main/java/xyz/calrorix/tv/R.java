package xyz.calrorix.tv;

/**
 * Resource reference class.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050001;
        public static int ic_launcher = 0x7f050059;
    }

    public static final class font {
        private font() {}

        public static int inter = 0x7f0f0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0e0000;
    }
}
