/*
 * Keeps the connection it was created with and hands it back unchanged; the field is final, so it
 * never changes to another connection.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.sql.Connection;

/**
 * The bulk-load object of a connection of this driver.
 */
public class DDBulkLoad {
  private final Connection connection;

  public DDBulkLoad(final Connection connection) {
    this.connection = connection;
  }

  public Connection getConnection() {
    return connection;
  }
}
