/*
 * Tracks the row window for paged reads and has the data source's cached request handler process
 * one NativeResponse per load call. The offset starts at the context's start offset and the limit
 * at its page size. load records where the page started and advances the offset. adjustLimit,
 * setSkip and setWindow let a reader correct the window between loads.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import com.ibm.fluidquery.jdbc.pxrest.adapter.RestContext;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestDataSource;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.JsonRowReader;
import com.ibm.fluidquery.jiraphoenix.api.NativeResponse;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;

/**
 * Loads a reader's pages through the data source's request handler. It keeps the window of rows
 * the next page asks for: its offset, which moves on by the limit with each page, and its limit.
 */
public class PageLoader {
  private final DataSource dataSource;
  private final RestContext context;
  private int offset;
  private int limit;
  /**
   * Offset of the page just loaded, reported by getRange.
   */
  private int current;

  public PageLoader(final DataSource dataSource, final JsonRowReader reader, final Query query,
      final RestContext context) {
    this.dataSource = dataSource;
    this.context = context;
    this.offset = context.getStartOffset();
    this.limit = context.getPageSize();
  }

  /**
   * @param cursor the index of the page to load
   */
  public Page load(final int cursor) {
    final NativeResponse response = new NativeResponse(context, cursor, offset, limit);
    // The data source must be a RestDataSource, or the cast throws ClassCastException; the factory
    // creates the handler on first use.
    dataSource.getAdapterBinding().getHandlerFactory().getHandler((RestDataSource) dataSource)
        .handle(dataSource, response);
    // e.g. offset 0 and limit 50: the page asks for rows 0 to 49, current becomes 0, and the next
    // load starts at 50.
    current = offset;
    offset += limit;
    return new Page(response);
  }

  /** Changes the limit of the page just loaded, and so where the next one starts. */
  public void adjustLimit(final int delta) {
    limit += delta;
    // Both move by delta so the next page still starts right after this one, e.g. limit 50 less 10
    // moves the next offset from 50 to 40.
    offset += delta;
  }

  /** The page just loaded started at skip rows. */
  public void setSkip(final int skip) {
    current = skip;
    offset = skip + limit;
  }

  public void setWindow(final int start, final int count) {
    offset = start;
    // The limit only shrinks, e.g. limit 50 with count 20 becomes 20, while a count of 80 leaves
    // it at 50.
    limit = Math.min(limit, count);
  }

  /** The offset and the limit of the page just loaded. */
  public int[] getRange() {
    return new int[] { current, limit };
  }
}
