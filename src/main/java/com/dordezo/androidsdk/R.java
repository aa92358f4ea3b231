package com.dordezo.androidsdk;

public final class R {
    public static final class styleable {
        public static final int[] AdsAttrs = {2130772001, 2130772002, 2130772003};
        public static final int[] CustomTextView = {2130772177};
        public static final int[] LoadingImageView = {2130772200, 2130772201, 2130772202};
        public static final int[] SignInButton = {2130772241, 2130772242, 2130772243};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int CustomTextView_ttf_name = 0;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131624141;
        public static final int com_dordezo_app_rating_color = 2131623978;
        public static final int com_dordezo_black = 2131623979;
        public static final int com_dordezo_black_overlay = 2131623980;
        public static final int com_dordezo_black_overlay_video = 2131623981;
        public static final int com_dordezo_counter_color = 2131623983;
        public static final int com_dordezo_explanation_font_color = 2131623984;
        public static final int com_dordezo_main_font_color = 2131623987;
        public static final int com_dordezo_play_font_color = 2131623988;
        public static final int com_dordezo_white = 2131623989;
        public static final int common_google_signin_btn_text_dark_default = 2131623990;
        public static final int common_google_signin_btn_text_dark_disabled = 2131623991;
        public static final int common_google_signin_btn_text_dark_focused = 2131623992;
        public static final int common_google_signin_btn_text_dark_pressed = 2131623993;
        public static final int common_google_signin_btn_text_light = 2131624142;
        public static final int common_google_signin_btn_text_light_default = 2131623994;
        public static final int common_google_signin_btn_text_light_disabled = 2131623995;
        public static final int common_google_signin_btn_text_light_focused = 2131623996;
        public static final int common_google_signin_btn_text_light_pressed = 2131623997;
    }

    public static final class string {
        public static final int accept = 2131296275;
        public static final int common_google_play_services_enable_button = 2131296293;
        public static final int common_google_play_services_enable_text = 2131296294;
        public static final int common_google_play_services_enable_title = 2131296295;
        public static final int common_google_play_services_install_button = 2131296296;
        public static final int common_google_play_services_install_text = 2131296297;
        public static final int common_google_play_services_install_title = 2131296298;
        public static final int common_google_play_services_notification_ticker = 2131296299;
        public static final int common_google_play_services_unknown_issue = 2131296300;
        public static final int common_google_play_services_unsupported_text = 2131296301;
        public static final int common_google_play_services_update_button = 2131296302;
        public static final int common_google_play_services_update_text = 2131296303;
        public static final int common_google_play_services_update_title = 2131296304;
        public static final int common_google_play_services_updating_text = 2131296305;
        public static final int common_google_play_services_wear_update_text = 2131296306;
        public static final int common_open_on_phone = 2131296307;
        public static final int common_signin_button_text = 2131296308;
        public static final int common_signin_button_text_long = 2131296309;
        public static final int create_calendar_message = 2131296310;
        public static final int create_calendar_title = 2131296311;
        public static final int debug_menu_ad_information = 2131296312;
        public static final int debug_menu_creative_preview = 2131296313;
        public static final int debug_menu_title = 2131296314;
        public static final int debug_menu_troubleshooting = 2131296315;
        public static final int decline = 2131296316;
        public static final int download = 2131296415;
        public static final int go = 2131296419;
        public static final int more = 2131296422;
        public static final int store_picture_message = 2131296320;
        public static final int store_picture_title = 2131296321;
        public static final int blockGameDebriefText = 2131296404;
        public static final int blockGameTitle = 2131296405;
        public static final int bubbleBlasterGameDebriefText = 2131296406;
        public static final int bubbleBlasterGameTitle = 2131296407;
        public static final int communityGameDescription = 2131296408;
        public static final int communityGameResult1 = 2131296409;
        public static final int communityGameResult2 = 2131296410;
        public static final int communityGameResult3 = 2131296411;
        public static final int communityGameResult4 = 2131296412;
        public static final int communityGameTitle = 2131296413;
        public static final int continueGame = 2131296414;
        public static final int findDifferencesGameText = 2131296416;
        public static final int findDifferencesGameTitle = 2131296417;
        public static final int findDifferencesResultText = 2131296418;
        public static final int matchMakingMemoryGameDebriefText = 2131296420;
        public static final int matchMakingMemoryGameTitle = 2131296421;
        public static final int oneHandedGameDebriefText = 2131296423;
        public static final int oneHandedGameTitle = 2131296424;
        public static final int pathFinderGameText1 = 2131296425;
        public static final int pathFinderGameText2 = 2131296426;
        public static final int pathFinderGameTitle = 2131296427;
        public static final int pathFinderResultText = 2131296428;
        public static final int rubberGameDebriefTextCorrect = 2131296429;
        public static final int rubberGameDebriefTextFaulty = 2131296430;
        public static final int rubberGameTitle = 2131296431;
        public static final int spotGameDebriefTextCorrect = 2131296432;
        public static final int spotGameDebriefTextFaulty = 2131296433;
        public static final int spotGameDescription = 2131296434;
        public static final int spotGameTitle = 2131296435;
        public static final int swapGameDebriefText = 2131296436;
        public static final int swapGameTitle = 2131296437;
        public static final int title_activity_abstract_game = 2131296438;
        public static final int title_activity_block_game = 2131296439;
        public static final int title_activity_bubble_blaster_game = 2131296440;
        public static final int title_activity_community = 2131296441;
        public static final int title_activity_find_differences_game = 2131296442;
        public static final int title_activity_match_making_memory_game = 2131296443;
        public static final int title_activity_one_handed_bandit_game = 2131296444;
        public static final int title_activity_path_finder_game = 2131296445;
        public static final int title_activity_rubber_game = 2131296446;
        public static final int title_activity_slot_machine_game = 2131296447;
        public static final int title_activity_spot_game_acitivty = 2131296448;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131427648;
    }

    public static final class layout {
        public static final int com_dordezo_activity_main = 2130968615;
        public static final int com_dordezo_empty_layout = 2130968616;
    }

    public static final class integer {
        public static final int com_dordezo_card_flip_time_full = 2131492871;
        public static final int com_dordezo_card_flip_time_half = 2131492872;
        public static final int google_play_services_version = 2131492873;
    }

    public static final class id {
        public static final int adjust_height = 2131689534;
        public static final int adjust_width = 2131689535;
        public static final int auto = 2131689513;
        public static final int dark = 2131689544;
        public static final int icon_only = 2131689541;
        public static final int light = 2131689545;
        public static final int none = 2131689496;
        public static final int standard = 2131689542;
        public static final int wide = 2131689543;
        public static final int blockgamebutton = 2131689668;
        public static final int bubbleblasterbutton = 2131689669;
        public static final int communitybutton = 2131689670;
        public static final int finddifferencesbutton = 2131689671;
        public static final int matchmakingbutton = 2131689672;
        public static final int onehandedbutton = 2131689673;
        public static final int pathfinderbutton = 2131689674;
        public static final int rubberbutton = 2131689675;
        public static final int spotbutton = 2131689676;
        public static final int swapbutton = 2131689677;
        public static final int nogametypebutton = 2131689678;
        public static final int isgameavailablebutton = 2131689679;
        public static final int loadrewardedad = 2131689680;
        public static final int interstitial = 2131689681;
        public static final int dordezo_background = 2131689682;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837650;
        public static final int common_google_signin_btn_icon_dark = 2130837651;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837652;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837653;
        public static final int common_google_signin_btn_icon_light = 2130837656;
        public static final int common_google_signin_btn_icon_light_focused = 2130837657;
        public static final int common_google_signin_btn_icon_light_normal = 2130837658;
        public static final int common_google_signin_btn_text_dark = 2130837660;
        public static final int common_google_signin_btn_text_dark_focused = 2130837661;
        public static final int common_google_signin_btn_text_dark_normal = 2130837662;
        public static final int common_google_signin_btn_text_light = 2130837665;
        public static final int common_google_signin_btn_text_light_focused = 2130837666;
        public static final int common_google_signin_btn_text_light_normal = 2130837667;
        public static final int video_overlay_download_button = 2130837906;
        public static final int video_overlay_timebar = 2130837907;
        public static final int video_overlay_timebar_circle = 2130837908;
        public static final int webview_backbutton = 2130837912;
        public static final int webview_closebutton = 2130837913;
        public static final int webview_forwardbutton = 2130837914;
        public static final int webview_loading = 2130837915;
        public static final int webview_openbrowser = 2130837916;
        public static final int webview_terminatebutton = 2130837917;
        public static final int debrief_community_button_default = 2130837670;
        public static final int debrief_skip_button = 2130837671;
        public static final int debrief_star_empty = 2130837672;
        public static final int debrief_star_filled = 2130837673;
        public static final int game_block_tile_correct = 2130837688;
        public static final int game_block_tile_default = 2130837689;
        public static final int game_block_tile_faulty = 2130837690;
        public static final int game_bubbleblaster_image = 2130837691;
        public static final int game_counter_background_landscape = 2130837692;
        public static final int game_counter_background_portrait = 2130837693;
        public static final int game_evaluation_correct = 2130837694;
        public static final int game_evaluation_wrong = 2130837695;
        public static final int game_find_diff_continue_default = 2130837696;
        public static final int game_find_diff_marker = 2130837697;
        public static final int game_interstitial_background = 2130837698;
        public static final int game_interstitial_button_empty = 2130837699;
        public static final int game_interstitial_button_filled = 2130837700;
        public static final int game_interstitial_skip_button = 2130837701;
        public static final int game_pathfinder_circle = 2130837702;
        public static final int game_pathfinder_cursor = 2130837703;
        public static final int game_pathfinder_finishline = 2130837704;
        public static final int game_spot_answer_default = 2130837705;
        public static final int introscreen_animation_block_element_blue = 2130837789;
        public static final int introscreen_animation_block_element_red = 2130837790;
        public static final int introscreen_animation_bubble = 2130837791;
        public static final int introscreen_animation_bubble_pop = 2130837792;
        public static final int introscreen_animation_click_effect = 2130837793;
        public static final int introscreen_animation_community_a = 2130837794;
        public static final int introscreen_animation_community_b = 2130837795;
        public static final int introscreen_animation_find_differences_marker = 2130837796;
        public static final int introscreen_animation_hand = 2130837797;
        public static final int introscreen_animation_head = 2130837798;
        public static final int introscreen_animation_image_find_differences = 2130837799;
        public static final int introscreen_animation_match_making_card = 2130837800;
        public static final int introscreen_animation_match_making_card_red_border = 2130837801;
        public static final int introscreen_animation_match_making_card_red_content = 2130837802;
        public static final int introscreen_animation_match_making_container = 2130837803;
        public static final int introscreen_animation_movie_background = 2130837804;
        public static final int introscreen_animation_one_handed_element1 = 2130837805;
        public static final int introscreen_animation_one_handed_element2 = 2130837806;
        public static final int introscreen_animation_one_handed_element3 = 2130837807;
        public static final int introscreen_animation_one_handed_element_red = 2130837808;
        public static final int introscreen_animation_path_blue = 2130837809;
        public static final int introscreen_animation_path_blue_dotted = 2130837810;
        public static final int introscreen_animation_path_red = 2130837811;
        public static final int introscreen_animation_play = 2130837812;
        public static final int introscreen_animation_questionscreen = 2130837813;
        public static final int introscreen_animation_rubber_image = 2130837814;
        public static final int introscreen_animation_selected_answer = 2130837815;
        public static final int introscreen_animation_swap_circle = 2130837816;
        public static final int introscreen_animation_swap_element1 = 2130837817;
        public static final int introscreen_animation_swap_element10 = 2130837818;
        public static final int introscreen_animation_swap_element12 = 2130837819;
        public static final int introscreen_animation_swap_element2 = 2130837820;
        public static final int introscreen_animation_swap_element3 = 2130837821;
        public static final int introscreen_animation_swap_element4 = 2130837822;
        public static final int introscreen_animation_swap_element5 = 2130837823;
        public static final int introscreen_animation_swap_element6 = 2130837824;
        public static final int introscreen_animation_swap_element7 = 2130837825;
        public static final int introscreen_animation_swap_element8 = 2130837826;
        public static final int introscreen_animation_swap_element9 = 2130837827;
        public static final int introscreen_animation_swap_element_red = 2130837828;
        public static final int introscreen_animation_timeline = 2130837829;
        public static final int introscreen_animation_timeline_circle = 2130837830;
        public static final int introscreen_animation_timeline_dotted = 2130837831;
        public static final int introscreen_animation_timer_dot = 2130837832;
        public static final int introscreen_animation_timer_spark = 2130837833;
        public static final int introscreen_animation_timer_text = 2130837834;
        public static final int introscreen_animation_unselected_answer = 2130837835;
        public static final int introscreen_background = 2130837836;
        public static final int introscreen_background_highlight = 2130837837;
        public static final int introscreen_button_play_landscape_default = 2130837838;
        public static final int introscreen_button_play_portrait_default = 2130837839;
        public static final int introscreen_button_skip = 2130837840;
        public static final int introscreen_image_rotate_to_landscape = 2130837841;
        public static final int introscreen_image_rotate_to_portrait = 2130837842;
        public static final int introscreen_image_dordezo_logo = 2130837843;
        public static final int introscreen_image_dordezo_logo_light = 2130837844;
    }

    public static final class attr {
        public static final int circleCrop = 2130772202;
        public static final int imageAspectRatio = 2130772201;
        public static final int imageAspectRatioAdjust = 2130772200;
        public static final int ttf_name = 2130772177;
        public static final int buttonSize = 2130772241;
        public static final int colorScheme = 2130772242;
        public static final int scopeUris = 2130772243;
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
    }

    public static final class animator {
        public static final int com_dordezo_card_flip_left_in = 2131099648;
        public static final int com_dordezo_card_flip_left_out = 2131099649;
        public static final int com_dordezo_card_flip_right_in = 2131099650;
        public static final int com_dordezo_card_flip_right_out = 2131099651;
    }
}
