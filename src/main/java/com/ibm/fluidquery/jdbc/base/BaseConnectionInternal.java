/*
 * Exposes the bulk-load object that each connection of this driver carries.
 */
package com.ibm.fluidquery.jdbc.base;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;

/**
 * What a connection of this driver offers beyond java.sql.Connection.
 */
public interface BaseConnectionInternal {
  DDBulkLoad getBulkLoad();
}
