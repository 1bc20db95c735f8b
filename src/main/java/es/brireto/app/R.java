package es.brireto.app;

public final class R {
    private R() {}
    public static final class color {
        public static int soulstar_icon_background = 0x7f050060, ic_launcher_background = 0x7f050043;
        private color() {}
    }
    public static final class drawable {
        public static int soulstar_welcome_galaxy = 0x7f070086, soulstar_welcome_final = 0x7f070085, ic_launcher_background = 0x7f070075, splash = 0x7f070087;
        public static int ic_launcher_foreground = 0x7f070076;
        private drawable() {}
    }
    public static final class font {
        public static int cormorant_garamond_semibold = 0x7f080000;
        private font() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000, ic_launcher_foreground = 0x7f0d0001, ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }
    public static final class raw {
        public static int soulstar_welcome_intro = 0x7f0e0001;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 0x7f0f001c, custom_url_scheme = 0x7f0f0036;
        public static int title_activity_main = 0x7f0f0042, package_name = 0x7f0f003e, gcm_defaultSenderId = 0x7f0f0038, google_api_key = 0x7f0f0039, google_app_id = 0x7f0f003a, google_storage_bucket = 0x7f0f003c, project_id = 0x7f0f003f, google_crash_reporting_api_key = 0x7f0f003b;
        private string() {}
    }
    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 0x7f100007, AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        private style() {}
    }
    public static final class xml {
        public static int config = 0x7f120000, file_paths = 0x7f120001;
        private xml() {}
    }
}
