package com.facebook.ads;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130903076, 2130903077, 2130903079};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = new int[]{2130903199, 2130903200, 2130903201, 2130903202, 2130903203, 2130903204};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903197, 2130903205, 2130903206, 2130903207, 2130903424};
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
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = new int[]{2130903129, 2130903222, 2130903223};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130903190, 2130903191, 2130903192, 2130903193, 2130903194, 2130903235, 2130903300, 2130903325, 2130903331};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        public static final int[] SignInButton = new int[]{2130903122, 2130903145, 2130903303};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820801;
        public static final int TextAppearance_Compat_Notification_Info = 2131820802;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820803;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820804;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820805;
        public static final int TextAppearance_Compat_Notification_Media = 2131820806;
        public static final int TextAppearance_Compat_Notification_Time = 2131820807;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820808;
        public static final int TextAppearance_Compat_Notification_Title = 2131820809;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820810;
        public static final int Theme_AppInvite_Preview = 2131820835;
        public static final int Theme_AppInvite_Preview_Base = 2131820836;
        public static final int Theme_IAPTheme = 2131820837;
        public static final int Widget_Compat_NotificationActionContainer = 2131820922;
        public static final int Widget_Compat_NotificationActionText = 2131820923;

        private style() {
        }
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131755170;
        public static final int common_google_play_services_enable_text = 2131755171;
        public static final int common_google_play_services_enable_title = 2131755172;
        public static final int common_google_play_services_install_button = 2131755173;
        public static final int common_google_play_services_install_text = 2131755174;
        public static final int common_google_play_services_install_title = 2131755175;
        public static final int common_google_play_services_notification_ticker = 2131755177;
        public static final int common_google_play_services_unknown_issue = 2131755178;
        public static final int common_google_play_services_unsupported_text = 2131755179;
        public static final int common_google_play_services_update_button = 2131755180;
        public static final int common_google_play_services_update_text = 2131755181;
        public static final int common_google_play_services_update_title = 2131755182;
        public static final int common_google_play_services_updating_text = 2131755183;
        public static final int common_google_play_services_wear_update_text = 2131755184;
        public static final int common_open_on_phone = 2131755185;
        public static final int common_signin_button_text = 2131755186;
        public static final int common_signin_button_text_long = 2131755187;
        public static final int status_bar_notification_info_overflow = 2131755715;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427420;
        public static final int notification_action_tombstone = 2131427421;
        public static final int notification_media_action = 2131427423;
        public static final int notification_media_cancel_action = 2131427424;
        public static final int notification_template_big_media = 2131427425;
        public static final int notification_template_big_media_custom = 2131427426;
        public static final int notification_template_big_media_narrow = 2131427427;
        public static final int notification_template_big_media_narrow_custom = 2131427428;
        public static final int notification_template_custom_big = 2131427429;
        public static final int notification_template_icon_group = 2131427430;
        public static final int notification_template_lines_media = 2131427431;
        public static final int notification_template_media = 2131427432;
        public static final int notification_template_media_custom = 2131427433;
        public static final int notification_template_part_chronometer = 2131427434;
        public static final int notification_template_part_time = 2131427435;

        private layout() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296258;
        public static final int google_play_services_version = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296261;

        private integer() {
        }
    }

    public static final class id {
        public static final int action0 = 2131230727;
        public static final int action_container = 2131230735;
        public static final int action_divider = 2131230737;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230745;
        public static final int adjust_height = 2131230755;
        public static final int adjust_width = 2131230756;
        public static final int async = 2131230815;
        public static final int auto = 2131230816;
        public static final int blocking = 2131230818;
        public static final int cancel_action = 2131230829;
        public static final int center = 2131230830;
        public static final int chronometer = 2131230835;
        public static final int dark = 2131230853;
        public static final int end_padder = 2131230860;
        public static final int forever = 2131230907;
        public static final int icon = 2131230936;
        public static final int icon_group = 2131230937;
        public static final int icon_only = 2131230938;
        public static final int info = 2131230952;
        public static final int italic = 2131230953;
        public static final int item_touch_helper_previous_elevation = 2131230954;
        public static final int light = 2131230956;
        public static final int line1 = 2131230960;
        public static final int line3 = 2131230961;
        public static final int media_actions = 2131230989;
        public static final int none = 2131231082;
        public static final int normal = 2131231083;
        public static final int notification_background = 2131231088;
        public static final int notification_main_column = 2131231089;
        public static final int notification_main_column_container = 2131231090;
        public static final int radio = 2131231124;
        public static final int right_icon = 2131231137;
        public static final int right_side = 2131231138;
        public static final int standard = 2131231166;
        public static final int status_bar_latest_event_content = 2131231168;
        public static final int text = 2131231180;
        public static final int text2 = 2131231181;
        public static final int time = 2131231204;
        public static final int title = 2131231205;
        public static final int wide = 2131231280;
        public static final int wrap_content = 2131231283;

        private id() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165286;
        public static final int common_google_signin_btn_icon_dark = 2131165287;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165288;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165289;
        public static final int common_google_signin_btn_icon_light = 2131165292;
        public static final int common_google_signin_btn_icon_light_focused = 2131165293;
        public static final int common_google_signin_btn_icon_light_normal = 2131165294;
        public static final int common_google_signin_btn_text_dark = 2131165296;
        public static final int common_google_signin_btn_text_dark_focused = 2131165297;
        public static final int common_google_signin_btn_text_dark_normal = 2131165298;
        public static final int common_google_signin_btn_text_light = 2131165301;
        public static final int common_google_signin_btn_text_light_focused = 2131165302;
        public static final int common_google_signin_btn_text_light_normal = 2131165303;
        public static final int notification_action_background = 2131165425;
        public static final int notification_bg = 2131165426;
        public static final int notification_bg_low = 2131165427;
        public static final int notification_bg_low_normal = 2131165428;
        public static final int notification_bg_low_pressed = 2131165429;
        public static final int notification_bg_normal = 2131165430;
        public static final int notification_bg_normal_pressed = 2131165431;
        public static final int notification_icon_background = 2131165432;
        public static final int notification_template_icon_bg = 2131165434;
        public static final int notification_template_icon_low_bg = 2131165435;
        public static final int notification_tile_bg = 2131165436;
        public static final int notify_panel_notification_icon_bg = 2131165437;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099727;
        public static final int compat_button_inset_vertical_material = 2131099728;
        public static final int compat_button_padding_horizontal_material = 2131099729;
        public static final int compat_button_padding_vertical_material = 2131099730;
        public static final int compat_control_corner_material = 2131099731;
        public static final int fastscroll_default_thickness = 2131099739;
        public static final int fastscroll_margin = 2131099740;
        public static final int fastscroll_minimum_range = 2131099741;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099749;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099750;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099751;
        public static final int notification_action_icon_size = 2131099752;
        public static final int notification_action_text_size = 2131099753;
        public static final int notification_big_circle_margin = 2131099754;
        public static final int notification_content_margin_start = 2131099755;
        public static final int notification_large_icon_height = 2131099756;
        public static final int notification_large_icon_width = 2131099757;
        public static final int notification_main_column_padding_top = 2131099758;
        public static final int notification_media_narrow_margin = 2131099759;
        public static final int notification_right_icon_size = 2131099760;
        public static final int notification_right_side_padding_top = 2131099761;
        public static final int notification_small_icon_background_padding = 2131099762;
        public static final int notification_small_icon_size_as_large = 2131099763;
        public static final int notification_subtext_size = 2131099764;
        public static final int notification_top_pad = 2131099765;
        public static final int notification_top_pad_large_text = 2131099766;

        private dimen() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034162;
        public static final int common_google_signin_btn_text_dark_default = 2131034163;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034164;
        public static final int common_google_signin_btn_text_dark_focused = 2131034165;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034166;
        public static final int common_google_signin_btn_text_light = 2131034167;
        public static final int common_google_signin_btn_text_light_default = 2131034168;
        public static final int common_google_signin_btn_text_light_disabled = 2131034169;
        public static final int common_google_signin_btn_text_light_focused = 2131034170;
        public static final int common_google_signin_btn_text_light_pressed = 2131034171;
        public static final int notification_action_color_filter = 2131034211;
        public static final int notification_icon_bg_color = 2131034212;
        public static final int notification_material_background_media_default_color = 2131034213;
        public static final int primary_text_default_material_dark = 2131034218;
        public static final int ripple_material_light = 2131034225;
        public static final int secondary_text_default_material_dark = 2131034228;
        public static final int secondary_text_default_material_light = 2131034229;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class attr {
        public static final int adSize = 2130903076;
        public static final int adSizes = 2130903077;
        public static final int adUnitId = 2130903079;
        public static final int buttonSize = 2130903122;
        public static final int circleCrop = 2130903129;
        public static final int colorScheme = 2130903145;
        public static final int fastScrollEnabled = 2130903190;
        public static final int fastScrollHorizontalThumbDrawable = 2130903191;
        public static final int fastScrollHorizontalTrackDrawable = 2130903192;
        public static final int fastScrollVerticalThumbDrawable = 2130903193;
        public static final int fastScrollVerticalTrackDrawable = 2130903194;
        public static final int font = 2130903197;
        public static final int fontProviderAuthority = 2130903199;
        public static final int fontProviderCerts = 2130903200;
        public static final int fontProviderFetchStrategy = 2130903201;
        public static final int fontProviderFetchTimeout = 2130903202;
        public static final int fontProviderPackage = 2130903203;
        public static final int fontProviderQuery = 2130903204;
        public static final int fontStyle = 2130903205;
        public static final int fontWeight = 2130903207;
        public static final int imageAspectRatio = 2130903222;
        public static final int imageAspectRatioAdjust = 2130903223;
        public static final int layoutManager = 2130903235;
        public static final int reverseLayout = 2130903300;
        public static final int scopeUris = 2130903303;
        public static final int spanCount = 2130903325;
        public static final int stackFromEnd = 2130903331;

        private attr() {
        }
    }
}
