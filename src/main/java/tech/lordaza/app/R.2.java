package tech.lordaza.app;

/**
 * Application resource identifiers.
 */
public final class R {

    private R() {
        // Not instantiable — resource holder only
    }

    public static final class color {
        public static int lordaza_background = 2131034155;
        public static int ic_launcher_background = 2131034169;

        private color() {
        }
    }

    public static final class drawable {
        public static int lordaza_foreground = 2131165272;
        public static int lordaza_icon = 2131165273;
        public static int lordaza_splash = 2131165274;
        public static int ic_launcher_background = 2131165283;
        public static int ic_launcher_foreground = 2131165284;
        public static int splash = 2131165299;
        public static int tv_banner = 2131165303;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
        public static int update_allow_source = 2131558442;
        public static int update_install = 2131558443;
        public static int update_install_failed = 2131558444;
        public static int update_later = 2131558445;
        public static int update_ready = 2131558446;
        public static int update_title = 2131558447;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }
}
