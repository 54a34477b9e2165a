/*
 * Jira schema adapter on the REST base. It reports the build id from JiraAdapter, major version 1,
 * the inherited version or "1" when that is unset, and the schema name JIRA. It returns a fresh
 * REST create strategy on each call.
 */
package com.ibm.fluidquery.jdbc.jira.adapter;

import com.ibm.fluidquery.jdbc.pxrest.adapter.RestAdapter;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestCreateStrategy;
import com.ibm.fluidquery.jiraphoenix.api.DataAdapter;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;

public class JiraSchema extends RestAdapter {
  public JiraSchema(final LocalMetadata local_meta,
      final DataAdapter adapter, final PropertyMap adapter_props) {
    super(local_meta, adapter, adapter_props);
  }

  @Override
  public String getBuildId() {
    return JiraAdapter.buildId;
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public String getVersion() {
    // This falls back to "1" only while the inherited version field is null.
    return version == null ? "1" : version;
  }

  @Override
  protected String getSchemaName() {
    return jiraName;
  }

  public static final String jiraName = "JIRA";

  @Override
  protected RestCreateStrategy createStrategy() {
    return new RestCreateStrategy(this);
  }
}
