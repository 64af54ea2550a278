package com.lorneno;

public final class R {
    public static final class anim {
        public static final int umeng_fb_slide_in_from_left = 0x7f040002;
        public static final int umeng_fb_slide_in_from_right = 0x7f040003;
        public static final int umeng_fb_slide_out_from_left = 0x7f040004;
        public static final int umeng_fb_slide_out_from_right = 0x7f040005;
    }
    public static final class color {
        public static final int umeng_fb_color_btn_normal = 0x7f060001;
        public static final int umeng_fb_color_btn_pressed = 0x7f060000;
    }
    public static final class drawable {
        public static final int umeng_common_gradient_green = 0x7f02006b;
        public static final int umeng_common_gradient_orange = 0x7f02006c;
        public static final int umeng_common_gradient_red = 0x7f02006d;
        public static final int umeng_fb_arrow_right = 0x7f02006e;
        public static final int umeng_fb_back_normal = 0x7f02006f;
        public static final int umeng_fb_back_selected = 0x7f020070;
        public static final int umeng_fb_back_selector = 0x7f020071;
        public static final int umeng_fb_bar_bg = 0x7f020072;
        public static final int umeng_fb_btn_bg_selector = 0x7f020073;
        public static final int umeng_fb_conversation_bg = 0x7f020074;
        public static final int umeng_fb_gradient_green = 0x7f020075;
        public static final int umeng_fb_gradient_orange = 0x7f020076;
        public static final int umeng_fb_gray_frame = 0x7f020077;
        public static final int umeng_fb_list_item = 0x7f020078;
        public static final int umeng_fb_list_item_pressed = 0x7f020079;
        public static final int umeng_fb_list_item_selector = 0x7f02007a;
        public static final int umeng_fb_logo = 0x7f02007b;
        public static final int umeng_fb_point_new = 0x7f02007c;
        public static final int umeng_fb_point_normal = 0x7f02007d;
        public static final int umeng_fb_reply_left_bg = 0x7f02007e;
        public static final int umeng_fb_reply_right_bg = 0x7f02007f;
        public static final int umeng_fb_see_list_normal = 0x7f020080;
        public static final int umeng_fb_see_list_pressed = 0x7f020081;
        public static final int umeng_fb_see_list_selector = 0x7f020082;
        public static final int umeng_fb_statusbar_icon = 0x7f020083;
        public static final int umeng_fb_submit_selector = 0x7f020084;
        public static final int umeng_fb_tick_normal = 0x7f020085;
        public static final int umeng_fb_tick_selected = 0x7f020086;
        public static final int umeng_fb_tick_selector = 0x7f020087;
        public static final int umeng_fb_top_banner = 0x7f020088;
        public static final int umeng_fb_user_bubble = 0x7f020089;
        public static final int umeng_fb_write_normal = 0x7f02008a;
        public static final int umeng_fb_write_pressed = 0x7f02008b;
        public static final int umeng_fb_write_selector = 0x7f02008c;
        public static final int umeng_update_button_cancel_bg_focused = 0x7f02008d;
        public static final int umeng_update_button_cancel_bg_normal = 0x7f02008e;
        public static final int umeng_update_button_cancel_bg_selector = 0x7f02008f;
        public static final int umeng_update_button_cancel_bg_tap = 0x7f020090;
        public static final int umeng_update_button_close_bg_selector = 0x7f020091;
        public static final int umeng_update_button_ok_bg_focused = 0x7f020092;
        public static final int umeng_update_button_ok_bg_normal = 0x7f020093;
        public static final int umeng_update_button_ok_bg_selector = 0x7f020094;
        public static final int umeng_update_button_ok_bg_tap = 0x7f020095;
        public static final int umeng_update_close_bg_normal = 0x7f020096;
        public static final int umeng_update_close_bg_tap = 0x7f020097;
        public static final int umeng_update_dialog_bg = 0x7f020098;
        public static final int umeng_update_title_bg = 0x7f020099;
        public static final int umeng_update_wifi_disable = 0x7f02009a;
    }
    public static final class id {
        public static final int umeng_common_notification = 0x7f07003f;
        public static final int umeng_common_notification_controller = 0x7f07003c;
        public static final int umeng_common_progress_bar = 0x7f070041;
        public static final int umeng_common_progress_text = 0x7f07003b;
        public static final int umeng_common_rich_notification_cancel = 0x7f07003e;
        public static final int umeng_common_rich_notification_continue = 0x7f07003d;
        public static final int umeng_common_title = 0x7f070040;
        public static final int umeng_fb_back = 0x7f070043;
        public static final int umeng_fb_contact_header = 0x7f070042;
        public static final int umeng_fb_contact_info = 0x7f070045;
        public static final int umeng_fb_contact_update_at = 0x7f070046;
        public static final int umeng_fb_conversation_contact_entry = 0x7f070048;
        public static final int umeng_fb_conversation_header = 0x7f070047;
        public static final int umeng_fb_conversation_list_wrapper = 0x7f070049;
        public static final int umeng_fb_conversation_umeng_logo = 0x7f07004e;
        public static final int umeng_fb_list_reply_header = 0x7f07004f;
        public static final int umeng_fb_reply_content = 0x7f07004d;
        public static final int umeng_fb_reply_content_wrapper = 0x7f07004b;
        public static final int umeng_fb_reply_date = 0x7f070050;
        public static final int umeng_fb_reply_list = 0x7f07004a;
        public static final int umeng_fb_save = 0x7f070044;
        public static final int umeng_fb_send = 0x7f07004c;
        public static final int umeng_update_content = 0x7f070053;
        public static final int umeng_update_id_cancel = 0x7f070055;
        public static final int umeng_update_id_close = 0x7f070052;
        public static final int umeng_update_id_ignore = 0x7f070056;
        public static final int umeng_update_id_ok = 0x7f070054;
        public static final int umeng_update_wifi_indicator = 0x7f070051;
    }
    public static final class layout {
        public static final int umeng_common_download_notification = 0x7f03000d;
        public static final int umeng_fb_activity_contact = 0x7f03000e;
        public static final int umeng_fb_activity_conversation = 0x7f03000f;
        public static final int umeng_fb_list_header = 0x7f030010;
        public static final int umeng_fb_list_item = 0x7f030011;
        public static final int umeng_fb_new_reply_alert_dialog = 0x7f030012;
        public static final int umeng_update_dialog = 0x7f030013;
    }
    public static final class string {
        public static final int UMAppUpdate = 0x7f050022;
        public static final int UMBreak_Network = 0x7f05001a;
        public static final int UMDialog_InstallAPK = 0x7f050026;
        public static final int UMGprsCondition = 0x7f050020;
        public static final int UMIgnore = 0x7f050024;
        public static final int UMNewVersion = 0x7f05001c;
        public static final int UMNotNow = 0x7f050023;
        public static final int UMTargetSize = 0x7f05001f;
        public static final int UMToast_IsUpdating = 0x7f050025;
        public static final int UMUpdateContent = 0x7f05001d;
        public static final int UMUpdateNow = 0x7f050021;
        public static final int UMUpdateSize = 0x7f05001e;
        public static final int UMUpdateTitle = 0x7f05001b;
        public static final int umeng_common_action_cancel = 0x7f050004;
        public static final int umeng_common_action_continue = 0x7f050003;
        public static final int umeng_common_action_info_exist = 0x7f050000;
        public static final int umeng_common_action_pause = 0x7f050002;
        public static final int umeng_common_download_failed = 0x7f050009;
        public static final int umeng_common_download_finish = 0x7f05000a;
        public static final int umeng_common_download_notification_prefix = 0x7f050005;
        public static final int umeng_common_info_interrupt = 0x7f050001;
        public static final int umeng_common_network_break_alert = 0x7f050008;
        public static final int umeng_common_patch_finish = 0x7f05000b;
        public static final int umeng_common_start_download_notification = 0x7f050006;
        public static final int umeng_common_start_patch_notification = 0x7f050007;
        public static final int umeng_fb_back = 0x7f05000e;
        public static final int umeng_fb_contact_info = 0x7f050011;
        public static final int umeng_fb_contact_info_hint = 0x7f05000c;
        public static final int umeng_fb_contact_title = 0x7f050010;
        public static final int umeng_fb_contact_update_at = 0x7f05000d;
        public static final int umeng_fb_notification_content_formatter_multiple_msg = 0x7f050019;
        public static final int umeng_fb_notification_content_formatter_single_msg = 0x7f050018;
        public static final int umeng_fb_notification_ticker_text = 0x7f050017;
        public static final int umeng_fb_powered_by = 0x7f050016;
        public static final int umeng_fb_reply_content_default = 0x7f050014;
        public static final int umeng_fb_reply_content_hint = 0x7f050012;
        public static final int umeng_fb_reply_date_default = 0x7f050015;
        public static final int umeng_fb_send = 0x7f050013;
        public static final int umeng_fb_title = 0x7f05000f;
    }
}
