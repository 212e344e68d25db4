/*
 * Immutable JWT header holding the algorithm, type, content type and key id, along with all header
 * parameters and the mapper. A null parameter map becomes an empty map. Any other map is wrapped
 * read-only, so it cannot be changed through this object.
 */
package auth.jwt;

import app.version.JsonMapper;

import jwt.JwtHeader;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

class JwtHeaderImpl implements JwtHeader, Serializable {
    private final String algorithm;
    private final String type;
    private final String contentType;
    private final String keyId;
    private final Map parameters;
    private final JsonMapper mapper;

    JwtHeaderImpl(String algorithm, String type, String contentType, String keyId, Map parameters, JsonMapper mapper) {
        this.algorithm = algorithm;
        this.type = type;
        this.contentType = contentType;
        this.keyId = keyId;
        // The wrapper does not copy, so later changes to the caller's map remain visible through
        // this object.
        this.parameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(parameters);
        this.mapper = mapper;
    }

    @Override
    public String getKeyId() {
        return this.keyId;
    }

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public String getType() {
        return this.type;
    }
}
