package com.soltador.ble;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165262;
        public static final int activity_vertical_margin = 2131165263;

        private dimen() {
        }
    }

    public static final class id {
        public static final int action_settings = 2131296316;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492906;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_main = 2131558402;

        private menu() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131820961;
        public static final int hello_world = 2131821011;

        private string() {
        }
    }

    private R() {
    }
}
