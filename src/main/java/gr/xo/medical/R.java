package gr.xo.medical;

public final class R {
    public static final class anim {
        public static final int decelerate_interpolator = 0x7f040000;
        public static final int fade = 0x7f040001;
        public static final int grow_fade_in_center = 0x7f040002;
        public static final int hold = 0x7f040003;
    }
    public static final class array {
        public static final int about_strings = 0x7f080000;
        public static final int entries_preference_languages = 0x7f080003;
        public static final int entryvalues_preference_languages = 0x7f080004;
        public static final int spinner_clinic_strings = 0x7f080001;
        public static final int spinner_strings = 0x7f080002;
    }
    public static final class attr {
        public static final int circleCrop=0x7f010004;
        public static final int imageAspectRatio=0x7f010003;
        public static final int imageAspectRatioAdjust=0x7f010002;
        public static final int textBody=0x7f010000;
        public static final int textTitle=0x7f010001;
    }
    public static final class color {
        public static final int background=0x7f0a0000;
        public static final int backgroundAlbums=0x7f0a0001;
        public static final int contact_color=0x7f0a0016;
        /** Details view background color
         */
        public static final int details_background=0x7f0a0002;
        /** Details view background color
         */
        public static final int details_background2=0x7f0a0003;
        public static final int details_font=0x7f0a0004;
        public static final int details_font2=0x7f0a0005;
        /** Color used in the dialog 
         */
        public static final int dialog_text_color=0x7f0a0006;
        public static final int route_color1=0x7f0a0007;
        public static final int tabDivider=0x7f0a0008;
        public static final int tabNotSelected=0x7f0a0009;
        public static final int tabPressed=0x7f0a000a;
        public static final int tabSelected=0x7f0a000b;
        public static final int title_background1=0x7f0a000c;
        public static final int title_background2=0x7f0a000d;
        public static final int title_background3=0x7f0a000e;
        public static final int title_background4=0x7f0a000f;
        public static final int title_hospital_background1=0x7f0a0010;
        public static final int title_hospital_background2=0x7f0a0011;
        public static final int title_hospital_background3=0x7f0a0012;
        public static final int title_hospital_background4=0x7f0a0013;
        public static final int title_separator=0x7f0a0014;
        /** The color of the title text
         */
        public static final int title_text=0x7f0a0015;
        /** The color of the tab text
         */
        public static final int tab_title_color=0x7f0a0017;
        /** The color of the title text
         */
        public static final int title_color=0x7f0a0018;
    }
    public static final class dimen {
        public static final int text_size_large=0x7f0b0000;
        public static final int text_size_medium=0x7f0b0001;
        public static final int text_size_small=0x7f0b0002;
        public static final int text_size_very_small=0x7f0b0003;
        /** Menubar title height
         */
        public static final int title_height=0x7f0b0004;
    }
    public static final class drawable {
        public static final int arrow_down=0x7f020000;
        public static final int arrow_up=0x7f020001;
        public static final int ballon_tip=0x7f020002;
        public static final int ballon_tip2=0x7f020003;
        public static final int balloon_normal=0x7f020004;
        public static final int balloon_overlay_bg_selector=0x7f020005;
        public static final int balloon_overlay_close=0x7f020006;
        public static final int balloon_pressed=0x7f020007;
        public static final int btn_bg_pressed=0x7f020008;
        public static final int btn_bg_selected=0x7f020009;
        public static final int btn_hospital=0x7f02000a;
        public static final int btn_hospital_normal=0x7f02000b;
        public static final int btn_hospital_pressed=0x7f02000c;
        public static final int btn_hospital_selected=0x7f02000d;
        public static final int btn_normal=0x7f02000e;
        public static final int btn_orange_matte=0x7f02000f;
        public static final int btn_pharmacy=0x7f020010;
        public static final int btn_pressed=0x7f020011;
        public static final int btn_selected=0x7f020012;
        /** Custom view background
         */
        public static final int cell_background=0x7f020013;
        /** Custom view background
         */
        public static final int cell_hospital_paid_background=0x7f020014;
        /** Custom view background
         */
        public static final int cell_paid_background=0x7f020015;
        public static final int custom_navbar_button_normal=0x7f020016;
        public static final int custom_navbar_button_pressed=0x7f020017;
        public static final int custom_navbar_button_unselected=0x7f020018;
        public static final int custom_navbar_hospital_button_normal=0x7f020019;
        public static final int custom_navbar_hospital_button_unselected=0x7f02001a;
        public static final int custom_state_button_selector=0x7f02001b;
        public static final int custom_state_hospital_button_selector=0x7f02001c;
        public static final int customm_panel_background=0x7f02001d;
        public static final int customm_panel_background2=0x7f02001e;
        public static final int details_background=0x7f02001f;
        public static final int directions_action0=0x7f020020;
        public static final int directions_action1=0x7f020021;
        public static final int directions_action10=0x7f020022;
        public static final int directions_action11=0x7f020023;
        public static final int directions_action12=0x7f020024;
        public static final int directions_action13=0x7f020025;
        public static final int directions_action14=0x7f020026;
        public static final int directions_action2=0x7f020027;
        public static final int directions_action3=0x7f020028;
        public static final int directions_action4=0x7f020029;
        public static final int directions_action5=0x7f02002a;
        public static final int directions_action6=0x7f02002b;
        public static final int directions_action7=0x7f02002c;
        public static final int directions_action8=0x7f02002d;
        public static final int directions_action9=0x7f02002e;
        public static final int gradient_header=0x7f02002f;
        public static final int ic_accessory_indicator=0x7f020030;
        public static final int ic_accessory_indicator2=0x7f020031;
        public static final int ic_address=0x7f020032;
        public static final int ic_address2=0x7f020033;
        public static final int ic_alert=0x7f020034;
        public static final int ic_arrow_left=0x7f020035;
        public static final int ic_arrow_right=0x7f020036;
        public static final int ic_checkmark=0x7f020037;
        public static final int ic_checkmark_green=0x7f020038;
        public static final int ic_checkmark_red=0x7f020039;
        public static final int ic_details=0x7f02003a;
        public static final int ic_details2=0x7f02003b;
        public static final int ic_directions=0x7f02003c;
        public static final int ic_directions2=0x7f02003d;
        public static final int ic_duty=0x7f02003e;
        public static final int ic_duty2=0x7f02003f;
        public static final int ic_email=0x7f020040;
        public static final int ic_email2=0x7f020041;
        public static final int ic_extrainfo=0x7f020042;
        public static final int ic_firstaid_default=0x7f020043;
        public static final int ic_launcher=0x7f020044;
        public static final int ic_map_hospital=0x7f020045;
        public static final int ic_map_pharmacy=0x7f020046;
        public static final int ic_maps_indicator_current_position=0x7f020047;
        public static final int ic_menu_info_details=0x7f020048;
        public static final int ic_menu_preferences=0x7f020049;
        public static final int ic_menu_refresh=0x7f02004a;
        public static final int ic_minus=0x7f02004b;
        public static final int ic_my_location=0x7f02004c;
        public static final int ic_news_default=0x7f02004d;
        public static final int ic_openhours=0x7f02004e;
        public static final int ic_pharmacy=0x7f02004f;
        public static final int ic_phone=0x7f020050;
        public static final int ic_phone2=0x7f020051;
        public static final int ic_photos=0x7f020052;
        public static final int ic_plus=0x7f020053;
        public static final int ic_pulltorefresh_arrow=0x7f020054;
        public static final int ic_sos=0x7f020055;
        public static final int ic_splash_cross=0x7f020056;
        public static final int ic_splash_icon=0x7f020057;
        public static final int ic_splash_poweredby=0x7f020058;
        public static final int ic_splash_title=0x7f020059;
        public static final int ic_tab_deals_grey=0x7f02005a;
        public static final int ic_tab_deals_white=0x7f02005b;
        public static final int ic_tab_firstaid=0x7f02005c;
        public static final int ic_tab_firstaid_grey=0x7f02005d;
        public static final int ic_tab_firstaid_white=0x7f02005e;
        public static final int ic_tab_healthnews=0x7f02005f;
        public static final int ic_tab_healthnews_grey=0x7f020060;
        public static final int ic_tab_healthnews_white=0x7f020061;
        public static final int ic_tab_hospital=0x7f020062;
        public static final int ic_tab_hospital_grey=0x7f020063;
        public static final int ic_tab_hospital_white=0x7f020064;
        public static final int ic_tab_pharmacy=0x7f020065;
        public static final int ic_tab_pharmacy_grey=0x7f020066;
        public static final int ic_tab_pharmacy_white=0x7f020067;
        public static final int ic_tab_sos=0x7f020068;
        public static final int ic_tab_sos_grey=0x7f020069;
        public static final int ic_tab_sos_white=0x7f02006a;
        public static final int ic_title_list=0x7f02006b;
        public static final int ic_title_list_default=0x7f02006c;
        public static final int ic_title_list_focused=0x7f02006d;
        public static final int ic_title_list_pressed=0x7f02006e;
        public static final int ic_title_map=0x7f02006f;
        public static final int ic_title_map_default=0x7f020070;
        public static final int ic_title_map_focused=0x7f020071;
        public static final int ic_title_map_pressed=0x7f020072;
        public static final int ic_title_refresh=0x7f020073;
        public static final int ic_title_refresh_default=0x7f020074;
        public static final int ic_title_refresh_focused=0x7f020075;
        public static final int ic_title_refresh_pressed=0x7f020076;
        public static final int ic_title_search=0x7f020077;
        public static final int ic_title_search_default=0x7f020078;
        public static final int ic_title_search_focused=0x7f020079;
        public static final int ic_title_search_pressed=0x7f02007a;
        public static final int ic_website=0x7f02007b;
        public static final int ic_website2=0x7f02007c;
        public static final int list_selector=0x7f02007d;
        public static final int list_selector_default=0x7f02007e;
        public static final int list_selector_focused=0x7f02007f;
        public static final int list_selector_hospital_paid_selector=0x7f020080;
        public static final int list_selector_paid_selector=0x7f020081;
        public static final int list_selector_pressed=0x7f020082;
        public static final int pin_green=0x7f020083;
        public static final int pin_red=0x7f020084;
        public static final int popup=0x7f020085;
        public static final int rounded_corners_bg=0x7f020086;
        public static final int spinner_dropdown_checkmark=0x7f020087;
        public static final int splash_background=0x7f020088;
        public static final int splash_background2=0x7f020089;
        public static final int tab_divider=0x7f02008a;
        /** Custom state indicator
         */
        public static final int tab_indicator_bg=0x7f02008b;
        public static final int test=0x7f02008c;
        public static final int title_background_gradient=0x7f02008d;
        public static final int title_bar_background=0x7f02008e;
        public static final int title_button=0x7f02008f;
        public static final int title_hospital_background_gradient=0x7f020090;
        public static final int transit_car=0x7f020091;
        public static final int transit_mmm=0x7f020092;
        public static final int transit_pedestrian=0x7f020093;
    }
    public static final class id {
        public static final int adjust_height=0x7f0c0003;
        public static final int adjust_width=0x7f0c0004;
        public static final int album_layout=0x7f0c0025;
        public static final int balloon_inner_layout=0x7f0c002e;
        public static final int balloon_item_snippet=0x7f0c0030;
        public static final int balloon_item_title=0x7f0c002f;
        public static final int balloon_main_layout=0x7f0c002d;
        public static final int banner=0x7f0c0016;
        public static final int btn_cancel=0x7f0c0038;
        public static final int btn_my_location=0x7f0c0035;
        public static final int btn_search=0x7f0c0039;
        public static final int caption=0x7f0c0042;
        public static final int close_img_button=0x7f0c0031;
        public static final int closing_soon_alert=0x7f0c0024;
        public static final int closing_soon_indicator=0x7f0c003e;
        public static final int directions_extra_bar=0x7f0c0018;
        public static final int distance=0x7f0c003d;
        public static final int duty_text=0x7f0c0040;
        public static final int gallery=0x7f0c0029;
        public static final int gallery_layout=0x7f0c0028;
        public static final int header=0x7f0c0044;
        public static final int hospital_header=0x7f0c0023;
        public static final int icon=0x7f0c0008;
        public static final int image=0x7f0c0045;
        public static final int layout_list_root=0x7f0c0006;
        public static final int layout_root=0x7f0c0032;
        public static final int left_arrow=0x7f0c002a;
        public static final int list=0x7f0c0021;
        public static final int mainPhoto=0x7f0c0027;
        public static final int mapview=0x7f0c0020;
        public static final int marker_img_view=0x7f0c0041;
        public static final int none=0x7f0c0005;
        public static final int option1=0x7f0c001c;
        public static final int option2=0x7f0c001d;
        public static final int option3=0x7f0c001e;
        public static final int pharmacy_address=0x7f0c000b;
        public static final int pharmacy_address_bottom=0x7f0c000c;
        public static final int pharmacy_directions=0x7f0c000d;
        public static final int pharmacy_directions_bottom=0x7f0c000e;
        public static final int pharmacy_duty=0x7f0c000a;
        public static final int pharmacy_email=0x7f0c0013;
        public static final int pharmacy_email_bottom=0x7f0c0014;
        public static final int pharmacy_infoTxt=0x7f0c0015;
        public static final int pharmacy_name=0x7f0c0009;
        public static final int pharmacy_phone=0x7f0c000f;
        public static final int pharmacy_phone_bottom=0x7f0c0010;
        public static final int pharmacy_website=0x7f0c0011;
        public static final int pharmacy_website_bottom=0x7f0c0012;
        public static final int photo=0x7f0c003a;
        public static final int photo_ind=0x7f0c0043;
        public static final int profileSwitcher=0x7f0c001f;
        public static final int right_arrow=0x7f0c002b;
        public static final int scroll_profile=0x7f0c0007;
        public static final int search_btn=0x7f0c0022;
        public static final int search_text=0x7f0c0033;
        public static final int spinner=0x7f0c0036;
        public static final int spinner_clinic=0x7f0c0037;
        public static final int subtitle=0x7f0c003f;
        public static final int switch_btn=0x7f0c0017;
        public static final int text=0x7f0c003b;
        public static final int text1=0x7f0c003c;
        public static final int title=0x7f0c0026;
        public static final int title_container=0x7f0c0000;
        public static final int title_logo=0x7f0c0001;
        public static final int title_text=0x7f0c0002;
        public static final int transit_type_car=0x7f0c0019;
        public static final int transit_type_foot=0x7f0c001a;
        public static final int transit_type_mmm=0x7f0c001b;
        public static final int webview=0x7f0c002c;
        public static final int where=0x7f0c0034;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0d0000;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_details=0x7f030001;
        public static final int activity_details_hospital=0x7f030002;
        public static final int activity_directions=0x7f030003;
        public static final int activity_hospitals=0x7f030004;
        public static final int activity_list=0x7f030005;
        public static final int activity_main_tab=0x7f030006;
        public static final int activity_map=0x7f030007;
        public static final int activity_pharmacies=0x7f030008;
        public static final int activity_photo_gallery=0x7f030009;
        public static final int activity_splash=0x7f03000a;
        public static final int activity_webviev=0x7f03000b;
        public static final int balloon=0x7f03000c;
        public static final int dialog_list=0x7f03000d;
        public static final int dialog_search_hospital=0x7f03000e;
        public static final int dialog_search_pharmacy=0x7f03000f;
        public static final int image_text_row=0x7f030010;
        public static final int info_text=0x7f030011;
        public static final int list_empty=0x7f030012;
        public static final int list_row_about=0x7f030013;
        public static final int list_row_directions=0x7f030014;
        public static final int list_row_hospital=0x7f030015;
        public static final int list_row_pharmacy=0x7f030016;
        public static final int list_row_sos_phone=0x7f030017;
        public static final int marker_layout=0x7f030018;
        public static final int photo_gallery_item=0x7f030019;
        public static final int pull_to_refresh_header=0x7f03001a;
        public static final int spinner_dropdown_item=0x7f03001b;
        public static final int tab_indicator=0x7f03001c;
    }

    public static final class plurals {
        public static final int photos=0x7f090000;
    }

    public static final class raw {
        public static final int clinics=0x7f060000;
        public static final int deals=0x7f060001;
        public static final int gtm_analytics=0x7f060002;
        public static final int gtm_container=0x7f060003;
        public static final int html_help=0x7f060004;
        public static final int html_info_about=0x7f060005;
        public static final int html_info_contact=0x7f060006;
        public static final int html_info_terms=0x7f060007;
        public static final int info_about=0x7f060008;
        public static final int info_contact=0x7f060009;
        public static final int info_terms=0x7f06000a;
    }

    public static final class string {
        public static final int STATS_ACTION_ABOUT=0x7f070057;
        public static final int STATS_ACTION_ADDRESS=0x7f070058;
        public static final int STATS_ACTION_AREA=0x7f070059;
        public static final int STATS_ACTION_CALENDAR=0x7f07005a;
        public static final int STATS_ACTION_CINEMA=0x7f07005b;
        public static final int STATS_ACTION_CONTACT=0x7f07005c;
        public static final int STATS_ACTION_DETAILS=0x7f07005d;
        public static final int STATS_ACTION_FILMS=0x7f07005e;
        public static final int STATS_ACTION_HELP=0x7f07005f;
        public static final int STATS_ACTION_LOGIN=0x7f070060;
        public static final int STATS_ACTION_MAIN=0x7f070061;
        public static final int STATS_ACTION_PERFORMANCE=0x7f070062;
        public static final int STATS_ACTION_PHONE=0x7f070063;
        public static final int STATS_ACTION_ROUTE=0x7f070064;
        public static final int STATS_ACTION_SEARCH=0x7f070065;
        public static final int STATS_ACTION_TERMS=0x7f070066;
        public static final int STATS_ACTION_THEATER=0x7f070067;
        public static final int STATS_AROUND_ME=0x7f070068;
        public static final int STATS_BUSINESS_SEARCH=0x7f070069;
        public static final int STATS_CINEMAS=0x7f07006a;
        public static final int STATS_ERROR=0x7f07006b;
        public static final int STATS_GAS_STATIONS=0x7f07006c;
        public static final int STATS_HOSPITALS=0x7f07006d;
        public static final int STATS_INFO=0x7f07006e;
        public static final int STATS_LABEL_AUTOMATIC=0x7f07006f;
        public static final int STATS_LABEL_CALL=0x7f070070;
        public static final int STATS_LABEL_MANUAL=0x7f070071;
        public static final int STATS_LABEL_NEW_RADIUS=0x7f070072;
        public static final int STATS_LABEL_NORMAL=0x7f070073;
        public static final int STATS_LABEL_POI=0x7f070074;
        public static final int STATS_LABEL_SAVE=0x7f070075;
        public static final int STATS_LABEL_SAVED=0x7f070076;
        public static final int STATS_LABEL_SEARCH=0x7f070077;
        public static final int STATS_LABEL_SHOW=0x7f070078;
        public static final int STATS_LABEL_SUGGESTED_RADIUS=0x7f070079;
        public static final int STATS_MAPS=0x7f07007a;
        public static final int STATS_MY_XO=0x7f07007b;
        public static final int STATS_PHARMACIES=0x7f07007c;
        public static final int STATS_PUB_TRANSPORT=0x7f07007d;
        public static final int STATS_SOS_PHONES=0x7f07007e;
        public static final int STATS_THEATERS=0x7f07007f;
        public static final int about=0x7f070001;
        public static final int about_footer=0x7f070080;
        public static final int address_not_found=0x7f070002;
        public static final int all_clinics_on_duty=0x7f070003;
        public static final int app_name=0x7f070004;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f070081;
        public static final int auth_google_play_services_client_google_display_name=0x7f070082;
        public static final int cancel=0x7f070005;
        public static final int city_not_supported=0x7f070006;
        public static final int clinics_on_duty=0x7f070007;
        public static final int closing_soon_alert_hospitals=0x7f070008;
        public static final int closing_soon_alert_pharmacies=0x7f070009;
        public static final int common_google_play_services_unknown_issue=0x7f070000;
        public static final int connection_failure=0x7f07000a;
        public static final int current_location=0x7f07000b;
        public static final int details=0x7f07000c;
        public static final int dialog_example_address=0x7f07000d;
        public static final int dialog_example_clinic=0x7f07000e;
        public static final int dialog_example_hour=0x7f07000f;
        public static final int directions=0x7f070010;
        public static final int directions_end=0x7f070011;
        public static final int directions_start=0x7f070012;
        public static final int directions_title=0x7f070013;
        public static final int error_occured=0x7f070014;
        public static final int general_settings=0x7f070015;
        public static final int gps_not_available=0x7f070016;
        public static final int gps_off_warning=0x7f070017;
        public static final int grant_permission=0x7f070018;
        public static final int hospital_search_text=0x7f070019;
        public static final int hospital_search_title=0x7f07001a;
        public static final int hours_short=0x7f07001b;
        public static final int info=0x7f07001c;
        public static final int info1=0x7f07001d;
        public static final int info2=0x7f07001e;
        public static final int info3=0x7f07001f;
        public static final int info4=0x7f070020;
        public static final int kilometers=0x7f070021;
        public static final int km=0x7f070022;
        public static final int language_setting=0x7f070023;
        public static final int list=0x7f070024;
        public static final int loaction_services_off=0x7f070025;
        public static final int location_not_set=0x7f070026;
        public static final int location_permission_not_granted=0x7f070027;
        public static final int map=0x7f070028;
        public static final int map_key=0x7f070083;
        public static final int meters=0x7f070029;
        public static final int minutes_short=0x7f07002a;
        public static final int more_info=0x7f07002b;
        public static final int no_activity_to_handle=0x7f07002c;
        public static final int no_data_available=0x7f07002d;
        public static final int no_first_aid_available=0x7f07002e;
        public static final int no_health_news_available=0x7f07002f;
        public static final int no_internet=0x7f070030;
        public static final int no_pharmacies_available=0x7f070031;
        public static final int no_routes=0x7f070032;
        public static final int now=0x7f070033;
        public static final int ok=0x7f070034;
        public static final int on_duty=0x7f070035;
        public static final int one=0x7f070084;
        public static final int open=0x7f070036;
        public static final int pharmacy_search_text=0x7f070037;
        public static final int pharmacy_search_title=0x7f070038;
        public static final int phone_permission_not_granted=0x7f070039;
        public static final int photos=0x7f07003a;
        /** Pull to refresh components
         */
        public static final int ptr_pull_to_refresh=0x7f07003b;
        public static final int ptr_refreshing=0x7f07003c;
        public static final int ptr_release_to_refresh=0x7f07003d;
        public static final int refresh=0x7f07003e;
        public static final int route=0x7f07003f;
        public static final int search=0x7f070040;
        public static final int settings=0x7f070041;
        public static final int start=0x7f070042;
        public static final int stoixeia=0x7f070043;
        public static final int stoixeia_hospital=0x7f070044;
        public static final int stoixeia_pharmacy=0x7f070045;
        public static final int three=0x7f070085;
        public static final int time1=0x7f070046;
        public static final int time2=0x7f070047;
        public static final int time3=0x7f070048;
        public static final int time4=0x7f070049;
        public static final int time5=0x7f07004a;
        public static final int time6=0x7f07004b;
        public static final int title_deals=0x7f07004c;
        public static final int title_first_aid=0x7f07004d;
        public static final int title_first_aid2=0x7f07004e;
        public static final int title_health_news=0x7f07004f;
        public static final int title_hospitals=0x7f070050;
        public static final int title_pharmacies=0x7f070051;
        public static final int title_sos_phones=0x7f070052;
        public static final int title_sos_phones2=0x7f070053;
        public static final int two=0x7f070086;
        public static final int waiting=0x7f070054;
        public static final int where_hint=0x7f070055;
        public static final int working_days_hours=0x7f070056;
    }

    public static final class style {
        public static final int CustomDialogTextAppearance=0x7f0e0000;
        public static final int CustomDialogWindowTitle=0x7f0e0001;
        public static final int DialogExample=0x7f0e0002;
        public static final int DialogForm=0x7f0e0003;
        public static final int DialogLabel=0x7f0e0004;
        public static final int EmptyList=0x7f0e0005;
        public static final int HospitalContact=0x7f0e0006;
        /** ListView custom right accessory indicator style
         */
        public static final int HospitalRowAccessoryIndicator=0x7f0e0007;
        public static final int MedicalInfoContact=0x7f0e0008;
        public static final int MyTheme=0x7f0e0009;
        public static final int NewBorderDialogTheme=0x7f0e000a;
        public static final int NewHospitalBorderDialogTheme=0x7f0e000b;
        public static final int PharmacyContact=0x7f0e000c;
        public static final int PharmacyContactSeparator=0x7f0e000d;
        public static final int RowAccessoryIndicator=0x7f0e000e;
        public static final int TextAlbumTitle=0x7f0e000f;
        public static final int TextPhotoCaption=0x7f0e0010;
        public static final int TextPhotoIndication=0x7f0e0011;
        /** Menubar
         */
        public static final int TitleBar=0x7f0e0012;
        public static final int TitleBarAction=0x7f0e0013;
        public static final int TitleBarLogo=0x7f0e0014;
        public static final int TitleBarSeparator=0x7f0e0015;
        public static final int TitleBarText=0x7f0e0016;
        /** Spinner
         */
        public static final int Widget_Spinner=0x7f0e0017;
        public static final int Widget_Spinner1=0x7f0e0018;
        public static final int Widget_Spinner2=0x7f0e0019;
        public static final int ptr_arrow=0x7f0e001a;
        public static final int ptr_header=0x7f0e001b;
        public static final int ptr_headerContainer=0x7f0e001c;
        public static final int ptr_spinner=0x7f0e001d;
        public static final int ptr_text=0x7f0e001e;
    }

    public static final class styleable {
        /** Attributes that can be used with a LoadingImageView.



            <p>Includes the following attributes:</p>

            <table>

            <colgroup align="left" />

            <colgroup align="left" />

            <tr><th>Attribute</th><th>Description</th></tr>

            <tr><td><code>{@link #LoadingImageView_circleCrop gr.xo.medical:circleCrop}</code></td><td></td></tr>

            <tr><td><code>{@link #LoadingImageView_imageAspectRatio gr.xo.medical:imageAspectRatio}</code></td><td></td></tr>

            <tr><td><code>{@link #LoadingImageView_imageAspectRatioAdjust gr.xo.medical:imageAspectRatioAdjust}</code></td><td></td></tr>

            </table>

            @see #LoadingImageView_circleCrop
            @see #LoadingImageView_imageAspectRatio
            @see #LoadingImageView_imageAspectRatioAdjust
         */
        public static final int[] LoadingImageView={
            0x7f010002, 0x7f010003, 0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link gr.xo.medical.R.attr#circleCrop}
          attribute's value can be found in the {@link #LoadingImageView} array.

          @attr name gr.xo.medical:circleCrop
        */
        public static final int LoadingImageView_circleCrop = 2;
        /**
          <p>This symbol is the offset where the {@link gr.xo.medical.R.attr#imageAspectRatio}
          attribute's value can be found in the {@link #LoadingImageView} array.

          @attr name gr.xo.medical:imageAspectRatio
        */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
          <p>This symbol is the offset where the {@link gr.xo.medical.R.attr#imageAspectRatioAdjust}
          attribute's value can be found in the {@link #LoadingImageView} array.

          @attr name gr.xo.medical:imageAspectRatioAdjust
        */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    };
    public static final class xml {
        public static final int general_preferences=0x7f050000;
    }
}
