/*
 * Forward-only cursor over a query's rows: call next before each getRowData, and close the reader
 * when done, for example through try-with-resources.
 */
package com.ibm.fluidquery.jiraphoenix.api.io;

import com.ibm.fluidquery.jiraphoenix.api.QueryException;
import com.ibm.fluidquery.jiraphoenix.api.data.RowData;

/**
 * The rows a query returns, one at a time.
 */
public interface ResultReader extends AutoCloseable {
  /** Moves to the next row; false when there is none. */
  boolean next() throws QueryException;

  /** The values of the current row. */
  RowData getRowData();

  /**
   * Redeclared without a checked exception, so closing needs no catch.
   */
  @Override
  void close();
}
