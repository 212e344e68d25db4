package app.tellebex;

/**
 * Singleton the media configuration classes hold; it carries no state.
 */
public class TdcpKeys {
  private static final TdcpKeys instance = new TdcpKeys();

  public static TdcpKeys getInstance() {
    return instance;
  }
}
