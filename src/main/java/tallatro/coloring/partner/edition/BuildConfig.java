package tallatro.coloring.partner.edition;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
