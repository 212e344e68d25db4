/*
 * Holds the tokens and expiry parsed from a successful token response, or the server's error body
 * otherwise, with the HTTP status kept in ResponseBase.
 */
package app.core;

/**
 * Holds the result of an access token request.
 */
public class AccessTokenResponse extends ResponseBase
{
    /**
     * Expiry stays the raw string from the JSON body and is not parsed.
     */
    private String expiry;
    String accessToken;
    String refreshToken;
    /**
     * Only set for non-200 responses; it has no getter, so toString is the only way it is read
     * here.
     */
    String errorMessage;

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getExpiry()
    {
        return expiry;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public void setExpiry(String expiry)
    {
        this.expiry = expiry;
    }

    public void setRefreshToken(String refreshToken)
    {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString() {
        // The output includes both token values in plain text.
        return "NMS:ResponseAccessToken{" +
                " accessToken='" + this.accessToken + '\'' +
                ", refresherToken='" + this.refreshToken + '\'' +
                ", expiry='" + this.expiry + '\'' +
                ", errorMessage='" + this.errorMessage + '\'' +
                '}';
    }
}
