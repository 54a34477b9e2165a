/*
 * Caches one RestRequestHandler per RestDataSource, creating it on the first request and closing
 * and disposing of it on release. Both methods are synchronized on the factory, so a handler is
 * created at most once per source.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jdbc.pxrest.adapter.RestDataSource;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestRequestHandler;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Makes the request handler of each data source once, and disposes of it on release.
 */
public abstract class RequestHandlerFactory {
  /**
   * IdentityHashMap, so two equal but distinct data source objects each get their own handler.
   */
  private final Map<RestDataSource, RestRequestHandler> handlers = new IdentityHashMap<RestDataSource, RestRequestHandler>();

  protected abstract RestRequestHandler create(RestDataSource ds);

  protected abstract void dispose(RestDataSource ds);

  public synchronized RequestHandler getHandler(final RestDataSource ds) {
    return handlers.computeIfAbsent(ds, this::create);
  }

  public synchronized void release(final RestDataSource ds) {
    final RestRequestHandler handler = handlers.remove(ds);
    // Releasing a source with no cached handler, or releasing it twice, does nothing; dispose runs
    // only after the handler is closed.
    if (handler != null) {
      handler.close(ds);
      dispose(ds);
    }
  }
}
