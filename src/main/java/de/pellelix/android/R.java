package de.pellelix.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099756;
        public static int red = 2131100421;
        public static int white = 2131100436;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230887;
        public static int logo = 2131230897;

        private drawable() {
        }
    }

    public static final class id {
        public static int webView = 2131296713;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int alert_dialog_title = 2131820571;
        public static int app_name = 2131820573;
        public static int authentication_prompt_title = 2131820575;
        public static int default_notification_channel_id = 2131820613;
        public static int firebase_topic = 2131820627;
        public static int gcm_defaultSenderId = 2131820628;
        public static int google_api_key = 2131820632;
        public static int google_app_id = 2131820633;
        public static int google_crash_reporting_api_key = 2131820634;
        public static int google_storage_bucket = 2131820635;
        public static int no = 2131820739;
        public static int notification_channel_description = 2131820740;
        public static int notification_channel_name = 2131820741;
        public static int project_id = 2131820747;
        public static int yes = 2131820755;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Pellelix = 2131886200;
        public static int Theme_Pellelix = 2131886710;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
