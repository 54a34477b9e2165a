/*
 * Names the two connection properties that carry the user name and the password, falling back to
 * the method's property list when an explicit name is null.
 */
package com.ibm.fluidquery.jiraphoenix.api.auth;

/**
 * Sign-in with a user name and a password, sent as HTTP Basic credentials.
 */
public class CredentialAuthenticationMethod extends AuthenticationMethod {
  private final String userProperty;
  private final String passwordProperty;

  /**
   * @param userProperty the property holding the user name; when null, the first of properties
   * @param passwordProperty the property holding the password; when null, the second of properties
   * @param description what the method is, for a reader; may be null
   */
  public CredentialAuthenticationMethod(final String type, final String userProperty, final String passwordProperty,
      final String description, final String[] properties) {
    super(type, properties);
    // A null userProperty reads properties[0] and a null passwordProperty reads properties[1],
    // e.g. {"user","password"} gives "user" and "password". The parameter is read, not the array
    // super made, so a null or too short array throws here.
    this.userProperty = userProperty != null ? userProperty : properties[0];
    this.passwordProperty = passwordProperty != null ? passwordProperty : properties[1];
  }

  public String getUserProperty() {
    return userProperty;
  }

  public String getPasswordProperty() {
    return passwordProperty;
  }
}
