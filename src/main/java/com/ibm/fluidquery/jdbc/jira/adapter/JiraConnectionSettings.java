/*
 * Holds connection-level settings for Jira in one shared instance. It extends the REST property
 * set with a keyword conflict suffix and an integration-names flag. It also sorts every setting
 * name into ordered categories. The category lists mix keys defined here, keys taken from
 * JiraDriverProperties and literal names.
 */
package com.ibm.fluidquery.jdbc.jira.adapter;

import com.ibm.fluidquery.jdbc.pxrest.adapter.PhoenixRestProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class JiraConnectionSettings extends PhoenixRestProperties {

  public static final String keywordConflictSuffixKey = "keywordconflictsuffix";
  public static final String keywordConflictSuffixDefault = "_";
  public static final int keywordConflictSuffixMaximum = 5;

  public static final String useIntegrationNamesKey = "useintegrationnames";
  public static final boolean useIntegrationNamesDefault = true;

  /**
   * This is the single shared instance; the private constructor means these two settings are
   * registered only here.
   */
  public static final JiraConnectionSettings instance = new JiraConnectionSettings();

  private JiraConnectionSettings() {
    super("com.ibm.fluidquery.jdbc.jira.JiraLocal");
    // The suffix defaults to one underscore, and 1 and keywordConflictSuffixMaximum (5) are passed
    // after the default as its lower and upper limits.
    getRegistry().addProperty(keywordConflictSuffixKey + "|KCS", true, true, false, keywordConflictSuffixDefault, 1, keywordConflictSuffixMaximum, null);
    getRegistry().addProperty(useIntegrationNamesKey + "|UIN", true, true, false, useIntegrationNamesDefault, null);
  }

  @Override
  public Map<String, String[]> getPropertyGroups() {
    // LinkedHashMap keeps insertion order, so the groups come back as Connection, Security, Proxy,
    // Performance, REST Settings, Schema, Diagnostics; a new map is built on each call.
    final Map<String, String[]> groups = new LinkedHashMap<String, String[]>();
    // Connection
    String[] list = { "databasename" };
    groups.put("Connection", list);

    // Security
    list = new String[] { "encryptionmethod",
        "cryptoprotocolversion", "keypassword",
        "keystore", "keystorepassword",
        "truststore", "truststorepassword", };
    groups.put("Security", list);

    // Proxy
    list = new String[] { "proxyhost", "proxyport",
        "proxyuser", "proxypassword", };
    groups.put("Proxy", list);

    // Performance
    list = new String[] { "transactionmode",
        "readonly", JiraDriverProperties.readAheadKey,
        JiraDriverProperties.wsFetchSizeKey, JiraDriverProperties.wsPoolSizeKey,
        JiraDriverProperties.wsRetryCountKey, JiraDriverProperties.wsTimeoutKey,
        "logintimeout", "fetchsize",
        JiraDriverProperties.createMapKey, "schemamap",
        JiraDriverProperties.refreshSchemaKey, "refreshdirtycache",
        "stmtcalllimit", "stmtcalllimitbehavior", };
    groups.put("Performance", list);

    // REST Settings
    list = new String[] { "config",
        "threshold",
        "schemaformat",
        keywordConflictSuffixKey,
        "prettyprint", };
    groups.put("REST Settings", list);

    // Schema
    list = new String[] { "binarytruncationmethod",
        "stringtruncationmethod",
        "decimalroundingmethod", "defaultvarcharsize",
        "minvarcharsize",
        "maxvarcharsize", "defaultbinarysize",
        "minbinarysize", "maxbinarysize",
        "identifiercase", "specialcharbehavior",
        "uppercaseidentifiers", useIntegrationNamesKey,
        "timeliteraldefaulttimezone",
        "usetztypes", };
    groups.put("Schema", list);

    // Diagnostics
    list = new String[] { "debugrecord",
        "debugplayback", "logconfigfile",
        "persistmetamap", "recordrestevents", };
    groups.put("Diagnostics", list);

    return groups;
  }
}
