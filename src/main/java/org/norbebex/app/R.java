package org.norbebex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034179;
        public static int widget_accent = 2131034216;
        public static int widget_bg = 2131034217;
        public static int widget_muted = 2131034218;
        public static int widget_on_accent = 2131034219;
        public static int widget_pill = 2131034220;
        public static int widget_pill_text = 2131034221;
        public static int widget_row = 2131034222;
        public static int widget_secondary = 2131034223;
        public static int widget_text = 2131034224;
        public static int widget_title = 2131034225;
        public static int widget_track = 2131034226;
    }

    public static final class dimen {
        private dimen() {}

        public static int wg_btn_gap = 2131099775;
        public static int wg_day_h = 2131099776;
        public static int wg_gap_after_days = 2131099777;
        public static int wg_header_gap = 2131099778;
        public static int wg_header_h = 2131099779;
        public static int wg_label_h = 2131099780;
        public static int wg_logo = 2131099781;
        public static int wg_logo_space = 2131099782;
        public static int wg_pad = 2131099783;
        public static int wg_row_gap = 2131099784;
        public static int wg_row_h = 2131099785;
    }

    public static final class drawable {
        private drawable() {}

        public static int cg_logo = 2131165272;
        public static int cg_logo_dark = 2131165273;
        public static int ic_launcher_background = 2131165303;
        public static int ic_launcher_foreground = 2131165304;
        public static int ic_stat_cg = 2131165305;
        public static int splash = 2131165320;
        public static int widget_bar = 2131165324;
        public static int widget_bg = 2131165325;
        public static int widget_day = 2131165326;
        public static int widget_day_selected = 2131165327;
        public static int widget_day_today = 2131165328;
        public static int widget_pill = 2131165329;
        public static int widget_preview_actions = 2131165330;
        public static int widget_preview_list = 2131165331;
        public static int widget_preview_stat = 2131165332;
        public static int widget_preview_week = 2131165333;
        public static int widget_progress = 2131165334;
        public static int widget_row = 2131165335;
    }

    public static final class font {
        private font() {}

        public static int plus_jakarta_bold = 2131230720;
        public static int plus_jakarta_medium = 2131230721;
    }

    public static final class id {
        private id() {}

        public static int hit_action1 = 2131296356;
        public static int hit_action2 = 2131296357;
        public static int hit_action3 = 2131296358;
        public static int hit_day1 = 2131296359;
        public static int hit_day2 = 2131296360;
        public static int hit_day3 = 2131296361;
        public static int hit_day4 = 2131296362;
        public static int hit_day5 = 2131296363;
        public static int hit_day6 = 2131296364;
        public static int hit_day7 = 2131296365;
        public static int hit_days = 2131296366;
        public static int hit_header = 2131296367;
        public static int hit_label = 2131296368;
        public static int hit_row1 = 2131296369;
        public static int hit_row2 = 2131296370;
        public static int hit_row3 = 2131296371;
        public static int hit_row4 = 2131296372;
        public static int hit_row5 = 2131296373;
        public static int hit_row6 = 2131296374;
        public static int widget_action1 = 2131296478;
        public static int widget_action2 = 2131296479;
        public static int widget_action3 = 2131296480;
        public static int widget_caption = 2131296481;
        public static int widget_count = 2131296482;
        public static int widget_day1 = 2131296483;
        public static int widget_day1_dots = 2131296484;
        public static int widget_day1_label = 2131296485;
        public static int widget_day1_num = 2131296486;
        public static int widget_day2 = 2131296487;
        public static int widget_day2_dots = 2131296488;
        public static int widget_day2_label = 2131296489;
        public static int widget_day2_num = 2131296490;
        public static int widget_day3 = 2131296491;
        public static int widget_day3_dots = 2131296492;
        public static int widget_day3_label = 2131296493;
        public static int widget_day3_num = 2131296494;
        public static int widget_day4 = 2131296495;
        public static int widget_day4_dots = 2131296496;
        public static int widget_day4_label = 2131296497;
        public static int widget_day4_num = 2131296498;
        public static int widget_day5 = 2131296499;
        public static int widget_day5_dots = 2131296500;
        public static int widget_day5_label = 2131296501;
        public static int widget_day5_num = 2131296502;
        public static int widget_day6 = 2131296503;
        public static int widget_day6_dots = 2131296504;
        public static int widget_day6_label = 2131296505;
        public static int widget_day6_num = 2131296506;
        public static int widget_day7 = 2131296507;
        public static int widget_day7_dots = 2131296508;
        public static int widget_day7_label = 2131296509;
        public static int widget_day7_num = 2131296510;
        public static int widget_day_caption = 2131296511;
        public static int widget_empty = 2131296512;
        public static int widget_image = 2131296513;
        public static int widget_progress = 2131296514;
        public static int widget_root = 2131296515;
        public static int widget_row1 = 2131296516;
        public static int widget_row1_bar = 2131296517;
        public static int widget_row1_sub = 2131296518;
        public static int widget_row1_title = 2131296519;
        public static int widget_row2 = 2131296520;
        public static int widget_row2_bar = 2131296521;
        public static int widget_row2_sub = 2131296522;
        public static int widget_row2_title = 2131296523;
        public static int widget_row3 = 2131296524;
        public static int widget_row3_bar = 2131296525;
        public static int widget_row3_sub = 2131296526;
        public static int widget_row3_title = 2131296527;
        public static int widget_row4 = 2131296528;
        public static int widget_row4_bar = 2131296529;
        public static int widget_row4_sub = 2131296530;
        public static int widget_row4_title = 2131296531;
        public static int widget_row5 = 2131296532;
        public static int widget_row5_bar = 2131296533;
        public static int widget_row5_sub = 2131296534;
        public static int widget_row5_title = 2131296535;
        public static int widget_row6 = 2131296536;
        public static int widget_row6_bar = 2131296537;
        public static int widget_row6_sub = 2131296538;
        public static int widget_row6_title = 2131296539;
        public static int widget_title = 2131296540;
        public static int widget_value = 2131296541;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int widget_actions = 2131492910;
        public static int widget_canvas = 2131492911;
        public static int widget_canvas_actions = 2131492912;
        public static int widget_list = 2131492913;
        public static int widget_stat = 2131492914;
        public static int widget_week = 2131492915;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}

        public static int widget_theme_dark = 2131623937;
        public static int widget_theme_light = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689526;
        public static int package_name = 2131689530;
        public static int push_channel_desc = 2131689531;
        public static int push_channel_name = 2131689532;
        public static int title_activity_main = 2131689535;
        public static int widget_actions_desc = 2131689536;
        public static int widget_actions_label = 2131689537;
        public static int widget_average_desc = 2131689538;
        public static int widget_average_label = 2131689539;
        public static int widget_courses_desc = 2131689540;
        public static int widget_courses_label = 2131689541;
        public static int widget_exams_desc = 2131689542;
        public static int widget_exams_label = 2131689543;
        public static int widget_materials_desc = 2131689544;
        public static int widget_materials_label = 2131689545;
        public static int widget_next_desc = 2131689546;
        public static int widget_next_label = 2131689547;
        public static int widget_open_app = 2131689548;
        public static int widget_overdue_desc = 2131689549;
        public static int widget_overdue_label = 2131689550;
        public static int widget_overduecount_desc = 2131689551;
        public static int widget_overduecount_label = 2131689552;
        public static int widget_pending_desc = 2131689553;
        public static int widget_pending_label = 2131689554;
        public static int widget_today_desc = 2131689555;
        public static int widget_today_label = 2131689556;
        public static int widget_todaycount_desc = 2131689557;
        public static int widget_todaycount_label = 2131689558;
        public static int widget_tomorrow_desc = 2131689559;
        public static int widget_tomorrow_label = 2131689560;
        public static int widget_upcoming_desc = 2131689561;
        public static int widget_upcoming_label = 2131689562;
        public static int widget_week_desc = 2131689563;
        public static int widget_week_label = 2131689564;
        public static int widget_weekprogress_desc = 2131689565;
        public static int widget_weekprogress_label = 2131689566;
        public static int widget_weight_desc = 2131689567;
        public static int widget_weight_label = 2131689568;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int WidgetAction = 2131755372;
        public static int WidgetFont = 2131755373;
        public static int WidgetFontBold = 2131755374;
        public static int WidgetRow = 2131755375;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int widget_actions_info = 2131886082;
        public static int widget_average_info = 2131886083;
        public static int widget_courses_info = 2131886084;
        public static int widget_exams_info = 2131886085;
        public static int widget_materials_info = 2131886086;
        public static int widget_next_info = 2131886087;
        public static int widget_overdue_info = 2131886088;
        public static int widget_overduecount_info = 2131886089;
        public static int widget_pending_info = 2131886090;
        public static int widget_today_info = 2131886091;
        public static int widget_todaycount_info = 2131886092;
        public static int widget_tomorrow_info = 2131886093;
        public static int widget_upcoming_info = 2131886094;
        public static int widget_week_info = 2131886095;
        public static int widget_weekprogress_info = 2131886096;
        public static int widget_weight_info = 2131886097;
    }
}
