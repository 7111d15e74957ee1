package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130968616;
        public static final int font = 2130969003;
        public static final int fontProviderAuthority = 2130969005;
        public static final int fontProviderCerts = 2130969006;
        public static final int fontProviderFetchStrategy = 2130969008;
        public static final int fontProviderFetchTimeout = 2130969009;
        public static final int fontProviderPackage = 2130969010;
        public static final int fontProviderQuery = 2130969011;
        public static final int fontStyle = 2130969013;
        public static final int fontVariationSettings = 2130969014;
        public static final int fontWeight = 2130969015;
        public static final int ttcIndex = 2130969605;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100237;
        public static final int notification_icon_bg_color = 2131100238;
        public static final int ripple_material_light = 2131100259;
        public static final int secondary_text_default_material_light = 2131100261;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165268;
        public static final int compat_button_inset_vertical_material = 2131165269;
        public static final int compat_button_padding_horizontal_material = 2131165270;
        public static final int compat_button_padding_vertical_material = 2131165271;
        public static final int compat_control_corner_material = 2131165272;
        public static final int compat_notification_large_icon_max_height = 2131165273;
        public static final int compat_notification_large_icon_max_width = 2131165274;
        public static final int notification_action_icon_size = 2131165734;
        public static final int notification_action_text_size = 2131165735;
        public static final int notification_big_circle_margin = 2131165736;
        public static final int notification_content_margin_start = 2131165737;
        public static final int notification_large_icon_height = 2131165738;
        public static final int notification_large_icon_width = 2131165739;
        public static final int notification_main_column_padding_top = 2131165740;
        public static final int notification_media_narrow_margin = 2131165741;
        public static final int notification_right_icon_size = 2131165742;
        public static final int notification_right_side_padding_top = 2131165743;
        public static final int notification_small_icon_background_padding = 2131165744;
        public static final int notification_small_icon_size_as_large = 2131165745;
        public static final int notification_subtext_size = 2131165746;
        public static final int notification_top_pad = 2131165747;
        public static final int notification_top_pad_large_text = 2131165748;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231170;
        public static final int notification_bg = 2131231171;
        public static final int notification_bg_low = 2131231172;
        public static final int notification_bg_low_normal = 2131231173;
        public static final int notification_bg_low_pressed = 2131231174;
        public static final int notification_bg_normal = 2131231175;
        public static final int notification_bg_normal_pressed = 2131231176;
        public static final int notification_icon_background = 2131231177;
        public static final int notification_template_icon_bg = 2131231179;
        public static final int notification_template_icon_low_bg = 2131231180;
        public static final int notification_tile_bg = 2131231181;
        public static final int notify_panel_notification_icon_bg = 2131231182;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131361852;
        public static final int action_divider = 2131361854;
        public static final int action_image = 2131361855;
        public static final int action_text = 2131361861;
        public static final int actions = 2131361863;
        public static final int async = 2131361877;
        public static final int blocking = 2131361898;
        public static final int chronometer = 2131362015;
        public static final int forever = 2131362172;
        public static final int icon = 2131362226;
        public static final int icon_group = 2131362229;
        public static final int info = 2131362272;
        public static final int italic = 2131362287;
        public static final int line1 = 2131362318;
        public static final int line3 = 2131362321;
        public static final int normal = 2131362432;
        public static final int notification_background = 2131362435;
        public static final int notification_main_column = 2131362436;
        public static final int notification_main_column_container = 2131362437;
        public static final int right_icon = 2131362525;
        public static final int right_side = 2131362526;
        public static final int tag_transition_group = 2131362648;
        public static final int tag_unhandled_key_event_manager = 2131362649;
        public static final int tag_unhandled_key_listeners = 2131362650;
        public static final int text = 2131362659;
        public static final int text2 = 2131362661;
        public static final int time = 2131362680;
        public static final int title = 2131362689;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427382;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131558625;
        public static final int notification_action_tombstone = 2131558626;
        public static final int notification_template_custom_big = 2131558633;
        public static final int notification_template_icon_group = 2131558634;
        public static final int notification_template_part_chronometer = 2131558638;
        public static final int notification_template_part_time = 2131558639;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131886813;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131952074;
        public static final int TextAppearance_Compat_Notification_Info = 2131952075;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131952077;
        public static final int TextAppearance_Compat_Notification_Time = 2131952080;
        public static final int TextAppearance_Compat_Notification_Title = 2131952082;
        public static final int Widget_Compat_NotificationActionContainer = 2131952436;
        public static final int Widget_Compat_NotificationActionText = 2131952437;

        private style() {}
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359,
                2130968616, 2130969100};
        public static final int[] FontFamily = {2130969005, 2130969006, 2130969007,
                2130969008, 2130969009, 2130969010, 2130969011, 2130969012};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095,
                16844143, 16844144, 2130969003, 2130969013, 2130969014, 2130969015,
                2130969605};
        public static final int[] GradientColor = {16843165, 16843166, 16843169,
                16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {}
    }
}
