/*
 * Keeps a response's status, format and raw body bytes, and exposes the body as a fresh stream or
 * as a Jackson tree. Bodies that are not XML are parsed directly as JSON. XML goes through a StAX
 * pull parser: getDocument reads the root and its direct children, readElement recurses into
 * deeper elements, and attributes and qualifiedName build the keys.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One HTTP response: its status, the format of its body and the body itself.
 */
public class HttpResult {
  private final int status;
  private final ResponseFormat format;
  private final byte[] body;

  public HttpResult(final int status, final ResponseFormat format, final byte[] body) {
    this.status = status;
    this.format = format;
    this.body = body;
  }

  public int getStatus() {
    return status;
  }

  public ResponseFormat getFormat() {
    return format;
  }

  public boolean isError() {
    // Any status of 400 or more counts, e.g. 404 or 500; 3xx and 2xx do not.
    return status >= 400;
  }

  public boolean isEmpty() {
    // True for a zero-length body; body must not be null.
    return body.length == 0;
  }

  public ContentStream getStream() {
    // Each call returns a new stream positioned at the start of the same array, so separate
    // readers never share a position.
    return new ContentStream(body);
  }

  /**
   * The body as a tree: JSON as it is; XML as an object holding the root element, whose value
   * is an object of its "@attribute" and child keys. Below the root an element with child
   * elements is an array of one-key parts in document order, and one without is an object of its
   * "@attribute" keys. Namespace prefixes stay in the keys ("edmx:Edmx"). Null when the body
   * cannot be read.
   */
  public JsonNode getDocument() {
    try {
      // Both STREAM_JSON and HTML bodies take this path and are parsed as JSON.
      if (format != ResponseFormat.XML) {
        return Utils.MAPPER.readTree(body);
      }
      final XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(new ByteArrayInputStream(body));
      while (r.next() != XMLStreamConstants.START_ELEMENT) {
        // skip the prolog
      }
      final ObjectNode doc = Utils.MAPPER.createObjectNode();
      // The root's attributes are read now, because the reader's attribute accessors apply only
      // while it sits on the start tag.
      final ObjectNode root = attributes(r);
      doc.set(qualifiedName(r.getPrefix(), r.getLocalName()), root);
      // nextTag skips whitespace and comments and stops at the root's end tag; non-whitespace text
      // between children makes it throw, which ends in null. Children go onto one object, so a
      // repeated child name keeps only the last.
      while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
        final String name = qualifiedName(r.getPrefix(), r.getLocalName());
        root.set(name, readElement(r));
      }
      return doc;
    } catch (IOException | XMLStreamException e) {
      return null;
    }
  }

  private static JsonNode readElement(final XMLStreamReader r) throws XMLStreamException {
    final ObjectNode attrs = attributes(r);
    ArrayNode parts = null;
    while (true) {
      // Text, comments and other events are passed over, so an element's text content never
      // appears in the result.
      final int event = r.next();
      if (event == XMLStreamConstants.END_ELEMENT) {
        return parts == null ? attrs : parts;
      }
      if (event == XMLStreamConstants.START_ELEMENT) {
        if (parts == null) {
          parts = Utils.MAPPER.createArrayNode();
          for (final java.util.Iterator<String> it = attrs.fieldNames(); it.hasNext();) {
            final String key = it.next();
            parts.add(partsOf(key, attrs.get(key)));
          }
        }
        final String name = qualifiedName(r.getPrefix(), r.getLocalName());
        parts.add(partsOf(name, readElement(r)));
      }
    }
  }

  private static ObjectNode partsOf(final String key, final JsonNode value) {
    // Wraps one key and value as a single-member object, the element type of the parts array.
    final ObjectNode part = Utils.MAPPER.createObjectNode();
    part.set(key, value);
    return part;
  }

  private static ObjectNode attributes(final XMLStreamReader r) {
    // Keys get an "@" and keep any prefix, e.g. xml:lang="en" becomes "@xml:lang": "en"; a
    // repeated qualified name keeps the last value.
    final ObjectNode attrs = Utils.MAPPER.createObjectNode();
    for (int i = 0; i < r.getAttributeCount(); i++) {
      attrs.put("@" + qualifiedName(r.getAttributePrefix(i), r.getAttributeLocalName(i)), r.getAttributeValue(i));
    }
    return attrs;
  }

  private static String qualifiedName(final String prefix, final String local) {
    // e.g. ("edmx", "Edmx") gives "edmx:Edmx"; a null or empty prefix gives the local name alone.
    return prefix == null || prefix.isEmpty() ? local : prefix + ':' + local;
  }
}
