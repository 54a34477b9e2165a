/*
 * Holds one select-list entry as the ColumnMetadata it reads; the column, and through it its
 * Operation, is fixed at construction.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;

/**
 * An item of a query's select list: the column it reads.
 */
public class QueryTarget {
  private final ColumnMetadata column;

  public QueryTarget(final ColumnMetadata column) {
    this.column = column;
  }

  public ColumnMetadata getColumn() {
    return column;
  }
}
