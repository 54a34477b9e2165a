/*
 * Describes one SQL table exposed by a Table: its name, its alias and its ordered columns. The
 * adapter comes from the source Table. The schema-map hooks writeXml and readXml do nothing in
 * this class, and setColumns replaces the whole column list.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.MetadataElement;
import com.ibm.fluidquery.jiraphoenix.api.metadata.TypeKind;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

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

  /** Writes the attributes the operation adds to its element in the schema map. */
  protected void writeXml(final XMLStreamWriter w) throws XMLStreamException {
  }

  /** Reads the attributes writeXml wrote. */
  protected void readXml(final XMLStreamReader r) throws XMLStreamException {
  }

  /**
   * A column, or a part of a composite one, to read from the schema map's element of that name
   * ("column", "collection" of the given kind, "atomic"); the operation's kind of each.
   */
  public MetadataElement createElement(final String element, final TypeKind kind) {
    // This always returns a new column bound to this operation, whatever element name and kind are
    // given.
    return new ColumnMetadata(this, null, null, 0, 0);
  }

  public int getAttributeCount() {
    return columns.size();
  }

  public ColumnMetadata getAttribute(final int i) {
    return columns.get(i);
  }

  public ColumnMetadata[] getColumns() {
    // A new array is returned on each call, so changing it leaves the operation's list alone.
    return columns.toArray(new ColumnMetadata[0]);
  }

  public void setColumns(final List<? extends ColumnMetadata> columns) {
    // The list is cleared first, so it then holds exactly the given columns, in their order.
    this.columns.clear();
    this.columns.addAll(columns);
  }
}
