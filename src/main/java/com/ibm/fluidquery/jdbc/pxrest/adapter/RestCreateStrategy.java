/*
 * Overrides sample to build a table's model from live data. It reuses the caller's scanner if it
 * is a QueryScanner, otherwise it creates one from the data source. The path becomes an unkeyed
 * template, its URL is built as RestContext builds query URLs, one page is fetched from the
 * template's results path, and a column model is inferred from its rows.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.QueryScanner;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.zephyr.PathTemplate;

/**
 * Reads the model, and samples a table given only as its path: one page of it is fetched and its
 * rows' members become the table's columns.
 */
public class RestCreateStrategy extends CreateStrategy {

  public RestCreateStrategy(final RestAdapter adapter) {
    super(adapter);
  }

  @Override
  protected ObjectNode sample(final DataSource ds, final Scanner scanner, final String path) {
    // Sampling needs a RestDataSource; any other data source fails this cast.
    final RestDataSource rest = (RestDataSource) ds;
    final QueryScanner query = scanner instanceof QueryScanner ? (QueryScanner) scanner : rest.createScanner();
    final PathTemplate template = new PathTemplate(null, path, false);
    // The inferred model is what CreateStrategy.load turns into the operation's columns.
    return query.infer(query.sample(RestContext.url(template, rest, adapter), template.getResultsPath()));
  }
}
