/*
 * Singleton holding byte size constants; MEGABYTE is derived as 1024 × 1024 = 1,048,576.
 */
package app.tellebex;

public final class ByteUnits {
  final long ONE = 1;
  final long KILOBYTE = 1024;
  public final long MEGABYTE = KILOBYTE * KILOBYTE;

  private static final ByteUnits INSTANCE = new ByteUnits();

  private ByteUnits() {}

  public static ByteUnits getInstance() {
    return INSTANCE;
  }
}
