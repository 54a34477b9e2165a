/*
 * Pairs a JSON member's key with its Jackson node; RowData.find matches columns against the key,
 * and a null key marks a bare value.
 */
package com.ibm.fluidquery.jiraphoenix.api.data;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON member of a row: its key (null for a bare value) and its value.
 */
public class Value {
  private final String key;
  private final JsonNode value;

  public Value(final String key, final JsonNode value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public JsonNode getValue() {
    return value;
  }
}
