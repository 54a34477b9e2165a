/*
 * Plugs Jira into the REST adapter base. It supplies the Phoenix type system and builds Jira
 * connections and schemas from the properties and metadata its callers pass in. It also exposes a
 * build id that is read once, at class load, from a properties file found beside the driver class.
 */
package com.ibm.fluidquery.jdbc.jira.adapter;

import com.ibm.fluidquery.jdbc.jira.JiraDriver;
import com.ibm.fluidquery.jdbc.pxrest.adapter.AbstractRestAdapter;
import com.ibm.fluidquery.jdbc.pxrest.adapter.PhoenixTypes;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.QueryException;
import com.ibm.fluidquery.jiraphoenix.api.io.ConnectionSource;
import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.jirautil.ResourceException;
import com.ibm.fluidquery.jirautil.ResourceProperties;

public class JiraAdapter extends AbstractRestAdapter {

  public static final String buildId;
  static {
    // This placeholder is kept when the file cannot be read, and it is also passed as the default,
    // so a missing buildid key yields it too.
    String id = "????";
    try {
      // The file is looked up relative to JiraDriver, not to this class.
      id = new ResourceProperties(JiraDriver.class, "jira.properties").load().getProperty("buildid", id);
    } catch (final ResourceException e) {
      // the placeholder id is kept when the properties cannot be read
    }
    buildId = id;
  }

  public JiraAdapter() {
    super("Jira");
  }

  @Override
  public String getAdapterVersion() {
    return "1";
  }

  @Override
  public TypeSystem<?> getTypeSystem() {
    return PhoenixTypes.instance;
  }

  @Override
  public DataSource createConnection(final ConnectionSource source, final PropertyMap props, final PropertyMap options,
      final LocalMetadata local_meta) throws QueryException {
    // Each call builds a new connection bound to this adapter.
    return new JiraRestConnection(this, source, props, options, local_meta);
  }

  @Override
  public BaseAdapter createSchema(final LocalMetadata local_meta, final PropertyMap props)
      throws QueryException {
    return new JiraSchema(local_meta, this, props);
  }

}
