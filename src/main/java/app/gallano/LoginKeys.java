/*
 * Holds the fixed key names for stored login values: the constructor assigns each string once,
 * package-private getters return them, and getInstance hands out one instance created when the
 * class is initialized.
 */
package app.gallano;

import app.util2.AppConfig;

public class LoginKeys {
  private final String passwordKey;
  private final String panelistIdKey;
  private final String countryCodeKey;
  private final String countryIdKey;
  private final String jwtTokenKey;
  private final String usernameKey;
  private final String mobileIdKey;
  private final AppConfig utils = AppConfig.getInstance();

  String getCountryCode() {
    return this.countryCodeKey;
  }

  /**
   * Returns the literal itself rather than a field; it is the same text the constructor puts in
   * countryIdKey.
   */
  String getCountryId() {
    return "countryid";
  }

  String getMobileId() {
    return this.mobileIdKey;
  }

  String getPanelistId() {
    return this.panelistIdKey;
  }

  String getPassword() {
    return this.passwordKey;
  }

  String getUsername() {
    return this.usernameKey;
  }

  public LoginKeys() {
    this.usernameKey = "username";
    this.passwordKey = "password";
    this.jwtTokenKey = "jwt_token";
    this.mobileIdKey = "mobileid";
    this.countryCodeKey = "countrycode";
    this.countryIdKey = "countryid";
    this.panelistIdKey = "panelistid";
  }

  public static LoginKeys getInstance() {
    return instance;
  }

  private static final LoginKeys instance = new LoginKeys();
}
