/*
 * Base of every schema node: it holds the name, flag bits, qualifier and conversion that columns
 * and parts share, plus a parent link that only CompositeType.addChild sets and getConversion
 * follows upward. Subclasses add their own XML attributes through the two hooks.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A named part of the schema: a column, or a part of a composite column type.
 */
public abstract class MetadataElement {
  protected String name;
  /**
   * A bit set tested with MetadataUtil, e.g. ANONYMOUS.
   */
  protected int flags;
  private String qualifier;
  private ConversionMode conversion;
  private MetadataElement parent;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(final int flags) {
    this.flags = flags;
  }

  public String getQualifier() {
    return qualifier;
  }

  public void setQualifier(final String qualifier) {
    this.qualifier = qualifier;
  }

  public MetadataElement getParent() {
    return parent;
  }

  void setParent(final MetadataElement parent) {
    this.parent = parent;
  }

  /**
   * @param inherited when this element sets none, take the nearest parent's
   */
  public ConversionMode getConversion(final boolean inherited) {
    // Climbs until some level sets a mode: a part with none, under a column set to JSONIFY,
    // returns JSONIFY. With false, or at the root, it returns this element's own value, which may
    // be null.
    if (conversion == null && inherited && parent != null) {
      return parent.getConversion(true);
    }
    return conversion;
  }

  public void setConversion(final ConversionMode conversion) {
    this.conversion = conversion;
  }

  public boolean isAtomic() {
    return false;
  }

  public boolean isComposite() {
    return false;
  }

  /** Reads the attributes a subclass adds to the element's XML. */
  protected void readAttributes(final XMLStreamReader reader) throws XMLStreamException {
  }

  /** Writes the attributes a subclass adds to the element's XML. */
  protected void writeAttributes(final XMLStreamWriter writer) throws XMLStreamException {
  }

  protected static int readIntAttribute(final XMLStreamReader reader, final String namespace, final String name,
      final int defaultValue) {
    final String value = reader.getAttributeValue(namespace, name);
    // An attribute that is present but not an integer makes parseInt throw NumberFormatException;
    // only an absent one yields the default.
    return value == null ? defaultValue : Integer.parseInt(value);
  }
}
