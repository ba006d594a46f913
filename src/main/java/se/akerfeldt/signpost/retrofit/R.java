package se.akerfeldt.signpost.retrofit;

/** Application resources. */
public final class R {
  private R() {}

  public static final class style {
    public static final int AppBaseTheme = 0x7f120017;
    public static final int AppTheme = 0x7f120018;

    private style() {}
  }

  public static final class string {
    public static final int app_name = 0x7f110081;

    private string() {}
  }
}
