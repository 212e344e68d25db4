/*
 * Maps network result codes to printable names: the constructor registers five negative codes,
 * which stand for failures before any response, and HTTP 200. getStatusName then looks a code up
 * and falls back to the number itself as text.
 */
package app.util2;

import android.util.SparseArray;

public class NetworkResultCodes
{
   private static final NetworkResultCodes instance = new NetworkResultCodes();
   public final int incorrectUrlCode = -104;
   public final int protocolExceptionCode = -103;
   public final int ioException2Code = -102;
   public final int ioExceptionCode = -101;
   public final int connectionExceptionCode = -100;
   protected final SparseArray messages = new SparseArray();

   protected NetworkResultCodes() {
      messages.put(incorrectUrlCode, "INCORRECT_URL");
      messages.put(protocolExceptionCode, "PROTOCOL_EXCEPTION");
      messages.put(ioException2Code, "IO_EXCEPTION2");
      messages.put(ioExceptionCode, "IO_EXCEPTION");
      messages.put(connectionExceptionCode, "CONNECTION_EXCEPTION");
      messages.put(200, "OK");
   }

   public String getStatusName(int n) {
      String string = (String)messages.get(n);
      // An unregistered code such as 404 yields "404" instead of null, so callers always get
      // printable text.
      return string != null ? string : String.valueOf(n);
   }
}
