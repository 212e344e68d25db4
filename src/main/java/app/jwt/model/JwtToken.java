package app.jwt.model;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A decoded JWT: its header, payload claims and signature as they were sent.
 */
public final class JwtToken {
    private final DecodedJWT jwt;

    public JwtToken(DecodedJWT jwt) {
        this.jwt = jwt;
    }

    public String getToken() {
        return jwt.getToken();
    }

    public String getHeader() {
        return jwt.getHeader();
    }

    public String getPayload() {
        return jwt.getPayload();
    }

    public String getSignature() {
        return jwt.getSignature();
    }

    public String getAlgorithm() {
        return jwt.getAlgorithm();
    }

    public String getType() {
        return jwt.getType();
    }

    public String getContentType() {
        return jwt.getContentType();
    }

    public String getKeyId() {
        return jwt.getKeyId();
    }

    public String getIssuer() {
        return jwt.getIssuer();
    }

    public String getSubject() {
        return jwt.getSubject();
    }

    public List<String> getAudience() {
        return jwt.getAudience();
    }

    public String getId() {
        return jwt.getId();
    }

    public Date getExpiresAt() {
        return jwt.getExpiresAt();
    }

    public Date getIssuedAt() {
        return jwt.getIssuedAt();
    }

    public Date getNotBefore() {
        return jwt.getNotBefore();
    }

    /**
     * The "email" claim, or null when the token has none.
     */
    public String getEmail() {
        return jwt.getClaim("email").asString();
    }

    public Map<String, JwtClaim> getClaims() {
        Map<String, JwtClaim> claims = new LinkedHashMap<>();
        for (Map.Entry<String, Claim> entry : jwt.getClaims().entrySet()) {
            claims.put(entry.getKey(), new JwtClaim(entry.getValue()));
        }
        return claims;
    }
}
