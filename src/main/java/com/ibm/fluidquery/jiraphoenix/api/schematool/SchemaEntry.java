/*
 * Ties a schema name and a table name to the operation that serves the table. All three are final
 * fields, set once in the constructor and only read afterwards.
 */
package com.ibm.fluidquery.jiraphoenix.api.schematool;

import com.ibm.fluidquery.jiraphoenix.api.Operation;

/**
 * An SQL table of a loaded schema: its schema name, its table name and the operation behind it.
 */
public class SchemaEntry {
  private final String schemaName;
  private final String tableName;
  private final Operation operation;

  public SchemaEntry(final String schemaName, final String tableName, final Operation operation) {
    this.schemaName = schemaName;
    this.tableName = tableName;
    this.operation = operation;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getTableName() {
    return tableName;
  }

  public Operation getOperation() {
    return operation;
  }
}
