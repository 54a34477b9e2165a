/*
 * Holds a row's values in a growable list indexed by position, and finds a column's value by key.
 */
package com.ibm.fluidquery.jiraphoenix.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The values read for one row, in the order they were read.
 */
public class RowData {
  private final List<Value> values = new ArrayList<Value>();

  public void set(final int n, final Value v) {
    // Pads with nulls up to n, e.g. set(3, v) on an empty row leaves slots 0 to 2 null.
    while (values.size() <= n) {
      values.add(null);
    }
    values.set(n, v);
  }

  public void clear() {
    values.clear();
  }

  /**
   * The value a column takes: the one whose key is the column's name, or the row's only value when
   * it has no key.
   */
  public Value find(final String key) {
    for (final Value v : values) {
      // A keyless value matches any key only when the row has a single slot; key must be non-null,
      // and the first match by position wins.
      if (v != null && (key.equals(v.getKey()) || (v.getKey() == null && values.size() == 1))) {
        return v;
      }
    }
    return null;
  }
}
