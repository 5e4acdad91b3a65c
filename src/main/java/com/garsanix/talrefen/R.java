package com.garsanix.talrefen;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f03000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_logo = 0x7f050001;
        public static int ic_launcher_fg = 0x7f050059;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_TalreFen = 0x7f0d002f;
        public static int Theme_TalreFen_Player = 0x7f0d0030;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0f0000;
    }
}
