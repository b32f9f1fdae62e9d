package briravan.pakkit;

public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int pakkit_icon = 0x7f04001d;
    public static int pakkit_launcher_background = 0x7f04001e;
    public static int pakkit_mark = 0x7f04001f;
    public static int pakkit_splash = 0x7f040020;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int pakkit_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int brand_tagline = 0x7f090001;
    public static int pakkit_name = 0x7f090009;
    public static int scan_code_description = 0x7f09000a;
    public static int watch_all_yours = 0x7f09000c;
    public static int watch_allow_browser = 0x7f09000d;
    public static int watch_allow_installs = 0x7f09000e;
    public static int watch_app_summary = 0x7f09000f;
    public static int watch_approval_error = 0x7f090010;
    public static int watch_approval_recovery = 0x7f090011;
    public static int watch_connect_browser = 0x7f090012;
    public static int watch_connection_error = 0x7f090013;
    public static int watch_continue = 0x7f090014;
    public static int watch_couldn_t_install = 0x7f090015;
    public static int watch_done = 0x7f090016;
    public static int watch_enable_alerts = 0x7f090017;
    public static int watch_end_session = 0x7f090018;
    public static int watch_finding_wi_fi = 0x7f090019;
    public static int watch_getting_ready = 0x7f09001a;
    public static int watch_getting_your_app_ready = 0x7f09001b;
    public static int watch_google_play = 0x7f09001c;
    public static int watch_install = 0x7f09001d;
    public static int watch_installing_description = 0x7f09001e;
    public static int watch_just_checking = 0x7f09001f;
    public static int watch_keep_your_browser_open = 0x7f090020;
    public static int watch_launch_unavailable = 0x7f090021;
    public static int watch_licenses = 0x7f090022;
    public static int watch_not_now = 0x7f090023;
    public static int watch_on_its_way = 0x7f090024;
    public static int watch_open_app = 0x7f090025;
    public static int watch_percent_received = 0x7f090026;
    public static int watch_permission_description = 0x7f090027;
    public static int watch_permission_unavailable = 0x7f090028;
    public static int watch_play_unavailable = 0x7f090029;
    public static int watch_privacy = 0x7f09002a;
    public static int watch_ready_to_install = 0x7f09002b;
    public static int watch_remove_file = 0x7f09002c;
    public static int watch_save_error = 0x7f09002d;
    public static int watch_scan_description = 0x7f09002e;
    public static int watch_scan_to_send = 0x7f09002f;
    public static int watch_start_receiving = 0x7f090030;
    public static int watch_try_again = 0x7f090031;
    public static int watch_wi_fi = 0x7f090032;
    public static int watch_wifi_unavailable = 0x7f090033;
  }

  public static final class style {
    private style() {}

    public static int Theme_Pakkit = 0x7f0a000c;
    public static int Theme_Pakkit_Starting = 0x7f0a000d;
  }

  public static final class xml {
    private xml() {}

    public static int pakkit_data_rules = 0x7f0c0000;
  }
}
