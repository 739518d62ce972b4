package com.brilanor.app;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int already = 2131034139;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int brand_soft = 2131034148;
        public static int failed = 2131034174;
        public static int no_offer = 2131034191;
        public static int pending = 2131034194;
        public static int processing = 2131034203;
        public static int queued = 2131034204;
        public static int screen = 2131034207;
        public static int success = 2131034212;
        public static int text_primary = 2131034219;
        public static int text_secondary = 2131034220;
        public static int trained = 2131034223;
        public static int unmatched = 2131034224;
        public static int untrained = 2131034225;
        public static int white = 2131034226;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 2131165292;
        public static int ic_launcher_foreground = 2131165293;
    }

    public static final class string {
        private string() { }
        public static int accessibility_service_description = 2131558427;
        public static int app_name = 2131558429;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131623941;
        public static int UssdWakeTheme = 2131624212;
    }

    public static final class xml {
        private xml() { }
        public static int accessibility_service_config = 2131755008;
    }
}
