package ai.meldavex.app.maker.viewer;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int rotate_loader = 0x7f020020;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05006f;
  }

  public static final class drawable {
    private drawable() {}

    public static int arrowleft = 0x7f0700c5;
    public static int bryj_logo = 0x7f070057;
    public static int bryjmark = 0x7f070058;
    public static int default_app_icon = 0x7f070074;
    public static int ic_bryj_logo = 0x7f07007c;
    public static int ic_launcher_background = 0x7f070088;
    public static int loader = 0x7f070092;
    public static int splash_background = 0x7f0700c3;
    public static int splash_logo = 0x7f0700c4;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f100032;
    public static int gcm_defaultSenderId = 0x7f10006e;
    public static int google_api_key = 0x7f10006f;
    public static int google_app_id = 0x7f100070;
    public static int google_crash_reporting_api_key = 0x7f100071;
    public static int google_storage_bucket = 0x7f100072;
    public static int project_id = 0x7f1000ca;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f110008;
    public static int SplashTheme = 0x7f110179;
  }
}
