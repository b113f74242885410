package com.dalnefen.ledger;

public final class R {

    public static final class string {
        public static int action_export = 2131755035;
        public static int action_search = 2131755036;
        public static int action_settings = 2131755037;
        public static int add_record = 2131755038;
        public static int app_name = 2131755040;
        public static int calendar_mode = 2131755048;
        public static int copy_result = 2131755060;
        public static int empty_records = 2131755061;
        public static int list_mode = 2131755070;
        public static int tab_ledger = 2131755183;
        public static int tab_tax = 2131755184;
        public static int tax_disclaimer = 2131755185;
        public static int tax_title = 2131755186;

        private string() {
        }
    }

    public static final class drawable {
        public static int bg_badge_warm = 2131165305;
        public static int bg_circle = 2131165306;
        public static int bg_dropdown = 2131165307;
        public static int bg_hero_deco = 2131165308;
        public static int bg_soft = 2131165309;
        public static int ic_add = 2131165323;
        public static int ic_back = 2131165325;
        public static int ic_chevron_right = 2131165332;
        public static int ic_export = 2131165335;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_ledger = 2131165338;
        public static int ic_search = 2131165346;
        public static int ic_settings = 2131165348;
        public static int ic_tax = 2131165349;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_export = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_record_edit = 2131427358;
        public static int activity_settings = 2131427359;
        public static int activity_tax_calc = 2131427360;
        public static int dialog_date_picker = 2131427377;
        public static int dialog_filter = 2131427378;
        public static int dialog_manage = 2131427379;
        public static int dialog_update_url = 2131427380;
        public static int fragment_ledger = 2131427381;
        public static int fragment_tax = 2131427382;
        public static int item_date_header = 2131427385;
        public static int item_dropdown = 2131427386;
        public static int item_record = 2131427387;
        public static int item_tax_card = 2131427388;
        public static int item_tax_footer = 2131427389;
        public static int item_tax_intro = 2131427390;
        public static int item_tax_section = 2131427391;
        public static int item_template_card = 2131427392;
        public static int view_field_choice = 2131427454;
        public static int view_field_stepper = 2131427455;
        public static int view_field_switch = 2131427456;
        public static int view_field_text = 2131427457;
        public static int view_result_line = 2131427458;
        public static int view_setting_row = 2131427459;

        private layout() {
        }
    }

    public static final class color {
        public static int input_stroke = 2131034207;
        public static int md_background = 2131034807;
        public static int md_error = 2131034808;
        public static int md_error_container = 2131034809;
        public static int md_inverse_on_surface = 2131034810;
        public static int md_inverse_surface = 2131034811;
        public static int md_on_background = 2131034812;
        public static int md_on_error = 2131034813;
        public static int md_on_error_container = 2131034814;
        public static int md_on_primary = 2131034815;
        public static int md_on_primary_container = 2131034816;
        public static int md_on_secondary = 2131034817;
        public static int md_on_secondary_container = 2131034818;
        public static int md_on_surface = 2131034819;
        public static int md_on_surface_variant = 2131034820;
        public static int md_on_tertiary = 2131034821;
        public static int md_on_tertiary_container = 2131034822;
        public static int md_outline = 2131034823;
        public static int md_outline_variant = 2131034824;
        public static int md_primary = 2131034825;
        public static int md_primary_container = 2131034826;
        public static int md_secondary = 2131034827;
        public static int md_secondary_container = 2131034828;
        public static int md_surface = 2131034829;
        public static int md_surface_container = 2131034830;
        public static int md_surface_container_high = 2131034831;
        public static int md_surface_container_highest = 2131034832;
        public static int md_surface_container_low = 2131034833;
        public static int md_surface_container_lowest = 2131034834;
        public static int md_surface_variant = 2131034835;
        public static int md_tertiary = 2131034836;
        public static int md_tertiary_container = 2131034837;
        public static int money_expense = 2131034838;
        public static int money_income = 2131034839;
        public static int money_neutral = 2131034840;
        public static int nav_item_tint = 2131034896;
        public static int result_divider = 2131034907;
        public static int result_on_primary = 2131034908;
        public static int result_on_primary_dim = 2131034909;
        public static int result_on_primary_soft = 2131034910;
        public static int scrim = 2131034913;

        private color() {
        }
    }

    public static final class id {
        public static int about_container = 2131230734;
        public static int action_export = 2131230782;
        public static int action_filter = 2131230783;
        public static int action_settings = 2131230790;
        public static int amount = 2131230800;
        public static int avatar = 2131230812;
        public static int bottom_nav = 2131230820;
        public static int btn_add_item = 2131230825;
        public static int btn_apply = 2131230826;
        public static int btn_calendar = 2131230827;
        public static int btn_cancel = 2131230828;
        public static int btn_copy = 2131230829;
        public static int btn_delete = 2131230830;
        public static int btn_done = 2131230831;
        public static int btn_export = 2131230832;
        public static int btn_filter = 2131230833;
        public static int btn_list = 2131230834;
        public static int btn_ok = 2131230835;
        public static int btn_reset = 2131230836;
        public static int btn_save = 2131230837;
        public static int btn_theme_dark = 2131230838;
        public static int btn_theme_light = 2131230839;
        public static int btn_theme_system = 2131230840;
        public static int calendar = 2131230843;
        public static int calendar_pane = 2131230844;
        public static int container = 2131230869;
        public static int data_container = 2131230882;
        public static int date = 2131230883;
        public static int date_end = 2131230884;
        public static int date_row = 2131230886;
        public static int date_start = 2131230887;
        public static int date_value = 2131230888;
        public static int day_list = 2131230889;
        public static int day_title = 2131230890;
        public static int empty_text = 2131230928;
        public static int empty_view = 2131230929;
        public static int et_amount = 2131230935;
        public static int et_bill = 2131230936;
        public static int et_category = 2131230937;
        public static int et_f_category = 2131230938;
        public static int et_f_handler = 2131230939;
        public static int et_f_project = 2131230940;
        public static int et_handler = 2131230941;
        public static int et_keyword = 2131230942;
        public static int et_new_item = 2131230943;
        public static int et_note = 2131230944;
        public static int et_project = 2131230945;
        public static int et_url = 2131230946;
        public static int fab_add = 2131230950;
        public static int field_choice = 2131230952;
        public static int field_input = 2131230953;
        public static int field_switch = 2131230954;
        public static int form_container = 2131230968;
        public static int items_container = 2131231002;
        public static int line_label = 2131231012;
        public static int line_value = 2131231013;
        public static int lines_container = 2131231015;
        public static int list = 2131231016;
        public static int manage_subtitle = 2131231020;
        public static int manage_title = 2131231021;
        public static int nav_ledger = 2131231081;
        public static int nav_tax = 2131231082;
        public static int net_amount = 2131231090;
        public static int notice = 2131231099;
        public static int pick_day = 2131231134;
        public static int pick_month = 2131231135;
        public static int pick_year = 2131231136;
        public static int picker_preview = 2131231137;
        public static int picker_title = 2131231138;
        public static int range_all = 2131231147;
        public static int range_group = 2131231148;
        public static int range_hint = 2131231149;
        public static int range_month = 2131231150;
        public static int range_year = 2131231151;
        public static int receipt_tag = 2131231153;
        public static int result_card = 2131231156;
        public static int result_note = 2131231157;
        public static int row_arrow = 2131231164;
        public static int row_subtitle = 2131231166;
        public static int row_title = 2131231167;
        public static int row_value = 2131231168;
        public static int section_count = 2131231189;
        public static int section_title = 2131231190;
        public static int settings_scroll = 2131231194;
        public static int step_label = 2131231228;
        public static int step_minus = 2131231229;
        public static int step_plus = 2131231230;
        public static int step_value = 2131231231;
        public static int subtitle = 2131231236;
        public static int summary_balance = 2131231237;
        public static int summary_card = 2131231238;
        public static int summary_count = 2131231239;
        public static int summary_expense = 2131231240;
        public static int summary_income = 2131231241;
        public static int summary_period = 2131231242;
        public static int switch_label = 2131231244;
        public static int switch_receipt = 2131231245;
        public static int tax_amount = 2131231260;
        public static int tax_char = 2131231261;
        public static int tax_desc = 2131231262;
        public static int tax_grid = 2131231263;
        public static int tax_label = 2131231264;
        public static int tax_title = 2131231265;
        public static int template_check = 2131231266;
        public static int template_container = 2131231267;
        public static int template_desc = 2131231268;
        public static int template_title = 2131231269;
        public static int theme_group = 2131231286;
        public static int til_amount = 2131231287;
        public static int til_bill = 2131231288;
        public static int til_category = 2131231289;
        public static int til_f_category = 2131231290;
        public static int til_f_handler = 2131231291;
        public static int til_f_project = 2131231292;
        public static int til_handler = 2131231293;
        public static int til_keyword = 2131231294;
        public static int til_new_item = 2131231295;
        public static int til_note = 2131231296;
        public static int til_project = 2131231297;
        public static int til_url = 2131231298;
        public static int title = 2131231300;
        public static int toolbar = 2131231304;
        public static int totals = 2131231307;
        public static int type_all = 2131231320;
        public static int type_expense = 2131231321;
        public static int type_group = 2131231322;
        public static int type_income = 2131231323;
        public static int type_label = 2131231324;
        public static int update_container = 2131231329;

        private id() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;
        public static int main_menu = 2131558401;

        private menu() {
        }
    }

    public static final class style {
        public static int Shape_Jian_NavPill = 2131820885;
        public static int Shape_Jian_SheetTop = 2131820886;
        public static int Text_Jian_Body = 2131820949;
        public static int Text_Jian_Caption = 2131820950;
        public static int Text_Jian_Money = 2131820951;
        public static int Text_Jian_Section = 2131820952;
        public static int Text_Jian_Title_Large = 2131820953;
        public static int Theme_JianLedger = 2131821102;
        public static int Theme_JianLedger_Sheet = 2131821103;
        public static int Widget_Jian_BottomNav = 2131821381;
        public static int Widget_Jian_BottomSheet = 2131821382;
        public static int Widget_Jian_Button = 2131821383;
        public static int Widget_Jian_Button_Text = 2131821384;
        public static int Widget_Jian_Button_Tonal = 2131821385;
        public static int Widget_Jian_Card = 2131821386;
        public static int Widget_Jian_Card_Hero = 2131821387;
        public static int Widget_Jian_Chip = 2131821388;
        public static int Widget_Jian_NavIndicator = 2131821389;
        public static int Widget_Jian_TextInput = 2131821390;
        public static int Widget_Jian_TextInput_Dropdown = 2131821391;
        public static int Widget_Jian_Toolbar = 2131821392;

        private style() {
        }
    }

    private R() {
    }
}
