package com.ixmenix;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;
        public static int device_admin_description = 2131623983;
        public static int device_admin_label = 2131623984;

        private string() {}
    }

    public static final class style {
        public static int Theme_LMP = 2131690023;
        public static int Theme_LMP_Lock = 2131690024;

        private style() {}
    }

    public static final class layout {
        public static int activity_admin = 2131427356;
        public static int activity_admin_gate = 2131427357;
        public static int activity_setup = 2131427358;
        public static int item_day_schedule = 2131427377;

        private layout() {}
    }

    public static final class id {
        public static int btn_add_window = 2131230808;
        public static int btn_admin = 2131230809;
        public static int btn_allowed_apps = 2131230810;
        public static int btn_autostart = 2131230811;
        public static int btn_battery = 2131230812;
        public static int btn_check_permissions = 2131230813;
        public static int btn_exact_alarm = 2131230814;
        public static int btn_export_config = 2131230815;
        public static int btn_finish = 2131230816;
        public static int btn_gate_enter = 2131230817;
        public static int btn_import_config = 2131230818;
        public static int btn_lock_now = 2131230819;
        public static int btn_overlay = 2131230820;
        public static int btn_save_grace = 2131230821;
        public static int btn_save_identifiers = 2131230822;
        public static int btn_toggle_icon = 2131230823;
        public static int btn_vpn_alwayson = 2131230824;
        public static int card_autostart = 2131230827;
        public static int card_identity = 2131230828;
        public static int chip_group = 2131230838;
        public static int day_container = 2131230860;
        public static int day_name = 2131230861;
        public static int input_admin_parent = 2131230939;
        public static int input_admin_password = 2131230940;
        public static int input_admin_sms = 2131230941;
        public static int input_gate_password = 2131230942;
        public static int input_parent = 2131230943;
        public static int input_password = 2131230944;
        public static int input_sms_secret = 2131230945;
        public static int input_unlock_grace = 2131230946;
        public static int status_admin = 2131231133;
        public static int status_battery = 2131231134;
        public static int status_exact_alarm = 2131231135;
        public static int status_overlay = 2131231136;
        public static int switch_block_network = 2131231141;
        public static int text_icon_state = 2131231163;
        public static int text_network_state = 2131231167;
        public static int timeline = 2131231175;

        private id() {}
    }

    public static final class xml {
        public static int device_admin = 2131820544;

        private xml() {}
    }

    public static final class color {
        public static int lmp_bg = 2131034207;
        public static int lmp_blocked = 2131034208;
        public static int lmp_danger = 2131034209;
        public static int lmp_free = 2131034210;
        public static int lmp_on_primary = 2131034211;
        public static int lmp_primary = 2131034212;
        public static int lmp_primary_dark = 2131034213;
        public static int lmp_surface = 2131034214;
        public static int lmp_text = 2131034215;
        public static int lmp_text_muted = 2131034216;
        public static int lmp_tick = 2131034217;

        private color() {}
    }
}
