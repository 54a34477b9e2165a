/*
 * Groups Operations under a schema name with a default flag, and lets callers find them by name or
 * position and give them table aliases. Operations are kept in insertion order in a list;
 * createOperation is left to subclasses.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema-level group of operations; its name is the SQL schema of their tables.
 */
public abstract class Table {
  private final BaseAdapter adapter;
  private String name;
  private boolean isDefault;
  private final List<Operation> operations = new ArrayList<Operation>();

  public Table(final BaseAdapter adapter) {
    this.adapter = adapter;
  }

  public abstract Operation createOperation();

  public BaseAdapter getAdapter() {
    return adapter;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setDefault(final boolean isDefault) {
    this.isDefault = isDefault;
  }

  public Operation findOperation(final String name) {
    // Linear, case-sensitive search; the first match wins when names repeat, and null means none.
    // Every stored operation must have a non-null name, or this throws.
    for (final Operation op : operations) {
      if (op.getName().equals(name)) {
        return op;
      }
    }
    return null;
  }

  public void addOperation(final Operation op) {
    // Duplicates are not checked, so a later operation with a repeated name is shadowed in
    // findOperation by the earlier one.
    operations.add(op);
  }

  public int getOperationCount() {
    return operations.size();
  }

  public Operation getOperation(final int i) {
    // Throws IndexOutOfBoundsException outside 0 to getOperationCount() - 1.
    return operations.get(i);
  }

  /** Gives the operation a second name, the one its SQL table is known by. */
  public void addAlias(final Operation op, final String alias) {
    op.setTableAlias(alias);
  }
}
