/*
 * Holds a connection's resolved property values under lower-cased keys, so lookups ignore case,
 * and records which keys were given rather than defaulted.
 */
package com.ibm.fluidquery.jiraphoenix.api.props;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A connection's property values by case-insensitive key: the values given for the connection and
 * the registered defaults of the others.
 */
public class PropertyMap {
  private final Map<String, String> values = new LinkedHashMap<String, String>();
  private final Set<String> given = new HashSet<String>();

  /**
   * @param isGiven the value was given for the connection, not taken from a default
   */
  public void put(final String key, final String value, final boolean isGiven) {
    values.put(key.toLowerCase(), value);
    if (isGiven) {
      // A key once given stays in the given set even if a default is put for it later.
      given.add(key.toLowerCase());
    }
  }

  public String get(final String key) {
    return values.get(key.toLowerCase());
  }

  public int getInt(final String key, final int defaultValue) {
    final String value = get(key);
    // An absent key gives defaultValue; a value that is not an integer throws
    // NumberFormatException.
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  public boolean getBoolean(final String key) {
    // An absent key reads as false.
    return Boolean.parseBoolean(get(key));
  }

  /** The value was given for the connection. */
  public boolean isSet(final String key) {
    return given.contains(key.toLowerCase());
  }

  /** The schema map's mode, the createmap property. */
  public String getSchemaMode() {
    return get("createmap");
  }
}
