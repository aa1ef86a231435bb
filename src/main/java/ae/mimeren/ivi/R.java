package ae.mimeren.ivi;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558442;
        public static int app_name_native = 2131558443;
        public static int app_tagline = 2131558444;
        public static int app_tagline_native = 2131558445;
        public static int nav_home = 2131558601;
        public static int nav_usim = 2131558609;
        public static int nav_usim_native = 2131558610;
        public static int nav_apps = 2131558598;
        public static int nav_apps_native = 2131558599;
        public static int nav_connection = 2131558600;
        public static int nav_licence = 2131558604;
        public static int nav_licence_native = 2131558605;
        public static int nav_info = 2131558602;
        public static int nav_info_native = 2131558603;
        public static int nav_settings = 2131558606;
        public static int nav_settings_native = 2131558607;
        public static int nav_apk_lounge = 2131558596;
        public static int nav_apk_lounge_native = 2131558597;
        public static int nav_vehicle = 2131558611;
        public static int nav_vehicle_native = 2131558612;
        public static int nav_tweaks = 2131558608;
        public static int usim_title = 2131558670;
        public static int usim_title_native = 2131558671;
        public static int show_technical = 2131558634;
        public static int show_technical_native = 2131558635;
        public static int hide_technical = 2131558486;
        public static int hide_technical_native = 2131558487;
        public static int help_home_body = 2131558478;
        public static int help_home_body_native = 2131558479;
        public static int help_network_body = 2131558480;
        public static int help_network_body_native = 2131558481;
        public static int help_rsim_body = 2131558482;
        public static int help_rsim_body_native = 2131558483;
        public static int help_title = 2131558484;
        public static int help_title_native = 2131558485;
        public static int label_connection = 2131558497;
        public static int label_connection_native = 2131558498;
        public static int label_network = 2131558511;
        public static int label_network_native = 2131558512;
        public static int label_signal = 2131558515;
        public static int label_signal_native = 2131558516;
        public static int label_carrier = 2131558493;
        public static int label_carrier_native = 2131558494;
        public static int label_status = 2131558517;
        public static int label_status_native = 2131558518;
        public static int label_roaming = 2131558513;
        public static int label_roaming_native = 2131558514;
        public static int label_data = 2131558499;
        public static int label_data_native = 2131558500;
        public static int label_system = 2131558519;
        public static int label_system_native = 2131558520;
        public static int label_line_number = 2131558507;
        public static int label_line_number_native = 2131558508;
        public static int label_mccmnc = 2131558509;
        public static int label_mccmnc_native = 2131558510;
        public static int label_baseband = 2131558491;
        public static int label_baseband_native = 2131558492;
        public static int label_imsi = 2131558505;
        public static int label_imsi_native = 2131558506;
        public static int label_iccid = 2131558501;
        public static int label_iccid_native = 2131558502;
        public static int label_imei = 2131558503;
        public static int label_imei_native = 2131558504;
        public static int state_connected = 2131558638;
        public static int state_connected_native = 2131558639;
        public static int state_disconnected = 2131558640;
        public static int state_disconnected_native = 2131558641;
        public static int state_unknown = 2131558645;
        public static int state_unknown_native = 2131558646;
        public static int sim_identity = 2131558636;
        public static int sim_identity_native = 2131558637;
        public static int rsim_section = 2131558622;
        public static int rsim_section_native = 2131558623;
        public static int apn_matrix = 2131558439;
        public static int apn_matrix_native = 2131558441;
        public static int toggle_mobile_data = 2131558653;
        public static int toggle_mobile_data_native = 2131558654;
        public static int toggle_roaming = 2131558655;
        public static int toggle_roaming_native = 2131558656;
        public static int toggle_auto_restore = 2131558651;
        public static int toggle_auto_restore_native = 2131558652;
        public static int action_restore = 2131558436;
        public static int action_restore_native = 2131558437;
        public static int action_radio_cycle = 2131558430;
        public static int action_radio_cycle_native = 2131558431;
        public static int label_cloud = 2131558495;
        public static int label_cloud_native = 2131558496;
        public static int cloud_stack = 2131558466;
        public static int cloud_stack_native = 2131558468;
        public static int apn_matrix_hint = 2131558440;
        public static int cloud_stack_hint = 2131558467;
        public static int action_refresh = 2131558432;
        public static int action_refresh_native = 2131558433;
        public static int action_copy_device_id = 2131558427;
        public static int copied = 2131558469;
        public static int copied_native = 2131558470;
        public static int licence_title = 2131558534;
        public static int licence_title_native = 2131558535;
        public static int licence_device_id = 2131558526;
        public static int licence_device_id_native = 2131558527;
        public static int licence_active = 2131558524;
        public static int licence_inactive = 2131558528;
        public static int licence_valid_until = 2131558536;
        public static int licence_price = 2131558531;
        public static int licence_price_native = 2131558532;
        public static int licence_code_label = 2131558525;
        public static int licence_activate = 2131558523;
        public static int licence_open_telegram = 2131558529;
        public static int licence_open_telegram_native = 2131558530;
        public static int licence_rebind = 2131558533;
        public static int tweaks_vehicle_hint = 2131558661;
        public static int tweaks_wifi_settings = 2131558668;
        public static int tweaks_mobile_settings = 2131558659;
        public static int tweaks_shortcuts_title = 2131558660;
        public static int tweaks_watchdog_title = 2131558667;
        public static int tweaks_watchdog_body = 2131558662;
        public static int tweaks_watchdog_enable = 2131558663;
        public static int tweaks_watchdog_enable_hint = 2131558664;
        public static int tweaks_watchdog_threshold = 2131558666;
        public static int tweaks_watchdog_last = 2131558665;
        public static int modem_watchdog_running = 2131558595;
        public static int modem_watchdog_cycled = 2131558594;
        public static int apps_search_hint = 2131558453;
        public static int apps_installed_tab = 2131558447;
        public static int apps_files_tab = 2131558446;
        public static int apps_launch_main = 2131558448;
        public static int apps_launch_passenger = 2131558449;
        public static int apps_passenger_missing = 2131558450;
        public static int apps_passenger_ready = 2131558451;
        public static int apps_passenger_unavailable = 2131558452;
        public static int files_empty = 2131558475;
        public static int files_quick_access = 2131558477;
        public static int files_go_up = 2131558476;
        public static int catalogue_unavailable = 2131558461;
        public static int settings_api_title = 2131558630;
        public static int settings_api_hint = 2131558629;
        public static int save = 2131558624;
        public static int saved = 2131558625;
        public static int settings_permissions_title = 2131558633;
        public static int settings_permissions_body = 2131558632;
        public static int settings_connection_title = 2131558631;
        public static int settings_about_title = 2131558628;
        public static int check_for_updates = 2131558462;
        public static int checking_updates = 2131558463;
        public static int update_available = 2131558669;
        public static int download_update = 2131558473;
        public static int action_install = 2131558429;
        public static int action_dismiss = 2131558428;
        public static int onboarding_language_title = 2131558616;
        public static int onboarding_language_subtitle = 2131558615;
        public static int language_arabic = 2131558521;
        public static int language_english = 2131558522;
        public static int onboarding_licence_title = 2131558619;
        public static int onboarding_licence_subtitle = 2131558618;
        public static int onboarding_licence_steps = 2131558617;
        public static int action_report_ok = 2131558434;
        public static int action_report_partial = 2131558435;
        public static int home_open_connection_hint = 2131558488;
        public static int cycle_bt = 2131558784;
        public static int cycle_bt_hint = 2131558785;
        public static int cycle_wifi_hint = 2131558786;
        public static int licence_activation_code_native = 2131558787;
        public static int licence_checking = 2131558788;
        public static int licence_server_body = 2131558789;
        public static int licence_server_title = 2131558790;
        public static int licence_subtitle = 2131558791;
        public static int vehicle_model = 2131558792;
        public static int vehicle_vin = 2131558793;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_dolphin_mono = 2131165278;
        public static int ic_launcher_foreground = 2131165279;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Dolphin = 2131624207;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }

    public static final class color {
        private color() {
        }

        public static int dolphin_abyss = 2131034159;
        public static int dolphin_cyan = 2131034160;
        public static int dolphin_surface = 2131034161;
        public static int ic_launcher_background = 2131034168;
    }
}
