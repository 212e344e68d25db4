/*
 * Holds one X0_2 reference in a public final field and prints it as WaiterEB(handle).
 */
package channels;

import kotlinx.coroutines.X0_2;

final class WaiterHandle {
   public final X0_2 handle;

   public WaiterHandle(X0_2 handle) {
      this.handle = handle;
   }

   @Override
   public String toString() {
      return "WaiterEB(" + this.handle + ")";
   }
}
