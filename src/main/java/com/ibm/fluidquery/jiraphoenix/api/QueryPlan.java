/*
 * Abstract plan that holds the query's source and a raw take count. Subclasses work out the skip,
 * start index, take and page counts from them.
 */
package com.ibm.fluidquery.jiraphoenix.api;

/**
 * How a query's rows are taken from its source: how many to skip and how many to take. The target,
 * options, listener and page flag are part of the plan's form; nothing in this engine reads them.
 */
public abstract class QueryPlan {
  /**
   * Told of a plan's progress; the plain SQL this engine runs listens to none.
   */
  public interface PlanListener {
  }

  private final QuerySource source;
  /**
   * Stored as given, and getTakeCount is abstract, so a subclass decides whether it returns this
   * value unchanged or derives another.
   */
  protected final int takeCount;

  protected QueryPlan(final QuerySource source, final QueryTarget target, final QueryOptions options,
      final PlanListener listener, final boolean samePageAsSource, final int takeCount) {
    this.source = source;
    this.takeCount = takeCount;
  }

  public QuerySource getSource() {
    return source;
  }

  public abstract int getSkipCount();

  public abstract int getStartIndex();

  public abstract int getTakeCount();

  public abstract int getPageCount();
}
