package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL table of the schema: a named operation of a Table and its columns.
 */
public class Operation {
  private final Table source;
  private String name;
  private String tableAlias;
  private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();

  public Operation(final Table source) {
    this.source = source;
  }

  public Table getSource() {
    return source;
  }

  public BaseAdapter getAdapter() {
    return source.getAdapter();
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getTableAlias() {
    return tableAlias;
  }

  public void setTableAlias(final String tableAlias) {
    this.tableAlias = tableAlias;
  }

  public int getAttributeCount() {
    return columns.size();
  }

  public ColumnMetadata getAttribute(final int i) {
    return columns.get(i);
  }

  public ColumnMetadata[] getColumns() {
    return columns.toArray(new ColumnMetadata[0]);
  }

  public void setColumns(final List<? extends ColumnMetadata> columns) {
    this.columns.clear();
    this.columns.addAll(columns);
  }
}
