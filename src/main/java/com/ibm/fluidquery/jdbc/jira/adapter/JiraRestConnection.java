/*
 * Jira data source built on the REST base. It reads query results row by row through RestRowReader
 * and takes its endpoint from the verified URL of the bundled Jira REST resource. It reports no
 * user name or password of its own.
 */
package com.ibm.fluidquery.jdbc.jira.adapter;

import com.ibm.fluidquery.jdbc.pxrest.adapter.RestContext;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestDataSource;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestRowReader;
import com.ibm.fluidquery.jiraphoenix.api.DataAdapter;
import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.io.ConnectionSource;
import com.ibm.fluidquery.jiraphoenix.api.io.ResultReader;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;

import java.net.URI;
import java.net.URISyntaxException;

public class JiraRestConnection extends RestDataSource {

  public JiraRestConnection(final DataAdapter adapter,
      final ConnectionSource source, final PropertyMap props, final PropertyMap options, final LocalMetadata local_meta) {
    super(adapter, source, props, options, local_meta);
  }

  @Override
  protected ResultReader openResult(final Query query, final RestContext context) {
    return new RestRowReader(query,
        this, context);
  }

  @Override
  public URI getUri() {
    try {
      // A new resource is created on each call. A URISyntaxException from toURI is rethrown as the
      // unchecked error that ErrorFactory.wrap returns, because getUri declares no checked
      // exceptions.
      final JiraRestResource restResource = new JiraRestResource();
      return restResource.getVerifiedUrl().toURI();
    } catch (final URISyntaxException e) {
      throw ErrorFactory.wrap(e);
    }
  }

  @Override
  public String getUserName() {
    return null;
  }

  @Override
  public String getPassword() {
    return null;
  }

}
