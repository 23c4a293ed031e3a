package me.seldebex.fastdl;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg_navy = 2131034145;
        public static int ic_launcher_bg = 2131034166;
    }

    public static final class drawable {
        private drawable() {}

        public static int home_art = 2131165271;
        public static int home_bag = 2131165272;
        public static int ic_back = 2131165273;
        public static int ic_chevron = 2131165280;
        public static int ic_clock = 2131165281;
        public static int ic_close = 2131165282;
        public static int ic_contrast = 2131165283;
        public static int ic_details = 2131165284;
        public static int ic_dlcircle = 2131165285;
        public static int ic_download = 2131165286;
        public static int ic_folder = 2131165287;
        public static int ic_globe = 2131165288;
        public static int ic_grip = 2131165289;
        public static int ic_home = 2131165290;
        public static int ic_info = 2131165291;
        public static int ic_launcher_art = 2131165292;
        public static int ic_launcher_bg = 2131165293;
        public static int ic_launcher_fg = 2131165294;
        public static int ic_pause = 2131165295;
        public static int ic_play = 2131165296;
        public static int ic_plus = 2131165297;
        public static int ic_queue = 2131165298;
        public static int ic_scan = 2131165299;
        public static int ic_search = 2131165300;
        public static int ic_settings = 2131165301;
        public static int ic_storage = 2131165302;
        public static int ic_transfer = 2131165303;
        public static int ic_trash = 2131165304;
        public static int ic_wifi = 2131165305;
        public static int ic_wrench = 2131165306;
        public static int logo_seldebex = 2131165307;
    }

    public static final class font {
        private font() {}

        public static int barlow_bold = 2131230720;
        public static int barlow_medium = 2131230721;
        public static int barlow_semibold = 2131230722;
        public static int nunito_black = 2131230723;
    }

    public static final class id {
        private id() {}

        public static int active_title = 2131296313;
        public static int browse_root = 2131296322;
        public static int btn_clear = 2131296323;
        public static int btn_folder = 2131296324;
        public static int btn_settings = 2131296325;
        public static int btn_support = 2131296326;
        public static int c_code = 2131296328;
        public static int c_cover = 2131296329;
        public static int c_cover_frame = 2131296330;
        public static int c_name = 2131296331;
        public static int card = 2131296332;
        public static int cats_bar = 2131296333;
        public static int cats_row = 2131296334;
        public static int content_frame = 2131296342;
        public static int crumb = 2131296343;
        public static int crumb_chevron = 2131296344;
        public static int crumb_row = 2131296345;
        public static int d_code = 2131296348;
        public static int d_cover = 2131296349;
        public static int d_cover_frame = 2131296350;
        public static int d_details = 2131296351;
        public static int d_download = 2131296352;
        public static int d_download_icon = 2131296353;
        public static int d_download_text = 2131296354;
        public static int d_flag = 2131296355;
        public static int d_name = 2131296356;
        public static int d_queue = 2131296357;
        public static int d_queue_text = 2131296358;
        public static int d_region = 2131296359;
        public static int d_size = 2131296360;
        public static int detail_root = 2131296363;
        public static int h_a = 2131296374;
        public static int h_add = 2131296375;
        public static int h_add_icon = 2131296376;
        public static int h_add_text = 2131296377;
        public static int h_b = 2131296378;
        public static int h_back = 2131296379;
        public static int h_home = 2131296380;
        public static int h_select = 2131296381;
        public static int header_row = 2131296382;
        public static int home_art = 2131296386;
        public static int home_cards = 2131296387;
        public static int home_cards_single = 2131296388;
        public static int home_dots = 2131296389;
        public static int home_next = 2131296390;
        public static int home_panel = 2131296391;
        public static int home_prev = 2131296392;
        public static int home_recent_single = 2131296393;
        public static int home_tiles = 2131296394;
        public static int letter_col = 2131296403;
        public static int letter_scroll = 2131296404;
        public static int list_spinner = 2131296409;
        public static int logo = 2131296410;
        public static int progress = 2131296424;
        public static int q_bar = 2131296427;
        public static int q_bytes = 2131296428;
        public static int q_clock = 2131296429;
        public static int q_code = 2131296430;
        public static int q_cover = 2131296431;
        public static int q_d_bar = 2131296432;
        public static int q_d_bytes = 2131296433;
        public static int q_d_code = 2131296434;
        public static int q_d_cover = 2131296435;
        public static int q_d_cover_frame = 2131296436;
        public static int q_d_name = 2131296437;
        public static int q_d_pause = 2131296438;
        public static int q_d_pause_icon = 2131296439;
        public static int q_d_pause_text = 2131296440;
        public static int q_d_pct = 2131296441;
        public static int q_d_remove = 2131296442;
        public static int q_d_size = 2131296443;
        public static int q_d_state = 2131296444;
        public static int q_grip = 2131296445;
        public static int q_info_row = 2131296446;
        public static int q_name = 2131296447;
        public static int q_pct = 2131296448;
        public static int q_queued = 2131296449;
        public static int q_queued_row = 2131296450;
        public static int q_remove = 2131296451;
        public static int q_state = 2131296452;
        public static int queue_title = 2131296453;
        public static int r_blurb = 2131296454;
        public static int r_browse = 2131296455;
        public static int r_browse_a = 2131296456;
        public static int r_count = 2131296457;
        public static int r_flag = 2131296458;
        public static int r_map = 2131296459;
        public static int r_name = 2131296460;
        public static int recycler = 2131296462;
        public static int region_list = 2131296463;
        public static int region_map = 2131296464;
        public static int region_map_count = 2131296465;
        public static int region_map_flag = 2131296466;
        public static int region_map_name = 2131296467;
        public static int regions_panel = 2131296468;
        public static int row = 2131296472;
        public static int sb_battery = 2131296473;
        public static int sb_battery_pct = 2131296474;
        public static int sb_time = 2131296475;
        public static int sb_transfer = 2131296476;
        public static int sb_wifi = 2131296477;
        public static int search = 2131296482;
        public static int search_wrap = 2131296493;
        public static int sec_home = 2131296494;
        public static int sec_queue = 2131296495;
        public static int sec_region = 2131296496;
        public static int sec_settings = 2131296497;
        public static int sec_title = 2131296498;
        public static int set_cats = 2131296500;
        public static int set_rows = 2131296501;
        public static int set_rows_bottom = 2131296502;
        public static int settings_panel = 2131296503;
        public static int sort_ctl = 2131296508;
        public static int sort_label = 2131296509;
        public static int sort_menu = 2131296510;
        public static int stats = 2131296517;
        public static int status = 2131296518;
        public static int t_code = 2131296521;
        public static int t_cover = 2131296522;
        public static int t_dl = 2131296523;
        public static int t_dl_icon = 2131296524;
        public static int t_name = 2131296525;
        public static int t_size = 2131296526;
    }

    public static final class layout {
        private layout() {}

        public static int item_card = 2131492895;
        public static int item_queue = 2131492896;
        public static int item_title = 2131492897;
        public static int pane_browse = 2131492904;
        public static int pane_detail = 2131492905;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class raw {
        private raw() {}

        public static int covermap = 2131623936;
        public static int worldmap = 2131623937;
    }

    public static final class style {
        private style() {}

        public static int Theme_SeldeBex = 2131755274;
    }
}
