/*
 * Defines the driver-level Jira properties. One shared instance registers each setting in the
 * inherited registry with its name and short alias, default, allowed values or numeric limits, and
 * validator, all drawn from the constants declared below. The only authentication it offers is
 * Basic, driven by user and password.
 */
package com.ibm.fluidquery.jdbc.jira.adapter;

import com.ibm.fluidquery.jiraphoenix.api.auth.AuthenticationMethod;
import com.ibm.fluidquery.jiraphoenix.api.auth.CredentialAuthenticationMethod;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertySet;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyValidator;
import com.ibm.fluidquery.jiraphoenix.api.props.SizeValidator;

public class JiraDriverProperties extends PropertySet {

  private JiraDriverProperties() {
    super("com.ibm.fluidquery.jdbc.jira.JiraLocal");
    getRegistry().addProperty(refreshSchemaKey + "|RS", false, false, false, refreshSchemaDefault, null);
    // The timeout accepts wsTimeoutMinimum to wsTimeoutMaximum (0 to 21474836) and defaults to
    // 120.
    getRegistry().addProperty(wsTimeoutKey + "|WST", false, false, false, wsTimeoutDefault, wsTimeoutMinimum, wsTimeoutMaximum, null);
    getRegistry().addProperty(wsRetryCountKey + "|WSRC", false, false, false, wsRetryCountDefault, null);
    // Pool size ranges from 0 to 1000 with a default of 1. Fetch size ranges from 1 to 1000 and
    // defaults to 1000, its own maximum. A SizeValidator also checks both.
    getRegistry().addProperty(wsPoolSizeKey + "|WSPS", false, false, false, wsPoolSizeDefault, wsPoolSizeMinimum, wsPoolSizeMaximum, new SizeValidator());
    getRegistry().addProperty(wsFetchSizeKey + "|WSFS", false, false, false, wsFetchSizeDefault, wsFetchSizeMinimum, wsFetchSizeMaximum,  new SizeValidator());
    // Read-ahead accepts 0 to 100 and defaults to 0.
    getRegistry().addProperty(readAheadKey + "|RA", false, false, false, readAheadDefault, readAheadMinimum, readAheadMaximum, null);
    getRegistry().addProperty(serverPathKey + "|SRVP", true, true, false, serverPathDefault, null);
    // The port defaults to 0 and is bounded by 0 and 65535.
    getRegistry().addProperty(portNumberKey + "|PORT", true, true, false, portDefault, portMinimum, portMaximum, null);
    // The server name is registered with a null default, so no host is assumed.
    getRegistry().addProperty(serverNameKey + "|SRVR", true, true, false, (String)null, (PropertyValidator)null);
    // Encryption is limited to encryptionMethodValues and defaults to SSL.
    getRegistry().addProperty(encryptionMethodKey + "|EM", true, true, false, encryptionDefault, encryptionMethodValues, null);
    getRegistry().addProperty(wsRetryCountKey + "|WSRC", false, false, false, wsRetryCountDefault, null);
    getRegistry().addProperty(wsFetchSizeKey + "|WSFS", false, false, false, wsFetchSizeDefault, wsFetchSizeMinimum, wsFetchSizeMaximum, new SizeValidator());
    // createmap must be one of createMapValues and defaults to Session.
    getRegistry().addProperty(createMapKey + "|CM", false, false, false, sessionDefault, createMapValues, null);

    // _userhash starts empty and is checked by PropertySet.UserHashValidator.
    getRegistry().addProperty("_userhash", true, false, false, "", new PropertySet.UserHashValidator());
    // Basic is the only allowed value, matching the single method that getAuthenticationMethods
    // returns.
    getRegistry().addProperty("authenticationmethod|AM", true, false, false, "Basic", new String[]{"Basic"}, null);
}

  // Jira Settings
  public static final String createMapKey = "createmap";
  public static final String notExistValue = "NotExist";
  public static final String forceNewValue = "ForceNew";
  public static final String noValue = "No";
  public static final String sessionValue = "Session";
  /**
   * The index constants below are positions in this array; for example, sessionIndex 3 selects
   * Session, so reordering the array means changing them.
   */
  public static final String createMapValues[] = {notExistValue, forceNewValue, noValue, sessionValue};
  public static final int notExistIndex = 0;
  public static final int forceNewIndex = 1;
  public static final int noIndex = 2;
  public static final int sessionIndex = 3;
  public static final String sessionDefault = sessionValue;


  public static final String encryptionMethodKey = "encryptionmethod";
  public static final String sslValue = "SSL";
  public static final String noEncryptionValue = "noEncryption";
  /**
   * sslIndex and noEncryptionIndex are positions in this array, with SSL at 0.
   */
  public static final String[] encryptionMethodValues = {sslValue, noEncryptionValue};
  public static final int sslIndex = 0;
  public static final int noEncryptionIndex = 1;
  public static final String encryptionDefault = sslValue;
  public static final String portNumberKey = "portNumber";
  public static final int portMinimum = 0;
  public static final int portDefault = 0;
  public static final int portMaximum = 65535;
  public static final String readAheadKey = "readahead";
  public static final int readAheadMinimum = 0;
  public static final int readAheadDefault = 0;
  public static final int readAheadMaximum = 100;

  public static final String refreshSchemaKey = "refreshschema";
  public static final boolean refreshSchemaDefault = false;

  public static final String serverNameKey = "serverName";
  public static final String serverPathKey = "serverpath";
  public static final String serverPathDefault = "";

  public static final String wsFetchSizeKey = "wsfetchsize";
  public static final int wsFetchSizeDefault = 1000;
  public static final int wsFetchSizeMinimum = 1;
  public static final int wsFetchSizeMaximum = 1000;
  public static final String wsPoolSizeKey = "wspoolsize";
  public static final int wsPoolSizeDefault = 1;
  public static final int wsPoolSizeMinimum = 0;
  public static final int wsPoolSizeMaximum = 1000;
  public static final String wsRetryCountKey = "wsretrycount";
  public static final int wsRetryCountDefault = 5;
  public static final String wsTimeoutKey = "wstimeout";
  public static final int wsTimeoutDefault = 120;
  public static final int wsTimeoutMinimum = 0;
  public static final int wsTimeoutMaximum = 21474836;

  // created after the value arrays above, which the constructor reads
  public static final JiraDriverProperties instance = new JiraDriverProperties();

  @Override
  public AuthenticationMethod[] getAuthenticationMethods() {
    // A new method and a new array are built on each call; the credential fields are user and
    // password.
    final AuthenticationMethod auth = new CredentialAuthenticationMethod("Basic", null, null, null, new String[]{"user",
        "password",});
    return new AuthenticationMethod[]{auth,};
  }
}
