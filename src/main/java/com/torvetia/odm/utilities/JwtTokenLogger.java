/*
 * Parses a serialized JWT into the library's token model. Outside UAT and production builds, it
 * also writes a multi-line debug dump of the token's header, claims and other fields under the
 * caller's log tag. The shared instance resolves its separator helper once in the private
 * constructor, and parseToken uses that helper's colon and newLine values to join each label to
 * its value. Parse or dump failures are logged and turn into a null return, so callers must check
 * for null.
 */
package com.torvetia.odm.utilities;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.errors.BaseDataException;
import app.jwt.JwtParser;
import app.jwt.model.JwtClaim;
import app.jwt.model.JwtToken;
import app.util2.AppConfig2;
import app.util2.Separators;
import app.util2.ErrorReporter;

import java.util.Map;

public class JwtTokenLogger {

    /**
     * Singleton
     */
    private static final JwtTokenLogger instance = new JwtTokenLogger();

    /**
     * Logging constants for this app
     */

    public final String tokenLabel = "Token";
    /**
     * Label text printed before each field value in the dump; tokenLabel is public while the rest
     * are private.
     */
    private final String headerLabel = "Header";
    private final String algorithmLabel = "Algorithm";
    private final String audienceLabel = "Audience";
    private final String claimLabel = "Claim";
    private final String contentTypeLabel = "ContentType";
    private final String expiresAtLabel = "ExpiresAt";
    private final String issuerLabel = "Issuer";
    private final String subjectLabel = "Subject";
    private final String signatureLabel = "Signature";
    private final String payloadLabel = "Payload";
    private final String keyIdLabel = "KeyId";
    private final String issuedAtLabel = "IssuedAt";
    private final String notBeforeLabel = "NotBefore";

    private final AppConfig2 settings;
    private final Separators loggingHelper;

    /**
     * Do not create
     */
    private JwtTokenLogger() {
        super();
        settings = AppConfig2.getInstance();
        loggingHelper = Separators.getInstance();

    }

    public static JwtTokenLogger getInstance() {
        return instance;
    }

    /**
     * Returns the parsed token on success and null when anything in the try block throws; the
     * caller's logTag is used for every log line.
     */
    public JwtToken parseToken(final String logTag, final Context context, final String token) {
        try {
            JwtToken result = JwtParser.parse(token); // convert serialized token to object model.
            // The dump is built only when BuildTypeUtil reports neither a UAT nor a production
            // build; in those builds the token is parsed and returned without logging.
            if (!BuildTypeUtil.getInstance().isUatOrProdBuild()) {
                StringBuilder builder = new StringBuilder();
                builder.append(headerLabel).append(loggingHelper.colon).append(' ').append(result.getHeader()).append(loggingHelper.newLine);
                builder.append(algorithmLabel).append(loggingHelper.colon).append(' ').append(result.getAlgorithm()).append(loggingHelper.newLine);
                builder.append(audienceLabel).append(loggingHelper.colon).append(' ').append(result.getAudience()).append(loggingHelper.newLine);
                Map<String, JwtClaim> claims = result.getClaims();
                // Keys are copied to an array and each value is fetched by key. This gives one
                // Claim line per entry, formatted as label, colon, space, key, colon, value.
                Object[] keys = claims.keySet().toArray();
                JwtClaim claim;
                for (Object key : keys) {
                    claim = claims.get(key);
                    builder.append(claimLabel).append(loggingHelper.colon).append(' ').append(key).append(loggingHelper.colon + claim.getValue()).append(loggingHelper.newLine);
                }
                // Expiry, issued-at and not-before share one final line, separated by single
                // spaces rather than newlines.
                builder.append(contentTypeLabel).append(loggingHelper.colon).append(' ').append(result.getContentType()).append(loggingHelper.newLine).append("id").append(loggingHelper.colon).append(' ').append(result.getId()).append(loggingHelper.newLine).append(issuerLabel).append(loggingHelper.colon).append(' ').append(result.getIssuer()).append(loggingHelper.newLine).append(subjectLabel).append(loggingHelper.colon).append(' ').append(result.getSubject()).append(loggingHelper.newLine).append(signatureLabel).append(loggingHelper.colon).append(' ').append(result.getSignature()).append(loggingHelper.newLine).append(
                        payloadLabel).append(loggingHelper.colon).append(' ').append(result.getPayload()).append(loggingHelper.newLine).append(
                        tokenLabel).append(loggingHelper.colon).append(' ').append(result.getToken()).append(loggingHelper.newLine).append(
                        keyIdLabel).append(loggingHelper.colon).append(' ').append(result.getKeyId()).append(loggingHelper.newLine).append(
                        "type").append(loggingHelper.colon).append(' ').append(result.getType()).append(loggingHelper.newLine).append(
                        expiresAtLabel).append(loggingHelper.colon).append(' ').append(result.getExpiresAt()).append(' ').append(issuedAtLabel).append(loggingHelper.colon).append(' ').append(result.getIssuedAt()).append(' ').append(notBeforeLabel).append(loggingHelper.colon).append(' ').append(result.getNotBefore()).append(loggingHelper.newLine);

                FieldDiagnosticLog.debug(logTag, builder.toString());
            }
            return result;
        } catch (BaseDataException de) {
            // The underlying cause is logged first when present, then the wrapping exception,
            // giving two error entries for one failure.
            if (de.getCause() != null) {
                FieldDiagnosticLog.errorWithCause(logTag, ErrorReporter.getInstance().exception, de.getCause());
            }
            FieldDiagnosticLog.errorWithCause(logTag, ErrorReporter.getInstance().exception, de);
        } catch (Exception ex) {
            FieldDiagnosticLog.errorWithCause(logTag, ErrorReporter.getInstance().exception, ex);
        }
        return null;
    }
}
