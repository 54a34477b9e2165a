/*
 * Fetches one page of a URL through the connection's data source and turns the JSON answer into a
 * list of row objects, which the inherited infer turns into a model. Because the request goes
 * through send, the connection's credentials, timeout and "#http" rules all apply to it, and a
 * failed response throws before any row is read.
 */
package com.ibm.fluidquery.jdbc.pxrest.scanner;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestDataSource;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * A Scanner that reads its sample rows from the connection's service: one page of a path.
 */
public class QueryScanner extends Scanner {
  private final RestDataSource dataSource;

  public QueryScanner(final RestDataSource dataSource) {
    super(dataSource.getOptions());
    this.dataSource = dataSource;
  }

  /**
   * The rows of one page of url: the array at resultsPath (keys separated by '.' or '/'), or
   * the first array of the answer, or the answer itself as one row.
   */
  public List<JsonNode> sample(final String url, final String resultsPath) {
    final HttpGet request = new HttpGet(url);
    request.setHeader(Utils.ACCEPT_HEADER);
    // The request is sent as a SELECT with null actions, so the schema's own "#http" rules decide;
    // the answer is always parsed as JSON.
    JsonNode results = dataSource.send(request, OperationType.SELECT, null, ResponseFormat.STREAM_JSON, "sample")
        .getDocument();
    if (resultsPath != null) {
      // If the path finds nothing, at() returns a missing node, which is neither an array nor an
      // object, so the method returns no rows.
      results = results.at('/' + Utils.toPath(resultsPath, '/'));
    } else if (!results.isArray()) {
      final JsonNode array = firstArray(results);
      results = array != null ? array : results;
    }
    final List<JsonNode> rows = new ArrayList<JsonNode>();
    // A scalar or a missing node gives an empty list, and an object gives a single row.
    if (results.isArray()) {
      results.forEach(rows::add);
    } else if (results.isObject()) {
      rows.add(results);
    }
    return rows;
  }

  /**
   * Searches only the direct children, in order; for an object these are its member values.
   * Returns null when no child is an array.
   */
  private static JsonNode firstArray(final JsonNode node) {
    for (final JsonNode child : node) {
      if (child.isArray()) {
        return child;
      }
    }
    return null;
  }
}
