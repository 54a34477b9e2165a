/*
 * Abstract per-data-source handler: initialize opens it, handle processes one page's
 * NativeResponse into a HandlerResult, and close ends its use. The data source given at
 * construction is only stored; each call takes its own data source argument.
 */
package com.ibm.fluidquery.jiraphoenix.api;

/**
 * Turns a page's NativeResponse into its content, sending what the page needs.
 */
public abstract class RequestHandler {
  private final DataSource dataSource;

  public RequestHandler(final DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  /** Readies the handler for the data source; it opens it. */
  public void initialize(final DataSource ds) {
    open(ds);
  }

  public abstract void open(DataSource dataSource);

  public abstract void close(DataSource dataSource);

  public abstract HandlerResult handle(DataSource dataSource, NativeResponse response);
}
