/*
 * Holds one query's table source, select items and optional plan for a data source to read. It
 * keeps the select list it was given and reports no child queries.
 */
package com.ibm.fluidquery.jiraphoenix.api.query;

import com.ibm.fluidquery.jiraphoenix.api.QueryPlan;
import com.ibm.fluidquery.jiraphoenix.api.QuerySource;
import com.ibm.fluidquery.jiraphoenix.api.QueryTarget;

import java.util.List;

/**
 * A query as the engine hands it to a data source: its table, its select list and, for LIMIT and
 * OFFSET, its plan. The plain SQL this engine runs has no child queries.
 */
public class Query {
  private final QuerySource source;
  private final List<QueryTarget> select;
  private final QueryPlan plan;

  public Query(final QuerySource source, final List<QueryTarget> select, final QueryPlan plan) {
    this.source = source;
    this.select = select;
    this.plan = plan;
  }

  public QuerySource getSource() {
    return source;
  }

  public int getSelectCount() {
    // Positions 0 to getSelectCount() - 1 are valid for getSelectItem.
    return select.size();
  }

  public QueryTarget getSelectItem(final int i) {
    return select.get(i);
  }

  /** The plan, or null when the query takes every row. */
  public QueryPlan getPlan() {
    return plan;
  }

  public int getChildCount() {
    return 0;
  }

  public Query getChild(final int i) {
    // Always throws, because getChildCount is 0 and so no index is valid.
    throw new IndexOutOfBoundsException("no child query " + i);
  }
}
