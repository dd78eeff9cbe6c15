package com.zenvetia.scoreremote;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f04000d;
        public static int ic_launcher_foreground = 0x7f04000e;
        public static int ic_launcher = 0x7f04000c;
        public static int btn_score_left = 0x7f040000;
        public static int btn_score_right = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int score_spike_scanning = 0x7f09001c;
        public static int score_spike_connecting = 0x7f09001a;
        public static int score_spike_connected = 0x7f090019;
        public static int score_spike_retrying = 0x7f09001b;
        public static int score_spike_waiting = 0x7f09001f;
        public static int score_spike_sets = 0x7f09001d;
        public static int score_spike_sets_empty = 0x7f09001e;
        public static int feedback_left_plus = 0x7f090010;
        public static int feedback_left_minus = 0x7f09000f;
        public static int feedback_right_plus = 0x7f090012;
        public static int feedback_right_minus = 0x7f090011;
        public static int feedback_disconnected = 0x7f09000e;
    }
}
