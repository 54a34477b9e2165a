/*
 * Registers the Jira driver, adapter and both property sets with the Phoenix driver base when the
 * class loads; main passes a fresh driver to runMain.
 */
package com.ibm.fluidquery.jdbc.jira;

import com.ibm.fluidquery.jdbc.jira.adapter.JiraAdapter;
import com.ibm.fluidquery.jdbc.jira.adapter.JiraConnectionSettings;
import com.ibm.fluidquery.jdbc.jira.adapter.JiraDriverProperties;
import com.ibm.fluidquery.jiraphoenix.api.PhoenixDriver;

public class JiraDriver extends PhoenixDriver {
  static {
    register("Jira", new JiraDriver(), new JiraAdapter(), JiraDriverProperties.instance, JiraConnectionSettings.instance, null, null);
  }

  public static void main(String[] args) {
    runMain(new JiraDriver());
  }
}
