/*
 * Represents one typed leaf inside a composite column and keeps its type text exactly as the model
 * gives it, size and flags included. The same text is saved as the XML "type" attribute and
 * written into the JSON model under the escaped field name. The SQL type name is not stored; it is
 * worked out each time through the shared PhoenixTypes registry.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.NameEscaper;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.metadata.MetadataElement;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A leaf of a composite column type: a named field of an object, or the element or key type of a
 * list or map, with its type as the model writes it ("varchar(40)").
 */
public class AtomicType extends MetadataElement implements JsonContributor, RestTypeInfo {
  /**
   * Set by the constructor or by readAttributes, and may carry flags after a comma, as in
   * "varchar(40),#key".
   */
  private String typeText;

  AtomicType(final String name, final String typeText, final int flags) {
    this.name = name;
    this.typeText = typeText;
    this.flags = flags;
  }

  @Override
  public boolean isAtomic() {
    return true;
  }

  /** The SQL name of the type, e.g. "VarChar". */
  @Override
  public String getTypeName() {
    return PhoenixTypes.instance.getTypeName(typeText);
  }

  /**
   * @param withFlags keep the flags after the type, as ",#key"
   * @return the type as the model writes it
   */
  public String getTypeName(final boolean withFlags) {
    // The pattern drops the first comma and everything after it, so "varchar(40),#key" becomes
    // "varchar(40)".
    return withFlags ? typeText : typeText.replaceAll(",.*", "");
  }

  @Override
  protected void writeAttributes(final XMLStreamWriter writer) throws XMLStreamException {
    writer.writeAttribute("type", typeText);
  }

  @Override
  protected void readAttributes(final XMLStreamReader reader) {
    // Replaces the text with the XML attribute; if the attribute is missing the text becomes null.
    typeText = reader.getAttributeValue(null, "type");
  }

  @Override
  public void writeTo(final ObjectNode node, final Scanner scan) {
    // Writes the text with its flags, so a "#key" mark is kept when the model is read back.
    node.put(NameEscaper.escape(getName()), getTypeName(true));
  }
}
