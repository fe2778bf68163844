package app.lorririx.vpn;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_lorririx = 0x7f010000;
    public static int ic_power = 0x7f010001;

    private drawable() {}
  }

  public static final class string {
    public static int about_body = 0x7f020000;
    public static int account_no_end = 0x7f020001;
    public static int account_until = 0x7f020002;
    public static int app_name = 0x7f020003;
    public static int auto_register = 0x7f020004;
    public static int auto_server = 0x7f020005;
    public static int auto_server_cleanup_failed = 0x7f020006;
    public static int auto_server_detail = 0x7f020007;
    public static int auto_server_no_reply = 0x7f020008;
    public static int badge_connected = 0x7f020009;
    public static int badge_connecting = 0x7f02000a;
    public static int badge_offline = 0x7f02000b;
    public static int badge_waiting = 0x7f02000c;
    public static int busy_action = 0x7f02000d;
    public static int buy_alipay = 0x7f02000e;
    public static int buy_bank_soon = 0x7f02000f;
    public static int buy_button = 0x7f020010;
    public static int buy_discount = 0x7f020011;
    public static int buy_done = 0x7f020012;
    public static int buy_err_busy = 0x7f020013;
    public static int buy_err_down = 0x7f020014;
    public static int buy_exact = 0x7f020015;
    public static int buy_expired = 0x7f020016;
    public static int buy_full = 0x7f020017;
    public static int buy_new_code = 0x7f020018;
    public static int buy_new_note = 0x7f020019;
    public static int buy_no_browser = 0x7f02001a;
    public static int buy_open = 0x7f02001b;
    public static int buy_open_renew = 0x7f02001c;
    public static int buy_period = 0x7f02001d;
    public static int buy_plans_failed = 0x7f02001e;
    public static int buy_plans_loading = 0x7f02001f;
    public static int buy_renew_note = 0x7f020020;
    public static int buy_renewed = 0x7f020021;
    public static int buy_reopen = 0x7f020022;
    public static int buy_retry = 0x7f020023;
    public static int buy_review = 0x7f020024;
    public static int buy_stop = 0x7f020025;
    public static int buy_subtitle = 0x7f020026;
    public static int buy_title = 0x7f020027;
    public static int buy_total = 0x7f020028;
    public static int buy_unknown_code = 0x7f020029;
    public static int buy_waiting_body = 0x7f02002a;
    public static int buy_waiting_title = 0x7f02002b;
    public static int buy_wechat = 0x7f02002c;
    public static int cancel = 0x7f02002d;
    public static int change = 0x7f02002e;
    public static int choose_server = 0x7f02002f;
    public static int close = 0x7f020030;
    public static int code_body = 0x7f020031;
    public static int code_change = 0x7f020032;
    public static int code_format = 0x7f020033;
    public static int code_none = 0x7f020034;
    public static int code_start = 0x7f020035;
    public static int code_title = 0x7f020036;
    public static int coming_soon = 0x7f020037;
    public static int coming_soon_detail = 0x7f020038;
    public static int config_check = 0x7f020039;
    public static int connect_action = 0x7f02003a;
    public static int connect_to = 0x7f02003b;
    public static int connected_stealth = 0x7f02003c;
    public static int connected_wireguard = 0x7f02003d;
    public static int country_jp = 0x7f02003e;
    public static int country_kr = 0x7f02003f;
    public static int country_us = 0x7f020040;
    public static int data_left = 0x7f020041;
    public static int delete = 0x7f020042;
    public static int delete_confirm = 0x7f020043;
    public static int delete_failed = 0x7f020044;
    public static int delete_server = 0x7f020045;
    public static int disconnect_action = 0x7f020046;
    public static int disconnect_before_delete = 0x7f020047;
    public static int err_bad_answer = 0x7f020048;
    public static int err_bad_code = 0x7f020049;
    public static int err_blocked = 0x7f02004a;
    public static int err_cert = 0x7f02004b;
    public static int err_code_required = 0x7f02004c;
    public static int err_config_duplicate = 0x7f02004d;
    public static int err_config_format = 0x7f02004e;
    public static int err_config_sections = 0x7f02004f;
    public static int err_config_size = 0x7f020050;
    public static int err_config_unsupported = 0x7f020051;
    public static int err_connect = 0x7f020052;
    public static int err_data_limit = 0x7f020053;
    public static int err_data_limit_nodate = 0x7f020054;
    public static int err_device_limit = 0x7f020055;
    public static int err_disconnect_check = 0x7f020056;
    public static int err_expired = 0x7f020057;
    public static int err_full = 0x7f020058;
    public static int err_mismatch = 0x7f020059;
    public static int err_need_peer = 0x7f02005a;
    public static int err_peer_fields = 0x7f02005b;
    public static int err_profile_id = 0x7f02005c;
    public static int err_rejected = 0x7f02005d;
    public static int err_server_gone = 0x7f02005e;
    public static int err_server_id = 0x7f02005f;
    public static int err_stealth_id = 0x7f020060;
    public static int err_too_many = 0x7f020061;
    public static int err_tunnel_state = 0x7f020062;
    public static int err_unreachable = 0x7f020063;
    public static int err_vpn_values = 0x7f020064;
    public static int features_line = 0x7f020065;
    public static int how_body = 0x7f020066;
    public static int how_title = 0x7f020067;
    public static int import_button = 0x7f020068;
    public static int import_failed = 0x7f020069;
    public static int import_saved = 0x7f02006a;
    public static int imported_servers = 0x7f02006b;
    public static int lang = 0x7f02006c;
    public static int last_reply_line = 0x7f02006d;
    public static int licenses = 0x7f02006e;
    public static int manage = 0x7f02006f;
    public static int my_server = 0x7f020070;
    public static int no_server_yet = 0x7f020071;
    public static int notify_preparing = 0x7f020072;
    public static int notify_stealth_ok = 0x7f020073;
    public static int notify_text = 0x7f020074;
    public static int notify_title = 0x7f020075;
    public static int notify_wireguard_ok = 0x7f020076;
    public static int please_wait = 0x7f020077;
    public static int power_description = 0x7f020078;
    public static int privacy_body = 0x7f020079;
    public static int privacy_title = 0x7f02007a;
    public static int received = 0x7f02007b;
    public static int registered_here = 0x7f02007c;
    public static int registering = 0x7f02007d;
    public static int registering_detail = 0x7f02007e;
    public static int rename = 0x7f02007f;
    public static int rename_failed = 0x7f020080;
    public static int rename_title = 0x7f020081;
    public static int reply_ok = 0x7f020082;
    public static int reply_waiting = 0x7f020083;
    public static int reply_waiting_detail = 0x7f020084;
    public static int routing_all = 0x7f020085;
    public static int routing_ipv4 = 0x7f020086;
    public static int routing_some = 0x7f020087;
    public static int save = 0x7f020088;
    public static int scope_body = 0x7f020089;
    public static int scope_title = 0x7f02008a;
    public static int select_server = 0x7f02008b;
    public static int selected_server = 0x7f02008c;
    public static int sent = 0x7f02008d;
    public static int server_list_hint = 0x7f02008e;
    public static int server_preparing = 0x7f02008f;
    public static int status_offline = 0x7f020090;
    public static int stealth_checking = 0x7f020091;
    public static int stealth_checking_detail = 0x7f020092;
    public static int stealth_up = 0x7f020093;
    public static int store_read_failed = 0x7f020094;
    public static int subtitle_connect = 0x7f020095;
    public static int subtitle_servers = 0x7f020096;
    public static int subtitle_settings = 0x7f020097;
    public static int tab_connect = 0x7f020098;
    public static int tab_servers = 0x7f020099;
    public static int tab_settings = 0x7f02009a;
    public static int title_connect = 0x7f02009b;
    public static int tunnel_starting = 0x7f02009c;
    public static int update_body = 0x7f02009d;
    public static int update_copied = 0x7f02009e;
    public static int update_download = 0x7f02009f;
    public static int update_later = 0x7f0200a0;
    public static int update_title = 0x7f0200a1;
    public static int vpn_permission_denied = 0x7f0200a2;
    public static int vpn_service_failed = 0x7f0200a3;
    public static int wireguard_connecting = 0x7f0200a4;
    public static int working = 0x7f0200a5;

    private string() {}
  }

  public static final class style {
    public static int LorriRixTheme = 0x7f030000;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f040000;
    public static int locales_config = 0x7f040001;

    private xml() {}
  }
}
