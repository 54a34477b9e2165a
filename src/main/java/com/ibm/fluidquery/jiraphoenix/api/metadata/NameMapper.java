/*
 * Turns tables and columns into SQL names. The public getters are final and delegate to the
 * protected map methods, so subclasses change naming by overriding those.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.Operation;

/**
 * Gives the SQL names of a schema's tables and columns. This one keeps the names as they are,
 * taking an alias in place of the name when one is set and preferAlias is on.
 */
public class NameMapper {
  /**
   * With this on, a column named ID with alias Key is called Key; with no alias, or with this off,
   * it is called ID.
   */
  protected boolean preferAlias = true;
  protected BaseAdapter schema;

  /** Takes what the mapper needs from the connection. */
  public void configure(final DataSource ds) {
  }

  public NameMapper bind(final BaseAdapter schema) {
    this.schema = schema;
    // Returns this, so binding can be chained after construction.
    return this;
  }

  public final String getTableName(final Operation t) {
    return mapTableName(t);
  }

  public final String getColumnName(final ColumnMetadata col) {
    return mapColumnName(col);
  }

  protected String mapTableName(final Operation t) {
    return preferAlias && t.getTableAlias() != null ? t.getTableAlias() : t.getName();
  }

  protected String mapColumnName(final ColumnMetadata col) {
    return preferAlias && col.getColumnAlias() != null ? col.getColumnAlias() : col.getName();
  }
}
