/*
 * Singleton holding three public string constants, a file message and two directory command names,
 * reached through getInstance.
 */
package detection;

public class EmulatorStrings {
   private static final EmulatorStrings INSTANCE = new EmulatorStrings();
   public final String fileExistsMessage = "File exists";
   public final String mkdirCommand = "mkdir";
   public final String rmdirCommand = "rmdir";

   public static EmulatorStrings getInstance() {
      return INSTANCE;
   }
}
