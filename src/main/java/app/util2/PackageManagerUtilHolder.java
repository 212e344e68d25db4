/*
 * Holds one PackageManagerUtilBase, created in a static initializer before getInstance can run.
 * Every caller of getPackageUtil therefore shares one helper and its fallback lists.
 */
package app.util2;

import org.jetbrains.annotations.NotNull;

public class PackageManagerUtilHolder
{
   private static final PackageManagerUtilHolder packageUtilInstance;
   private final PackageManagerUtilBase packageUtil = new PackageManagerUtilBase();

   @NotNull
   public static PackageManagerUtilHolder getInstance() {
      return packageUtilInstance;
   }
   static {
      packageUtilInstance = new PackageManagerUtilHolder();
   }

   private PackageManagerUtilHolder() {
   }

   @NotNull
   public final PackageManagerUtilBase getPackageUtil() {
      return this.packageUtil;
   }
}
