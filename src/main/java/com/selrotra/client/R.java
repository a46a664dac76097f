package com.selrotra.client;

/** Kaynak kimligi sinifi. */
public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 2131034112;
        public static int m2_base_url = 2131034113;
        public static int m2_base_url_yedek = 2131034114;

        private string() {
        }
    }

    public static final class drawable {
        public static int download_logo = 2130903040;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;
        public static int ic_launcher_round = 2130968578;
        public static int ic_launcher_foreground = 2130968577;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130837504;

        private color() {
        }
    }

    public static final class bool {
        public static int m2_self_update = 2130771968;

        private bool() {
        }
    }
}
