/*
 * Abstract base pairing a method type with the property names a connection must supply. A null
 * property list becomes an empty array, so getProperties never returns null.
 */
package com.ibm.fluidquery.jiraphoenix.api.auth;

/**
 * A way to sign in to the service, chosen by the authenticationmethod property, and the
 * properties it needs.
 */
public abstract class AuthenticationMethod {
  private final String type;
  private final String[] properties;

  protected AuthenticationMethod(final String type, final String[] properties) {
    this.type = type;
    this.properties = properties == null ? new String[0] : properties;
  }

  public String getType() {
    return type;
  }

  /** The properties a connection must give for this method. */
  public String[] getProperties() {
    return properties;
  }
}
