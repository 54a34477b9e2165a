/*
 * Describes one column of an Operation for SQL metadata: its type name, size, scale, key and null
 * rules, and an optional alias. All attributes except the owning operation can change after
 * construction. The column name is kept in the name field inherited from MetadataElement.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

import com.ibm.fluidquery.jiraphoenix.api.Operation;

/**
 * A column of an SQL table (an Operation): its SQL type and its key and null rules.
 */
public class ColumnMetadata extends MetadataElement {
  /**
   * The owning table, fixed at construction.
   */
  private final Operation operation;
  private String typeName;
  /**
   * Size and scale are kept as given, with no range check.
   */
  private int size;
  private int scale;
  /**
   * A column starts nullable, outside the primary key (key sequence -1), not unique and with no
   * default until set.
   */
  private boolean nullable = true;
  private int keySequence = -1;
  /**
   * Set separately from keySequence; neither setter changes the other.
   */
  private boolean primaryKey;
  private boolean unique;
  private String defaultValue;
  /**
   * Optional second name of the column; null until set.
   */
  private String columnAlias;

  public ColumnMetadata(final Operation operation, final String name, final String typeName, final int size,
      final int scale) {
    this.operation = operation;
    this.name = name;
    this.typeName = typeName;
    this.size = size;
    this.scale = scale;
  }

  public Operation getOperation() {
    return operation;
  }

  /** The SQL type name, e.g. "VarChar". */
  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(final String typeName) {
    this.typeName = typeName;
  }

  /** The type whose values a row of this column holds. */
  public String getType() {
    // Returns the same string as getTypeName, so setTypeName changes both.
    return typeName;
  }

  public int getSize() {
    return size;
  }

  public void setSize(final int size) {
    this.size = size;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(final int scale) {
    this.scale = scale;
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(final boolean nullable) {
    this.nullable = nullable;
  }

  /** The column's place in the primary key, from 0; -1 when it is not part of it. */
  public int getKeySequence() {
    return keySequence;
  }

  public void setKeySequence(final int keySequence) {
    this.keySequence = keySequence;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(final boolean primaryKey) {
    this.primaryKey = primaryKey;
  }

  public boolean isUnique() {
    return unique;
  }

  public void setUnique(final boolean unique) {
    this.unique = unique;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(final String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getColumnAlias() {
    return columnAlias;
  }

  public void setColumnAlias(final String columnAlias) {
    this.columnAlias = columnAlias;
  }

  /**
   * Every column here is atomic: isCollection is false and getKind is null.
   */
  public boolean isCollection() {
    return false;
  }

  /** The kind of a composite column; null for an atomic one. */
  public TypeKind getKind() {
    return null;
  }
}
