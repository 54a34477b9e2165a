package com.ibm.fluidquery.jdbc.extensions;

import com.ibm.fluidquery.jdbc.base.BaseConnectionInternal;
import com.ibm.fluidquery.jdbc.jirabase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This is a factory for a DDBulkLoad instance from a Connection.
 */
public final class DDBulkLoadFactory {
  static final String footprint = "$Revision: #1 $";

  /**
   * Gets the DDBulkLoad instance for a given Connection.
   * @param connection This must be a valid Connection.
   * @return a DDBulkLoad instance
   */
  public static final DDBulkLoad getInstance(final Connection connection) throws SQLException {
    // message ids: 6164 no connection, 6166 closed connection, 6165 foreign implementation
    int code = 0;
    // The checks run in this order and the first failure picks the message, so a null connection
    // never reaches isClosed() and a closed one is reported before its type is checked.
    if (connection == null) {
      code = 6164;
    } else if (connection.isClosed()) {
      code = 6166;
    } else if (!(connection instanceof BaseConnectionInternal)) {
      code = 6165;
    }
    // code stays 0 only when the connection is open and implements BaseConnectionInternal, which
    // makes the cast safe.
    if (code == 0) {
      final BaseConnectionInternal baseConnection = (BaseConnectionInternal)connection;
      return baseConnection.getBulkLoad();
    }
    final BaseMessages messages = new BaseMessages();
    // HY000 is the general-error SQLSTATE.
    throw new SQLException(messages.getMessage(code, null, false), "HY000");
  }
}
