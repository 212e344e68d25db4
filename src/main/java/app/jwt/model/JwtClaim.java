package app.jwt.model;

import com.auth0.jwt.interfaces.Claim;

/**
 * One claim of a decoded JWT.
 */
public final class JwtClaim {
    private final Claim claim;

    JwtClaim(Claim claim) {
        this.claim = claim;
    }

    /**
     * The claim as a Java value (String, Number, Boolean, List or Map); null for a JSON null.
     */
    public Object getValue() {
        return claim.as(Object.class);
    }
}
