/*
 * Singleton that extends the network result codes with a table from HTTP status codes to symbolic
 * names, filled once in the private constructor. It also holds string constants for error domains
 * and log tags used when request failures are reported. EventLogAckVisitor passes this instance
 * when it logs upload errors.
 */
package app.tellebex;

import app.util2.NetworkResultCodes;

public class HttpErrorMapping extends NetworkResultCodes {
  public final String ldapErrorCode = "PLVCommandLdapError";
  public final String ldapErrorDomain = "PLVCommandLdapErrorDomain";
  public final String serverUnreachable = "PLVServerUnreachable";
  public final String commandErrorDomain = "PLVCommandErrorDomain";
  public final String serverUnknownResponse = "PLVServerUnknownResponse";
  public final String unknownResponseDomain = "PLVCommandUnknownResponseDomain";
  final String sendInitMalformedUrl = "PLVTDCPSendInitMalformedURLException";
  final String sendInitProtocolError = "PLVTDCPSendInitProtocolException";
  final String sendInitIoError = "PLVTDCPSendInitIOException";
  final String sendInitIoError2 = "PLVTDCPSendInitIOException2";
  final String sendGetRequestTag = "::sendGetRequest";

  /**
   * Built eagerly when the class loads, so the table is filled before any caller can read it.
   */
  private static final HttpErrorMapping INSTANCE = new HttpErrorMapping();

  /**
   * Adds one entry per status to the inherited messages map; a code such as 404 that is not put
   * here gets no name from this constructor.
   */
  private HttpErrorMapping() {
    messages.put(400, "SC_LDAP_ERROR");
    messages.put(401, "SC_INCORRECT_CREDENTIALS");
    messages.put(403, "SC_MAIL_VERIFICATION_NEEDED");
    messages.put(405, "SC_PANELIST_VALIDATION_ERROR");
    messages.put(406, "SC_NOT_ACCEPTABLE");
    messages.put(412, "PLV_RESPONSE_412_NOT_SYNCED");
    messages.put(424, "SC_FAILED_DEPENDENCY");
    messages.put(428, "SC_PRECONDITION_REQUIRED");
    messages.put(453, "SC_NO_DEVICES");
    messages.put(454, "SC_DOUBLE_OPT_OUT");
    messages.put(455, "SC_MAIL_DOUBLE_OPT_OUT");
    messages.put(456, "SC_NO_REGISTERED_DEVICES");
    messages.put(457, "SC_MANUAL_OPT_OUT");
    messages.put(500, "SC_SERVER_ERROR");
    messages.put(503, "SERVICE_UNAVAILABLE");
  }

  public static HttpErrorMapping getInstance() {
    return INSTANCE;
  }
}
