package com.lanvobex.autopan;

/**
 * Resource identifiers for the app.
 */
public final class R {

    private R() {}

    /**
     * Color resource ids.
     */
    public static final class color {

        private color() {}

        public static int black = 2131034145;
        public static int white = 2131034856;
    }

    /**
     * Drawable resource ids.
     */
    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
    }

    /**
     * View id resources.
     */
    public static final class id {

        private id() {}

        public static int main = 2131230959;
        public static int webview = 2131231206;
    }

    /**
     * Layout resource ids.
     */
    public static final class layout {

        private layout() {}

        public static int activity_main = 2131427356;
    }

    /**
     * Mipmap resource ids.
     */
    public static final class mipmap {

        private mipmap() {}

        public static int autopan = 2131558400;
        public static int autopan_round = 2131558401;
        public static int ic_launcher = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    /**
     * XML resource ids.
     */
    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;
    }

    /**
     * String resource ids.
     */
    public static final class string {

        private string() {}

        public static int app_name = 2131689500;
    }

    /**
     * Style resource ids.
     */
    public static final class style {

        private style() {}

        public static int Base_Theme_云端动中通 = 2131755128;
        public static int Theme_云端动中通 = 2131755634;
    }
}
