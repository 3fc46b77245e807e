package shop.sacomputer.website;

/**
 * Helper class to get resources id from the shop.sacomputer.website module.
 */
public final class R {

  private R() {
  } // class to hold namespace

  public static final class string {
    private string() {
    }

    public static int asset_statements = 2131230721;
    public static int app_name = 2131230720;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int brand = 2130968576;
    public static int team_saiyem = 2130968590;
    public static int team_iftee = 2130968589;
    public static int team_sakib = 2130968591;
  }

  public static final class color {
    private color() {
    }

    public static int brand_color = 2130837504;
  }

  public static final class style {
    private style() {
    }

    public static int SAAppTheme = 2131296256;
  }
}
