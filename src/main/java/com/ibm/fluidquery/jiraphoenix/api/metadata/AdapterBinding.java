/*
 * Immutable holder that passes a connection's adapter, name mapper and request handler factory
 * together. PageLoader reaches its handlers through the data source's binding.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.RequestHandlerFactory;

/**
 * What a connection is bound to: its loaded schema, the name mapper bound to it and the factory of
 * its request handlers.
 */
public class AdapterBinding {
  private final BaseAdapter adapter;
  private final NameMapper nameMapper;
  /**
   * Every handler lookup through this binding goes to this factory's cache, so sources bound to it
   * share that cache's synchronization.
   */
  private final RequestHandlerFactory handlerFactory;

  public AdapterBinding(final BaseAdapter adapter, final NameMapper nameMapper,
      final RequestHandlerFactory handlerFactory) {
    this.adapter = adapter;
    this.nameMapper = nameMapper;
    this.handlerFactory = handlerFactory;
  }

  public BaseAdapter getAdapter() {
    return adapter;
  }

  public NameMapper getNameMapper() {
    return nameMapper;
  }

  public RequestHandlerFactory getHandlerFactory() {
    return handlerFactory;
  }
}
