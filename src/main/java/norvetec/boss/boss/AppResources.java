/*
 * Holds Android resource IDs as int constants, grouped by resource type in nested classes, so code
 * such as AdsPreferences can pass them to Context.getString and Resources.getBoolean. Each number
 * has to equal the ID the app's resources give the same name; if one drifts, lookups return a
 * different resource or throw Resources.NotFoundException. Some fields are left blank at
 * declaration and set in a static block, which makes them ordinary static reads rather than
 * constant expressions.
 */
package norvetec.boss.boss;

/**
 * Resource IDs used by this library.
 */
public final class AppResources {

    /**
     * String resource IDs. The entries are not in numeric order, so find an entry by name when
     * updating its ID.
     */
    public static final class Strings {

        /**
         * Constants in this class are meant for getString and related string getters; passing one
         * to a getter of another type such as getBoolean throws Resources.NotFoundException.
         */
        public static final int app_copyright = 2131623972;
        public static final int dialog_button_cancel = 2131624050;
        public static final int dialog_button_no = 2131624051;
        public static final int dialog_button_ok = 2131624052;
        public static final int dialog_button_yes = 2131624054;
        public static final int settings_category_ads = 2131624133;
        public static final int settings_category_other = 2131624134;
        public static final int settings_title_about = 2131624230;
        public static final int settings_title_ads = 2131624231;
        public static final int settings_title_contact_us = 2131624236;
        public static final int settings_title_feedback = 2131624244;
        public static final int settings_title_goods = 2131624246;
        public static final int settings_title_privacy_policy = 2131624254;
        public static final int settings_title_recommend_apps = 2131624255;
        public static final int settings_title_tell = 2131624258;
        public static final int shared_preferences_key_settings_about = 2131624261;
        public static final int shared_preferences_key_settings_contact_us = 2131624266;
        public static final int shared_preferences_key_settings_feedback = 2131624273;
        public static final int shared_preferences_key_settings_goods = 2131624275;
        public static final int shared_preferences_key_settings_privacy_policy = 2131624285;
        public static final int shared_preferences_key_settings_recommend_apps = 2131624286;
        public static final int shared_preferences_key_settings_tell = 2131624288;
        /**
         * Blank final field: its value is assigned in the static block below, and it must be
         * assigned there exactly once or the class does not compile.
         */
        public static final int url_developer_page;
        public static final int url_engelboss = 2131624304;
        public static final int url_memoboss = 2131624305;
        public static final int url_noteboss;
        public static final int url_soundboss = 2131624307;
        public static final int url_suzuri;
        public static final int url_vibeboss = 2131624309;
        public static final int url_willboss;
        public static final int s1 = 2131624122;
        public static final int s2 = 2131624123;
        public static final int s3 = 2131624124;
        public static final int s4 = 2131624125;
        public static final int s5 = 2131624126;
        public static final int s6 = 2131624127;
        public static final int s7 = 2131624128;
        public static final int app_uri_noteboss;
        public static final int drive_dialog_sync_message = 2131624077;
        public static final int drive_dialog_sync_title = 2131624078;
        public static final int drive_toast_sign_in_succeeded = 2131624082;
        public static final int drive_menu_sync = 2131624081;
        public static final int settings_title_settings = 2131624256;
        public static final int app_uri_willboss;
        public static final int app_name_noteboss_full;
        public static final int app_name_noteboss = 2131623974;
        public static final int app_name_willboss_full;
        public static final int app_name_willboss = 2131623976;
        public static final int abc_action_bar_home_description = 2131623936;
        public static final int abc_action_bar_up_description = 2131623937;
        public static final int abc_action_menu_overflow_description = 2131623938;
        public static final int abc_action_mode_done = 2131623939;
        public static final int abc_activity_chooser_view_see_all = 2131623940;
        public static final int abc_activitychooserview_choose_application = 2131623941;
        public static final int abc_capital_off = 2131623942;
        public static final int abc_capital_on = 2131623943;
        public static final int abc_font_family_body_1_material = 2131623944;
        public static final int abc_font_family_body_2_material = 2131623945;
        public static final int abc_font_family_button_material = 2131623946;
        public static final int abc_font_family_caption_material = 2131623947;
        public static final int abc_font_family_display_1_material = 2131623948;
        public static final int abc_font_family_display_2_material = 2131623949;
        public static final int abc_font_family_display_3_material = 2131623950;
        public static final int abc_font_family_display_4_material = 2131623951;
        public static final int abc_font_family_headline_material = 2131623952;
        public static final int abc_font_family_menu_material = 2131623953;
        public static final int abc_font_family_subhead_material = 2131623954;
        public static final int abc_font_family_title_material = 2131623955;
        public static final int abc_search_hint = 2131623956;
        public static final int abc_searchview_description_clear = 2131623957;
        public static final int abc_searchview_description_query = 2131623958;
        public static final int abc_searchview_description_search = 2131623959;
        public static final int abc_searchview_description_submit = 2131623960;
        public static final int abc_searchview_description_voice = 2131623961;
        public static final int abc_shareactionprovider_share_with = 2131623962;
        public static final int abc_shareactionprovider_share_with_application = 2131623963;
        public static final int abc_toolbar_collapse_description = 2131623964;
        public static final int ads = 2131623967;
        public static final int ads_free_trial_dialog_button_cancel = 2131623968;
        public static final int ads_free_trial_dialog_button_play = 2131623969;
        public static final int ads_free_trial_dialog_message = 2131623970;
        public static final int ads_free_trial_dialog_title = 2131623971;
        public static final int common_google_play_services_enable_button = 2131624025;
        public static final int common_google_play_services_enable_text = 2131624026;
        public static final int common_google_play_services_enable_title = 2131624027;
        public static final int common_google_play_services_install_button = 2131624028;
        public static final int common_google_play_services_install_text = 2131624029;
        public static final int common_google_play_services_install_title = 2131624030;
        public static final int common_google_play_services_notification_channel_name = 2131624031;
        public static final int common_google_play_services_notification_ticker = 2131624032;
        public static final int common_google_play_services_unknown_issue = 2131624033;
        public static final int common_google_play_services_unsupported_text = 2131624034;
        public static final int common_google_play_services_update_button = 2131624035;
        public static final int common_google_play_services_update_text = 2131624036;
        public static final int common_google_play_services_update_title = 2131624037;
        public static final int common_google_play_services_updating_text = 2131624038;
        public static final int common_google_play_services_wear_update_text = 2131624039;
        public static final int common_open_on_phone = 2131624040;
        public static final int common_signin_button_text = 2131624041;
        public static final int common_signin_button_text_long = 2131624042;
        public static final int drawer_close = 2131624069;
        public static final int drawer_open = 2131624070;
        public static final int drive_dialog_backup_message = 2131624071;
        public static final int drive_dialog_backup_title = 2131624072;
        public static final int drive_dialog_button_no = 2131624073;
        public static final int drive_dialog_button_yes = 2131624074;
        public static final int drive_dialog_restore_message = 2131624075;
        public static final int drive_dialog_restore_title = 2131624076;
        public static final int drive_menu_backup = 2131624079;
        public static final int drive_menu_restore = 2131624080;
        public static final int search_menu_title = 2131624129;
        public static final int settings = 2131624130;
        public static final int settings_summary_ads = 2131624217;
        public static final int settings_summary_ads_purchase = 2131624218;
        public static final int settings_title_ads_free_trial = 2131624232;
        public static final int share_with;
        /**
         * Preference key for the ads flag; setAdsEnabled writes it and isAdsOff reads it.
         */
        public static final int shared_preferences_key_settings_ads;
        /**
         * Preference key for the trial end time in epoch milliseconds; startFreeTrial writes it
         * and shouldShowAds requires the current time to be before it.
         */
        public static final int shared_preferences_key_settings_ads_free_trial_expire;
        /**
         * Preference key for the trial start time; shouldShowAds requires the current time to be
         * at or after it.
         */
        public static final int shared_preferences_key_settings_ads_free_trial_inspire;
        public static final int status_bar_notification_info_overflow = 2131624289;
        public static final int suggested_for_you = 2131624290;

        static {
            app_name_noteboss_full = 2131623975;
            app_name_willboss_full = 2131623977;
            app_uri_noteboss = 2131623978;
            app_uri_willboss = 2131623979;
            share_with = 2131624260;
            shared_preferences_key_settings_ads = 2131624262;
            shared_preferences_key_settings_ads_free_trial_expire = 2131624263;
            shared_preferences_key_settings_ads_free_trial_inspire = 2131624264;
            url_developer_page = 2131624303;
            url_noteboss = 2131624306;
            url_suzuri = 2131624308;
            url_willboss = 2131624310;
        }
    }

    /**
     * Boolean resource IDs, read with Resources.getBoolean.
     */
    public static final class Bools {

        public static final int abc_action_bar_embed_tabs = 2131034112;
        public static final int abc_allow_stacked_button_bar = 2131034113;
        public static final int abc_config_actionMenuItemAllCaps = 2131034114;
        public static final int abc_config_closeDialogWhenTouchOutside = 2131034115;
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131034116;
        /**
         * ID of the bool resource that isAdsOff uses as the ads preference's value when nothing
         * has been stored yet.
         */
        public static final int shared_preferences_value_settings_ads_default;

        static {
            shared_preferences_value_settings_ads_default = 2131034117;
        }
    }
}
