package com.belrenix.mobile.production;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow_buttons=0x7f020000;
        public static final int arrow_left_disabled=0x7f020001;
        public static final int arrow_left_enabled=0x7f020002;
        public static final int arrow_right_disabled=0x7f020003;
        public static final int arrow_right_enabled=0x7f020004;
        public static final int background=0x7f020005;
        public static final int background_my_coupons=0x7f020006;
        public static final int background_noise=0x7f020007;
        public static final int bought_tag=0x7f020008;
        public static final int coupon_icon=0x7f020009;
        public static final int deal_image_shadow=0x7f02000a;
        public static final int deal_pointer=0x7f02000b;
        public static final int details_container=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int ic_menu_refresh=0x7f02000e;
        public static final int logo=0x7f02000f;
        public static final int logo_bar=0x7f020010;
        public static final int preview=0x7f020011;
        public static final int round_edge=0x7f020012;
        public static final int round_edge_tab_not_selected=0x7f020013;
        public static final int round_edge_tab_selected=0x7f020014;
        public static final int round_edge_top=0x7f020015;
        public static final int splash_image=0x7f020016;
        public static final int start_image=0x7f020017;
        public static final int sync_1=0x7f020018;
        public static final int tile=0x7f020019;
        public static final int white_background=0x7f02001a;
        public static final int widget_background=0x7f02001b;
    }
    public static final class id {
        public static final int ScrlView=0x7f090000;
        public static final int about=0x7f09003e;
        public static final int address=0x7f090010;
        public static final int addressLayout=0x7f09000f;
        public static final int addressTitle=0x7f09000e;
        public static final int addressTitleLayout=0x7f09000d;
        public static final int button_left=0x7f09002a;
        public static final int button_right=0x7f090028;
        public static final int closeBy=0x7f090025;
        public static final int companyName=0x7f09001f;
        public static final int conditions=0x7f090014;
        public static final int conditionsLayout=0x7f090013;
        public static final int conditionsTitle=0x7f090012;
        public static final int conditionsTitleLayout=0x7f090011;
        public static final int contact=0x7f090022;
        public static final int copyright=0x7f090021;
        public static final int coupon=0x7f090004;
        public static final int couponCode=0x7f090006;
        public static final int couponCodeTitle=0x7f090005;
        public static final int couponList=0x7f09001c;
        public static final int couponListAll=0x7f09001e;
        public static final int couponOption=0x7f090009;
        public static final int couponOptionTitle=0x7f090008;
        public static final int coupons=0x7f09003c;
        public static final int dealImageShadow=0x7f09002f;
        public static final int deal_image=0x7f090030;
        public static final int description=0x7f090018;
        public static final int descriptionLayout=0x7f090017;
        public static final int descriptionTitle=0x7f090016;
        public static final int descriptionTitleLayout=0x7f090015;
        public static final int details=0x7f090032;
        public static final int discount=0x7f09002c;
        public static final int display_image=0x7f090027;
        public static final int display_image_shadow=0x7f090026;
        public static final int expires=0x7f09000a;
        public static final int expiresTitle=0x7f090007;
        public static final int filler1=0x7f09002e;
        public static final int filler2=0x7f090031;
        public static final int imageLayout=0x7f090003;
        public static final int imageView1=0x7f090038;
        public static final int logo=0x7f090024;
        public static final int logo_bar=0x7f090023;
        public static final int menu_settings=0x7f09003b;
        public static final int price=0x7f09002b;
        public static final int progress=0x7f09003a;
        public static final int progressLayout=0x7f090039;
        public static final int refresh=0x7f090029;
        public static final int settings=0x7f09003d;
        public static final int splashScreen=0x7f090037;
        public static final int tab1=0x7f09001b;
        public static final int tab2=0x7f09001d;
        public static final int tabhost=0x7f090019;
        public static final int textView1=0x7f09001a;
        public static final int title=0x7f090002;
        public static final int titleLayout=0x7f090001;
        public static final int valid=0x7f09000c;
        public static final int validFrom=0x7f090034;
        public static final int validFromTitle=0x7f090033;
        public static final int validTitle=0x7f09000b;
        public static final int version=0x7f090020;
        public static final int view_deal=0x7f09002d;
        public static final int web=0x7f090036;
        public static final int webViewLayout=0x7f090035;
    }
    public static final class layout {
        public static final int activity_coupon=0x7f030000;
        public static final int activity_my_coupons=0x7f030001;
        public static final int activity_tabs=0x7f030002;
        public static final int dialog_about=0x7f030003;
        public static final int go_notification_layout=0x7f030004;
        public static final int go_widget_layout=0x7f030005;
        public static final int my_coupons_item=0x7f030006;
        public static final int web=0x7f030007;
    }
    public static final class menu {
        public static final int activity_coupon=0x7f080000;
        public static final int activity_main=0x7f080001;
        public static final int activity_my_coupons=0x7f080002;
        public static final int settings=0x7f080003;
    }
    public static final class raw {
        public static final int error=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f060001;
        public static final int contact_details_au=0x7f060002;
        public static final int contact_details_gb=0x7f060003;
        public static final int contact_details_ie=0x7f060004;
        public static final int contact_details_nz=0x7f060005;
        public static final int dialog_location_settings_not_enabled_message=0x7f060006;
        public static final int dialog_location_settings_not_enabled_title=0x7f060007;
        public static final int dialog_prompt_no_coupons_message=0x7f060008;
        public static final int dialog_prompt_no_coupons_title=0x7f060009;
        public static final int dialog_prompt_widget_message=0x7f06000a;
        public static final int dialog_prompt_widget_title=0x7f06000b;
        public static final int dialog_turn_on_instant_notifications=0x7f06000c;
        public static final int feedback_later=0x7f06000d;
        public static final int feedback_message=0x7f06000e;
        public static final int feedback_no=0x7f06000f;
        public static final int feedback_ok=0x7f060010;
        public static final int feedback_title=0x7f060011;
        public static final int general_ok=0x7f060012;
        public static final int hello_world=0x7f060013;
        public static final int menu_about=0x7f060014;
        public static final int menu_coupons=0x7f060015;
        public static final int menu_refresh=0x7f060016;
        public static final int menu_settings=0x7f060017;
        public static final int notification_new_deals_content_text=0x7f060018;
        public static final int notification_new_deals_ticker=0x7f060019;
        public static final int notification_new_location_ticker=0x7f06001a;
        public static final int notification_new_remind_ticker=0x7f06001b;
        public static final int notification_valid_coupon_text=0x7f06001c;
        public static final int notification_valid_coupon_ticker=0x7f06001d;
        public static final int ok=0x7f06001e;
        public static final int prefs_about_dialog_company_name=0x7f06001f;
        public static final int prefs_about_dialog_copyright=0x7f060020;
        public static final int prefs_about_dialog_title=0x7f060021;
        public static final int prefs_about_dialog_version=0x7f060022;
        public static final int prefs_deal_notification_summary=0x7f060023;
        public static final int prefs_deal_notification_title=0x7f060024;
        public static final int prefs_notifications_category_title=0x7f060025;
        public static final int progress_loading=0x7f060026;
        public static final int title_activity_coupon=0x7f060027;
        public static final int title_activity_main=0x7f060028;
        public static final int title_activity_my_coupons=0x7f060029;
        public static final int title_section1=0x7f06002a;
        public static final int title_section2=0x7f06002b;
        public static final int title_section3=0x7f06002c;
        public static final int widget_refresh_message=0x7f06002d;
        public static final int widget_refresh_title=0x7f06002e;
    }
    public static final class style {
        public static final int Description=0x7f070000;
        public static final int Discount=0x7f070001;
        public static final int BelreNixTheme=0x7f070002;
        public static final int Price=0x7f070003;
        public static final int Title=0x7f070004;
    }
    public static final class xml {
        /**
         * The go widget configuration
         */
        public static final int go_widget_configuration=0x7f040000;
        public static final int preferences=0x7f040001;
    }
}
