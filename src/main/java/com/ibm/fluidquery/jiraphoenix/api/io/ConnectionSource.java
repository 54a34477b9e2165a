/*
 * Builds the service's base URL from the connection properties and carries the chosen
 * authentication method alongside them.
 */
package com.ibm.fluidquery.jiraphoenix.api.io;

import com.ibm.fluidquery.jiraphoenix.api.auth.AuthenticationMethod;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;

/**
 * Where and how a connection reaches its service: the base URL from encryptionmethod,
 * serverName, portNumber and serverpath, and the authentication method.
 */
public class ConnectionSource {
  private final PropertyMap props;
  private final AuthenticationMethod authenticationMethod;

  public ConnectionSource(final PropertyMap props, final AuthenticationMethod authenticationMethod) {
    this.props = props;
    this.authenticationMethod = authenticationMethod;
  }

  public AuthenticationMethod getAuthenticationMethod() {
    return authenticationMethod;
  }

  /** The base URL, e.g. "https://host:8443/jira"; null when no serverName is given. */
  public String getBaseUrl() {
    final String host = props.get("serverName");
    if (host == null || host.isEmpty()) {
      return null;
    }
    final StringBuilder url = new StringBuilder();
    // Any encryptionmethod other than exactly "noEncryption", including none, gives https.
    url.append("noEncryption".equals(props.get("encryptionmethod")) ? "http://" : "https://").append(host);
    final int port = props.getInt("portNumber", 0);
    // A port of 0 is left out of the URL.
    if (port != 0) {
      url.append(':').append(port);
    }
    final String path = props.get("serverpath");
    // A path made only of slashes is ignored; otherwise its leading and trailing slashes are
    // stripped, e.g. "/jira/" becomes "/jira" after the host and port.
    if (path != null && !path.replace("/", "").isEmpty()) {
      url.append('/').append(path.replaceAll("^/+|/+$", ""));
    }
    return url.toString();
  }
}
