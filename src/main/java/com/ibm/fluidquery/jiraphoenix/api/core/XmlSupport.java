/*
 * StAX helpers for reading the schema map; Attributes collects chosen attributes of the current
 * element into an insertion-ordered map.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import java.util.LinkedHashMap;

import javax.xml.stream.XMLStreamReader;

/**
 * Helpers for the schema map's XML.
 */
public final class XmlSupport {
  private XmlSupport() {
  }

  /**
   * The attributes of an element, by local name.
   */
  public static class Attributes extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /** The attributes of the reader's current element whose names are among names. */
    public static Attributes read(final XMLStreamReader r, final String... names) {
      final Attributes result = new Attributes();
      for (final String name : names) {
        // A null namespace URI matches the local name in any namespace. Names are read in the
        // order given, and absent ones are left out rather than stored as null. The reader must be
        // on a start tag.
        final String value = r.getAttributeValue(null, name);
        if (value != null) {
          result.put(name, value);
        }
      }
      return result;
    }
  }
}
