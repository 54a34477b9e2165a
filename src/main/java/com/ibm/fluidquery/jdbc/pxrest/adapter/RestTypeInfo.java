/*
 * Lets a REST adapter type be identified by its SQL type name.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

/**
 * A type of the REST adapter, known by its SQL name.
 */
public interface RestTypeInfo {
  String getTypeName();
}
