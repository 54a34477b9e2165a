/*
 * Extends PagingOptions with six response paths that guide paging. Settings are built from XML
 * attributes, or from a "#paging" object that is first turned into the same Attributes. They are
 * written back to both forms by walking NAMES and values() side by side, and null values are left
 * out. getPagingMode switches to TOKEN when only a filter path is given.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.core.PagingMode;
import com.ibm.fluidquery.jiraphoenix.api.core.PagingOptions;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.core.XmlSupport;

import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The paging of a REST schema or operation, and the paths of the response members that steer it:
 * the page size the service used (pageSizeField, startPath), the offset it started at
 * (offsetField, skipPath), whether there are rows (enablePath) and the next page's token
 * (filterPath). The values are kept by their getter names, in "#paging" and as XML attributes.
 */
public class RestSettings extends PagingOptions implements JsonContributor {
  /**
   * Order matters: it must match values() position by position, and read accepts only these names.
   */
  private static final String[] NAMES = { "startIndex", "offsetParameter", "limitParameter", "nextLinkProperty",
      "pageSizeField", "offsetField", "enablePath", "filterPath", "startPath", "skipPath" };

  private final String pageSizeField;
  private final String offsetField;
  private final String enablePath;
  private final String filterPath;
  private final String startPath;
  private final String skipPath;

  public RestSettings(final PagingOptions.Builder paging) {
    super(paging);
    // Settings built from a builder have no response paths.
    pageSizeField = offsetField = enablePath = filterPath = startPath = skipPath = null;
  }

  public RestSettings(final XmlSupport.Attributes a) {
    super(builder(a));
    pageSizeField = a.get("pageSizeField");
    offsetField = a.get("offsetField");
    enablePath = a.get("enablePath");
    filterPath = a.get("filterPath");
    startPath = a.get("startPath");
    skipPath = a.get("skipPath");
  }

  private static PagingOptions.Builder builder(final XmlSupport.Attributes a) {
    final PagingOptions.Builder b = new PagingOptions.Builder();
    // A missing startIndex means 0; a value that is not a number makes parseInt throw.
    b.startIndex = a.containsKey("startIndex") ? Integer.parseInt(a.get("startIndex")) : 0;
    b.offsetParameter = a.get("offsetParameter");
    b.limitParameter = a.get("limitParameter");
    b.nextLinkProperty = a.get("nextLinkProperty");
    return b;
  }

  /** The settings of a "#paging" object. */
  static RestSettings fromJson(final JsonNode paging) {
    // Every member is stored as text, so {"startIndex": 2} is read as "2"; unknown members are
    // stored but never read.
    final XmlSupport.Attributes a = new XmlSupport.Attributes();
    for (final Iterator<Map.Entry<String, JsonNode>> it = paging.fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> e = it.next();
      a.put(e.getKey(), e.getValue().asText());
    }
    return new RestSettings(a);
  }

  public static XmlSupport.Attributes read(final XMLStreamReader r) {
    return XmlSupport.Attributes.read(r, NAMES);
  }

  private String[] values() {
    // A start index of 0 is written as null and so left out; reading it back gives 0 again.
    return new String[] { getStartIndex() == 0 ? null : Integer.toString(getStartIndex()), getOffsetParameter(),
        getLimitParameter(), getNextLinkProperty(), pageSizeField, offsetField, enablePath, filterPath, startPath,
        skipPath };
  }

  public void write(final XMLStreamWriter w) throws XMLStreamException {
    final String[] values = values();
    for (int i = 0; i < NAMES.length; i++) {
      if (values[i] != null) {
        w.writeAttribute(NAMES[i], values[i]);
      }
    }
  }

  @Override
  public void writeTo(final ObjectNode node, final Scanner scan) {
    final ObjectNode paging = Utils.MAPPER.createObjectNode();
    final String[] values = values();
    for (int i = 0; i < NAMES.length; i++) {
      if (values[i] != null) {
        paging.put(NAMES[i], values[i]);
      }
    }
    // "#paging" is set even when every value is null, giving an empty object.
    node.set("#paging", paging);
  }

  /** TOKEN when the next page is found by a token, not an offset. */
  @Override
  public PagingMode getPagingMode() {
    // A filter path without an offset parameter means token paging; otherwise the base class
    // decides.
    if (getOffsetParameter() == null && filterPath != null) {
      return PagingMode.TOKEN;
    }
    return super.getPagingMode();
  }

  public String getPageSizeField() {
    return pageSizeField;
  }

  public String getOffsetField() {
    return offsetField;
  }

  public String getEnablePath() {
    return enablePath;
  }

  public String getFilterPath() {
    return filterPath;
  }

  public String getStartPath() {
    return startPath;
  }

  public String getSkipPath() {
    return skipPath;
  }
}
