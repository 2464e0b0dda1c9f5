package top.talvovel.lk;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623973;
        public static int package_name = 2131623985;
        public static int shortcut_servers = 2131623987;
        public static int shortcut_servers_long = 2131623988;
        public static int shortcut_settings = 2131623989;
        public static int shortcut_settings_long = 2131623990;
        public static int shortcut_toggle = 2131623991;
        public static int shortcut_toggle_long = 2131623992;
        public static int tile_label = 2131623994;
        public static int title_activity_main = 2131623995;
        public static int widget_large_desc = 2131623996;
        public static int widget_large_label = 2131623997;
        public static int widget_medium_desc = 2131623998;
        public static int widget_medium_label = 2131623999;
        public static int widget_small_desc = 2131624000;
        public static int widget_small_label = 2131624001;

        private string() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int shortcuts = 2131820547;
        public static int widget_large_info = 2131820548;
        public static int widget_medium_info = 2131820549;
        public static int widget_small_info = 2131820550;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int ScanTheme = 2131689670;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_large = 2131427373;
        public static int widget_medium = 2131427374;
        public static int widget_small = 2131427375;

        private layout() {
        }
    }

    public static final class id {
        public static int w_action = 2131230917;
        public static int w_next = 2131230918;
        public static int w_open = 2131230919;
        public static int w_prev = 2131230920;
        public static int w_root = 2131230921;
        public static int w_server = 2131230922;
        public static int w_speed = 2131230923;
        public static int w_status = 2131230924;
        public static int w_timer = 2131230925;
        public static int w_toggle = 2131230926;

        private id() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_scan_close = 2131165282;
        public static int ic_scan_flash = 2131165283;
        public static int ic_scan_image = 2131165284;
        public static int ic_stat_shield = 2131165285;
        public static int shortcut_location = 2131165300;
        public static int shortcut_power = 2131165301;
        public static int shortcut_settings = 2131165302;
        public static int splash = 2131165303;
        public static int widget_action_off = 2131165307;
        public static int widget_action_on = 2131165308;
        public static int widget_arrow_bg = 2131165309;
        public static int widget_bg = 2131165310;
        public static int widget_btn_busy = 2131165311;
        public static int widget_btn_off = 2131165312;
        public static int widget_btn_on = 2131165313;
        public static int widget_next = 2131165314;
        public static int widget_pill = 2131165315;
        public static int widget_prev = 2131165316;

        private drawable() {
        }
    }

    public static final class color {
        public static int cabinet_background = 2131034153;
        public static int ic_launcher_background = 2131034169;
        public static int splash_background = 2131034198;
        public static int widget_accent = 2131034207;
        public static int widget_accent_dim = 2131034208;
        public static int widget_bg = 2131034209;
        public static int widget_edge = 2131034210;
        public static int widget_muted = 2131034211;
        public static int widget_success = 2131034212;
        public static int widget_surface = 2131034213;
        public static int widget_text = 2131034214;

        private color() {
        }
    }
}
