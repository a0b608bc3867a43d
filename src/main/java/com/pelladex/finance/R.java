package com.pelladex.finance;

public final class R {

    private R() {}

    public static final class color {

        public static int ic_launcher_background = 2131099759;

        public static int splash_bg = 2131099790;

        public static int widget_accent_end = 2131099799;

        public static int widget_accent_mid = 2131099800;

        public static int widget_block_stroke = 2131099801;

        public static int widget_block_surface = 2131099802;

        public static int widget_brand_accent = 2131099803;

        public static int widget_card_center = 2131099804;

        public static int widget_card_end = 2131099805;

        public static int widget_card_start = 2131099806;

        public static int widget_card_stroke = 2131099807;

        public static int widget_chip_stroke = 2131099808;

        public static int widget_chip_surface = 2131099809;

        public static int widget_on_accent = 2131099810;

        public static int widget_text_primary = 2131099811;

        public static int widget_text_secondary = 2131099812;

        public static int widget_text_tertiary = 2131099813;

        private color() {}
    }

    public static final class dimen {

        public static int widget_accent_height = 2131165329;

        public static int widget_block_gap = 2131165330;

        public static int widget_block_padding = 2131165331;

        public static int widget_block_radius = 2131165332;

        public static int widget_full_min_height = 2131165333;

        public static int widget_gutter = 2131165334;

        public static int widget_gutter_bottom = 2131165335;

        public static int widget_gutter_top = 2131165336;

        public static int widget_mid_min_height = 2131165337;

        public static int widget_radius = 2131165338;

        public static int widget_short_min_height = 2131165339;

        public static int widget_text_body = 2131165340;

        public static int widget_text_chip = 2131165341;

        public static int widget_text_hero = 2131165342;

        public static int widget_text_label = 2131165343;

        public static int widget_text_value = 2131165344;

        private dimen() {}
    }

    public static final class drawable {

        public static int android12splash = 2131230801;

        public static int background = 2131230802;

        public static int ic_launcher_foreground = 2131230870;

        public static int ic_vela_logo = 2131230871;

        public static int launch_background = 2131230872;

        public static int splash = 2131230887;

        public static int splash_logo = 2131230888;

        public static int vela_widget_preview = 2131230892;

        public static int widget_accent_bar = 2131230893;

        public static int widget_arrow_pill = 2131230894;

        public static int widget_background = 2131230895;

        public static int widget_badge = 2131230896;

        public static int widget_block_surface = 2131230897;

        public static int widget_card_bg = 2131230898;

        public static int widget_circle = 2131230899;

        public static int widget_cta = 2131230900;

        public static int widget_due_chip = 2131230901;

        public static int widget_top_accent = 2131230902;

        private drawable() {}
    }

    public static final class id {

        public static int payment_amount = 2131297007;

        public static int payment_date = 2131297008;

        public static int payment_kind = 2131297009;

        public static int payment_name = 2131297010;

        public static int plan_daily_limit = 2131297011;

        public static int plan_daily_limit_label = 2131297012;

        public static int plan_remainder = 2131297013;

        public static int plan_remainder_label = 2131297014;

        public static int widget_arrow = 2131297117;

        public static int widget_brand_dot = 2131297118;

        public static int widget_brand_text = 2131297119;

        public static int widget_content = 2131297120;

        public static int widget_eyebrow = 2131297121;

        public static int widget_footer = 2131297122;

        public static int widget_header = 2131297123;

        public static int widget_payment_block = 2131297124;

        public static int widget_payment_name_row = 2131297125;

        public static int widget_plan_block = 2131297126;

        public static int widget_root = 2131297127;

        private id() {}
    }

    public static final class layout {

        public static int vela_payment_widget = 2131494097;

        public static int vela_payment_widget_minimal = 2131494098;

        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class raw {

        public static int keep = 2131623939;

        private raw() {}
    }

    public static final class string {

        public static int app_name = 2131689500;

        public static int widget_description = 2131689554;

        private string() {}
    }

    public static final class style {

        public static int LaunchTheme = 2131755203;

        public static int NormalTheme = 2131755204;

        private style() {}
    }

    public static final class xml {

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886082;

        public static int file_paths = 2131886083;

        public static int vela_payment_widget_info = 2131886088;

        public static int vela_payment_widget_minimal_info = 2131886089;

        private xml() {}
    }
}
