package app.jwt;

import app.errors.DataException;
import app.jwt.model.JwtToken;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;

/**
 * Decodes a serialized JWT without verifying its signature.
 */
public abstract class JwtParser {

    public static JwtToken parse(String token) {
        try {
            return new JwtToken(JWT.decode(token));
        } catch (JWTDecodeException e) {
            throw new DataException("The token is not a valid JWT", e);
        }
    }
}
