/*
 * Represents one adapter at driver level. It is named at construction and supplies the adapter
 * version, the type system, and factories for each connection's data source, schema, name mapper
 * and request-handler factory. createConnection and createSchema may fail with a QueryException.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.io.ConnectionSource;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.NameMapper;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.type.TypeSystem;

/**
 * The driver-level adapter: makes each connection's data source and schema.
 */
public abstract class DataAdapter {
  private final String name;

  public DataAdapter(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract String getAdapterVersion();

  public abstract TypeSystem<?> getTypeSystem();

  public abstract DataSource createConnection(ConnectionSource source, PropertyMap props, PropertyMap options,
      LocalMetadata local_meta) throws QueryException;

  public abstract BaseAdapter createSchema(LocalMetadata local_meta, PropertyMap props) throws QueryException;

  /**
   * Returns a plain NameMapper; a subclass overrides this to map names its own way.
   */
  public NameMapper createNameMapper() {
    return new NameMapper();
  }

  public abstract RequestHandlerFactory createHandlerFactory();
}
