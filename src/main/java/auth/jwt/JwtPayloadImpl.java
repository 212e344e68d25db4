/*
 * Immutable JWT payload that holds the registered claims as fields and every claim as a node map.
 * Instants are converted to a new Date on each read. getClaims builds a new read-only map of
 * ClaimImpl wrappers on every call.
 */
package auth.jwt;

import jsonbind.DataNode;

import app.version.JsonMapper;

import jwt.Claim;
import jwt.JwtPayload;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class JwtPayloadImpl implements JwtPayload, Serializable {
    private final String issuer;
    private final String subject;
    private final List<String> audience;
    private final Instant issuedAt;
    private final Instant expiresAt;
    private final Instant notBefore;
    private final String id;
    private final Map<String, DataNode> claims;
    private final JsonMapper mapper;

    JwtPayloadImpl(String issuer, String subject, List<String> audience, Instant issuedAt, Instant expiresAt, Instant notBefore, String id, Map<String, DataNode> claims, JsonMapper mapper) {
        this.issuer = issuer;
        this.subject = subject;
        // A null audience stays null, whereas null claims become an empty map. Callers of
        // getAudience must therefore handle null.
        this.audience = audience != null ? Collections.unmodifiableList(audience) : null;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.notBefore = notBefore;
        this.id = id;
        this.claims = claims != null ? Collections.unmodifiableMap(claims) : Collections.emptyMap();
        this.mapper = mapper;
    }

    @Override
    public String getIssuer() {
        return this.issuer;
    }

    @Override
    public Date getExpiresAt() {
        // Each call returns a new Date, so changing it does not affect this payload. A null
        // instant gives null.
        return this.expiresAt != null ? Date.from(this.expiresAt) : null;
    }

    @Override
    public String getSubject() {
        return this.subject;
    }

    @Override
    public Date getIssuedAt() {
        return this.issuedAt != null ? Date.from(this.issuedAt) : null;
    }

    @Override
    public Date getNotBefore() {
        return this.notBefore != null ? Date.from(this.notBefore) : null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Map<String, Claim> getClaims() {
        // The capacity is twice the claim count, which keeps the map under the default 0.75 load
        // factor and avoids a resize. For example, 5 claims give a capacity of 10.
        Map<String, Claim> parsedClaims = new HashMap(this.claims.size() * 2);
        Iterator<String> keyIterator = this.claims.keySet().iterator();

        while(keyIterator.hasNext()) {
            String name = keyIterator.next();
            // Every call creates new wrapper objects, so compare claims by content, not by
            // identity.
            parsedClaims.put(name, ClaimImpl.fromMap(name, this.claims, this.mapper));
        }

        return Collections.unmodifiableMap(parsedClaims);
    }

    @Override
    public List<String> getAudience() {
        return this.audience;
    }
}
