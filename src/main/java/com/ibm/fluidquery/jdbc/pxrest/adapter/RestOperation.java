/*
 * Represents one SQL table of a REST schema, built either from a JSON model by the four-argument
 * constructor or from XML by readXml. It is written back in both forms by writeXml and writeTo.
 * Model keys are split by KEY into name, qualifier, list size or map key type. Object values
 * become anonymous UDT CollectionTypes through readObject and readElement, which call each other.
 * Fields nested this way become AtomicTypes, while top-level leaves become RestColumns. Paging
 * settings come from the operation itself, then the adapter, then NO_PAGING, and getQueryTemplate
 * picks the unkeyed template that RestContext sends.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.NameEscaper;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.Operation;
import com.ibm.fluidquery.jiraphoenix.api.Table;
import com.ibm.fluidquery.jiraphoenix.api.core.PagingOptions;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.core.XmlSupport;
import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.MetadataElement;
import com.ibm.fluidquery.jiraphoenix.api.metadata.MetadataUtil;
import com.ibm.fluidquery.jiraphoenix.api.metadata.TypeKind;
import com.ibm.fluidquery.jiraphoenix.api.zephyr.PathTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An SQL table of a REST schema: where its rows are asked for (its path templates), its own paging
 * settings and request headers, and its columns as the model writes them.
 */
public class RestOperation extends Operation implements JsonContributor {
  /** A column key: name, then an optional qualifier, list size or map key type. */
  private static final Pattern KEY = Pattern.compile(
      "((?:\\\\.|[^\\\\\\[{<])*)(?:<((?:\\\\.|[^\\\\>])*)>)?(?:\\[(\\d*)\\]|\\{([^}]*)\\})?");
  /** A type's size and scale: "(size)" or "(size,scale)". */
  private static final Pattern SIZE = Pattern.compile("\\((\\d+)(?:,(\\d+))?\\)");
  /**
   * Settings from an empty builder, shared by every operation that has no settings of its own and
   * none from the schema.
   */
  private static final RestSettings NO_PAGING = new RestSettings(new PagingOptions.Builder());

  /**
   * Null when the operation sends no request; readXml can hold a keyed template and an unkeyed
   * one.
   */
  private PathTemplate[] templates;
  private RestSettings settings;
  /**
   * Null unless the model or the XML gives headers.
   */
  private NameValuePair[] headers;

  public RestOperation(final Table table) {
    super(table);
  }

  /**
   * An operation read from its model: its columns, "#headers" and "#paging".
   *
   * @param path "path [resultsPath]", or null for an operation that sends no request
   */
  public RestOperation(final Table table, final String name, final ObjectNode model, final String path) {
    super(table);
    setName(name);
    if (path != null) {
      // The one template built from a model is unkeyed; "path results" keeps the results path
      // after the space.
      templates = new PathTemplate[] { new PathTemplate(null, path, false) };
    }
    final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    for (final Iterator<Map.Entry<String, JsonNode>> it = model.fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> e = it.next();
      if (e.getKey().equals("#headers")) {
        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        // Header values are turned into text, so {"X-N": 5} sends "5".
        e.getValue().fields().forEachRemaining(h -> list.add(new BasicNameValuePair(h.getKey(), h.getValue().asText())));
        headers = list.toArray(new NameValuePair[0]);
      } else if (e.getKey().equals("#paging")) {
        settings = RestSettings.fromJson(e.getValue());
      } else if (!e.getKey().startsWith("#")) {
        columns.add((ColumnMetadata) readElement(e.getKey(), e.getValue(), true));
      }
    }
    setColumns(columns);
  }

  /**
   * A column, or a part of a composite one, from its model key and value: "name": "type[,#key]",
   * "name": {fields}, "name[]" or "name[3]" for a list, "name{keytype}" for a map.
   */
  private MetadataElement readElement(final String key, final JsonNode value, final boolean column) {
    // "orders<x>[5]" gives name "orders", qualifier "x" and list size "5". "attrs{varchar(20)}"
    // gives map key type "varchar(20)", and a backslash escapes the next character.
    final Matcher m = KEY.matcher(key);
    // A key that does not match as a whole, such as "a[x]", leaves the matcher with no match, and
    // the group calls below then throw IllegalStateException.
    m.matches();
    // An empty name becomes "~", the name given to anonymous elements.
    final String name = m.group(1).isEmpty() ? "~" : NameEscaper.unescape(m.group(1));
    final String qualifier = m.group(2) == null ? null : NameEscaper.unescape(m.group(2));
    final MetadataElement element;
    if (m.group(3) != null || m.group(4) != null || value.isObject()) {
      final CollectionType type;
      if (m.group(3) != null) {
        // "[]" gives size 0 and "[3]" gives size 3.
        type = new CollectionType(this, TypeKind.LIST, m.group(3).isEmpty() ? 0 : Integer.parseInt(m.group(3)));
        // The list's single child is the element type: a UDT for an object value, otherwise an
        // anonymous atomic type.
        type.addChild(value.isObject() ? readObject(value) : new AtomicType("~", value.asText(), MetadataUtil.ANONYMOUS));
      } else if (m.group(4) != null) {
        type = new CollectionType(this, TypeKind.MAP, 0);
        // A map always has two children in this order: the key type from the braces, then the
        // value type.
        type.addChild(new AtomicType("~", NameEscaper.unescape(m.group(4)), MetadataUtil.ANONYMOUS));
        type.addChild(value.isObject() ? readObject(value) : new AtomicType("~", value.asText(), MetadataUtil.ANONYMOUS));
      } else {
        type = readObject(value);
      }
      type.setName(name);
      // Named collections get flags 0; collections without a name are marked anonymous.
      type.setFlags(name.equals("~") ? MetadataUtil.ANONYMOUS : 0);
      element = type;
    } else if (column) {
      final String text = value.asText();
      final Matcher size = SIZE.matcher(text);
      final boolean sized = size.find();
      // "decimal(10,2),#key" gives type Decimal, size 10 and scale 2; text without parentheses
      // gives size and scale 0.
      final RestColumn col = new RestColumn(this, name, PhoenixTypes.instance.getTypeName(text),
          sized ? Integer.parseInt(size.group(1)) : 0, sized && size.group(2) != null ? Integer.parseInt(size.group(2)) : 0,
          null);
      if (text.contains(",#key")) {
        // Sequence 0 is what RestColumn.writeTo checks to write ",#key" back.
        col.setKeySequence(0);
        col.setPrimaryKey(true);
      }
      element = col;
    } else {
      // A nested leaf keeps its whole text, flags included, as an AtomicType.
      element = new AtomicType(name, value.asText(), 0);
    }
    // A qualifier applies to every kind of element: column, collection or atomic type.
    element.setQualifier(qualifier);
    return element;
  }

  /**
   * Reads each field with column false, so members of an object never become RestColumns.
   */
  private CollectionType readObject(final JsonNode fields) {
    final CollectionType udt = new CollectionType(this, TypeKind.UDT, 0);
    udt.setName("~");
    udt.setFlags(MetadataUtil.ANONYMOUS);
    for (final Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> e = it.next();
      udt.addChild(readElement(e.getKey(), e.getValue(), false));
    }
    return udt;
  }

  @Override
  public MetadataElement createElement(final String element, final TypeKind kind) {
    switch (element) {
    case "collection":
      return new CollectionType(this, kind, 0);
    case "atomic":
      return new AtomicType(null, null, 0);
    // Any element name other than "collection" or "atomic" gives an empty RestColumn.
    default:
      return new RestColumn(this, null, null, 0, 0, null);
    }
  }

  /** Writes the templates ("path", "keyPath"), the headers (a "name: value" line each) and the settings. */
  @Override
  protected void writeXml(final XMLStreamWriter w) throws XMLStreamException {
    if (templates != null) {
      for (final PathTemplate t : templates) {
        // A keyed template goes to "keyPath" and an unkeyed one to "path".
        w.writeAttribute(t.isKeyed() ? "keyPath" : "path", t.toString());
      }
    }
    if (headers != null) {
      final StringBuilder lines = new StringBuilder();
      for (final NameValuePair h : headers) {
        // Each header is written as a "name: value" line; readXml splits these lines again.
        lines.append(h.getName()).append(": ").append(h.getValue()).append('\n');
      }
      w.writeAttribute("headers", lines.toString());
    }
    if (settings != null) {
      settings.write(w);
    }
  }

  @Override
  protected void readXml(final XMLStreamReader r) {
    final List<PathTemplate> list = new ArrayList<PathTemplate>();
    // The keyed template is added first, but getQueryTemplate skips it either way.
    if (r.getAttributeValue(null, "keyPath") != null) {
      list.add(new PathTemplate(null, r.getAttributeValue(null, "keyPath"), true));
    }
    if (r.getAttributeValue(null, "path") != null) {
      list.add(new PathTemplate(null, r.getAttributeValue(null, "path"), false));
    }
    templates = list.isEmpty() ? null : list.toArray(new PathTemplate[0]);
    final String lines = r.getAttributeValue(null, "headers");
    if (lines != null) {
      final List<NameValuePair> h = new ArrayList<NameValuePair>();
      for (final String line : lines.split("\n")) {
        // The name ends at the first ":", and the value starts two characters later, after ": ":
        // "Accept: application/json" gives "Accept" and "application/json".
        h.add(new BasicNameValuePair(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 2)));
      }
      headers = h.toArray(new NameValuePair[0]);
    }
    final XmlSupport.Attributes a = RestSettings.read(r);
    // With no paging attributes, settings stay null so that getSettings falls back to the schema's
    // settings.
    settings = a.isEmpty() ? null : new RestSettings(a);
  }

  /** The operation's own settings, else the schema's, else no paging. */
  public RestSettings getSettings() {
    if (settings != null) {
      return settings;
    }
    final RestSettings config = ((RestAdapter) getAdapter()).getRestConfig();
    // The cast assumes the operation belongs to a RestAdapter.
    return config != null ? config : NO_PAGING;
  }

  public void setSettings(final RestSettings settings) {
    this.settings = settings;
  }

  public NameValuePair[] getHeaders() {
    return headers;
  }

  public PathTemplate[] getTemplates() {
    return templates;
  }

  public void setTemplates(final PathTemplate[] templates) {
    this.templates = templates;
  }

  /** The template rows are read with: the first that selects no single row by its key. */
  public PathTemplate getQueryTemplate() {
    // Returns null when there are no templates or all of them are keyed.
    if (templates != null) {
      for (final PathTemplate t : templates) {
        if (!t.isKeyed()) {
          return t;
        }
      }
    }
    return null;
  }

  /**
   * Rows of a REST operation come in an array or as one object, never as top-level objects one
   * after another.
   */
  public boolean isTopLevel() {
    // Always false here.
    return false;
  }

  /** Writes the operation as the model does: "#path", "#headers", "#paging" and the columns. */
  @Override
  public void writeTo(final ObjectNode root, final Scanner scan) {
    final ObjectNode node = Utils.MAPPER.createObjectNode();
    // Only the query template is written as "#path"; a keyed template does not appear in the JSON
    // form.
    final PathTemplate template = getQueryTemplate();
    if (template != null) {
      node.put("#path", template.toString());
    }
    if (headers != null) {
      final ObjectNode h = node.putObject("#headers");
      for (final NameValuePair header : headers) {
        h.put(header.getName(), header.getValue());
      }
    }
    // Only the operation's own settings are written, not the ones it falls back to.
    if (settings != null) {
      settings.writeTo(node, scan);
    }
    for (final ColumnMetadata col : getColumns()) {
      ((JsonContributor) col).writeTo(node, scan);
    }
    // Replaces any member of root that already has this operation's name.
    root.set(getName(), node);
  }
}
