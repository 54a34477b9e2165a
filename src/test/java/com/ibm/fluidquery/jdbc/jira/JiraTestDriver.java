/*
 * Registers a second driver under the JiraTest name. Its adapter differs from the Jira one only in
 * where the model comes from: each connection's getUri returns the model connection property
 * parsed as a URI, so a test can point the driver at a resource file or at an HTTP path. The
 * registration runs once, when the class is loaded, which is why tests call Class.forName on it
 * before DriverManager.getConnection.
 */
package com.ibm.fluidquery.jdbc.jira;

import com.ibm.fluidquery.jdbc.jira.adapter.JiraAdapter;
import com.ibm.fluidquery.jdbc.jira.adapter.JiraConnectionSettings;
import com.ibm.fluidquery.jdbc.jira.adapter.JiraDriverProperties;
import com.ibm.fluidquery.jdbc.jira.adapter.JiraRestConnection;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.PhoenixDriver;
import com.ibm.fluidquery.jiraphoenix.api.io.ConnectionSource;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;

import java.net.URI;

/**
 * The Jira driver as the tests join it: jdbc:fluidquery:jiratest://..., whose data source reads the
 * model from the URI given as the Model property instead of the checked jira.rest.
 */
public class JiraTestDriver extends PhoenixDriver {
  static {
    register("JiraTest", new JiraTestDriver(), new JiraAdapter() {
      @Override
      public DataSource createConnection(final ConnectionSource source, final PropertyMap props,
          final PropertyMap options, final LocalMetadata local) {
        return new JiraRestConnection(this, source, props, options, local) {
          @Override
          public URI getUri() {
            return URI.create(props.get("model"));
          }
        };
      }
    }, JiraDriverProperties.instance, JiraConnectionSettings.instance, null, null);
  }
}
