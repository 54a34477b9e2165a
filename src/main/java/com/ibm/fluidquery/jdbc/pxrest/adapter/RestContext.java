/*
 * Carries the paging state of one query against a RestOperation. The constructor takes the query's
 * source table, which must be a RestOperation, and keeps its query template. For each page,
 * createRequest builds the request from the operation's settings, the page's offset and limit, and
 * the token set earlier through setFilter. url is shared with RestCreateStrategy, so sampling and
 * querying build their URLs the same way.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.NativeResponse;
import com.ibm.fluidquery.jiraphoenix.api.QueryPlan;
import com.ibm.fluidquery.jiraphoenix.api.core.PagingMode;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;
import com.ibm.fluidquery.jiraphoenix.api.zephyr.PathTemplate;

/**
 * The state of one query against a REST operation: where its pages are asked for, how large they
 * are, and the next page's token, which PathScanner finds in each response.
 */
public class RestContext {
  private final Query query;
  private final RestDataSource dataSource;
  private final RestOperation operation;
  private final PathTemplate template;
  /**
   * Null until a response hands over a token through setFilter.
   */
  private String nextToken;

  public RestContext(final Query query, final RestDataSource dataSource) {
    this.query = query;
    this.dataSource = dataSource;
    // The cast fails if the query's table is not a RestOperation.
    this.operation = (RestOperation) query.getSource().getTable();
    // Null when the operation has no unkeyed template; getPath and createRequest then return null.
    this.template = operation.getQueryTemplate();
  }

  public RestOperation getOperation() {
    return operation;
  }

  /** The path of the results in a response, or null for the first array or object. */
  public String getPath() {
    return template == null ? null : template.getResultsPath();
  }

  /**
   * The query selects one row by its key. The plain SQL of the engine has no WHERE, so no query
   * does.
   */
  public boolean isIdentity() {
    return false;
  }

  /** Moves an identity query on to its next page; there is none. */
  public boolean nextPage() {
    return false;
  }

  public String getNextToken() {
    return nextToken;
  }

  /** Keeps the next page's token, as the response gave it (null: none). */
  public void setFilter(final String token) {
    nextToken = token;
  }

  /** The rows asked for a page: wsfetchsize. */
  public int getPageSize() {
    // If the connection property is not set, the page size is 1000.
    return dataSource.getProperties().getInt("wsfetchsize", 1000);
  }

  /** The offset of the first page: the settings' start index, and the query's skip when paging by offset. */
  public int getStartOffset() {
    final RestSettings settings = operation.getSettings();
    final QueryPlan plan = query.getPlan();
    final boolean byOffset = settings.getPagingMode() == PagingMode.OFFSET && plan != null;
    // With start index 1 and a skip of 20, offset paging starts at 21; in any other mode it starts
    // at 1.
    return settings.getStartIndex() + (byOffset ? plan.getSkipCount() : 0);
  }

  /**
   * The request of a page, or null when the operation sends none. A token that is a URL is the
   * next page's request; another goes as the parameter named by the last key of the filter path.
   */
  public RestRequestBuilder createRequest(final NativeResponse response) {
    if (template == null) {
      return null;
    }
    final RestSettings settings = operation.getSettings();
    // After the first page, a token that is an absolute URL is used as the whole request, with no
    // parameters added.
    if (response.getPageIndex() > 0 && nextToken != null && nextToken.matches("(?i)https?://.*")) {
      return new RestRequestBuilder(nextToken);
    }
    final RestRequestBuilder request = new RestRequestBuilder(url(template, dataSource, operation.getAdapter()));
    if (settings.getPagingMode() == PagingMode.OFFSET) {
      // The offset comes from the response object, which tracks the current page.
      request.addParameter(settings.getOffsetParameter(), Integer.toString(response.getOffset()));
    }
    // The limit is sent in every mode except NONE, so token paging sends it as well.
    if (settings.getLimitParameter() != null && settings.getPagingMode() != PagingMode.NONE) {
      request.addParameter(settings.getLimitParameter(), Integer.toString(response.getLimit()));
    }
    if (response.getPageIndex() > 0 && nextToken != null) {
      // The parameter name is the last segment of the filter path: "paging/cursors/after" sends
      // "after=<token>".
      final String key = Utils.toPath(settings.getFilterPath(), '/');
      request.addParameter(key.substring(key.lastIndexOf('/') + 1), nextToken);
    }
    return request;
  }

  /** The template's path under the base URL: the template's, the connection's server, else the schema's. */
  static String url(final PathTemplate t, final RestDataSource dataSource, final BaseAdapter schema) {
    // An absolute template path ignores every base URL.
    if (t.getPath().matches("(?i)https?://.*")) {
      return t.getPath();
    }
    String base = t.getBaseUrl();
    if (base == null) {
      base = dataSource.getSource().getBaseUrl();
    }
    if (base == null) {
      base = schema.getBaseUrl();
    }
    return Utils.trim(Utils.nullToEmpty(base), '/') + '/' + Utils.trim(t.getPath(), '/');
  }
}
