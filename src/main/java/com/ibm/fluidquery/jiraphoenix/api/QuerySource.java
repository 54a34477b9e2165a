/*
 * Wraps the Operation that serves as a query's table, returned unchanged by getTable.
 */
package com.ibm.fluidquery.jiraphoenix.api;

/**
 * The table a query reads.
 */
public class QuerySource {
  private final Operation table;

  public QuerySource(final Operation table) {
    this.table = table;
  }

  public Operation getTable() {
    return table;
  }
}
