/*
 * Holds a connection's schema in memory: tables of operations, each operation with its columns,
 * plus a base URL and status-code rules. A subclass fills it from the service in initialize; open
 * instead binds it to a connection and hands it to the schema map, and writeSchema and readSchema
 * form a matching XML round trip. The httpActions map is read directly by DataSource.send, which
 * looks rules up with the same type-and-code key that addHttpAction builds. loadTables turns the
 * operations into the SQL table entries that metadata and queries search.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.core.HttpAction;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.core.Tracer;
import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.NameMapper;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.schematool.SchemaEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A connection's schema: its tables (SQL schemas) of operations (SQL tables), the service's base
 * URL and its "#http" rules.
 */
public abstract class BaseAdapter {
  protected final Tracer tracer = new Tracer(getClass().getName());
  /**
   * Null until setBaseUrl or readXml sets it; while it is null, writeXml writes no hostname
   * attribute.
   */
  protected String hostname;
  /** "#http" rules by operation type ordinal * 1000 + HTTP code. */
  protected Map<Integer, List<HttpAction>> httpActions;
  /**
   * The connection last passed to open; it is null before open is called.
   */
  protected DataSource connection;
  private final LocalMetadata localMetadata;
  private final DataAdapter dataAdapter;
  private final PropertyMap props;
  /**
   * Kept in the order the tables were added or read, and writeSchema and loadTables both follow
   * this order.
   */
  private final List<Table> tables = new ArrayList<Table>();

  /**
   * local_meta is the schema map that open loads through; props are this schema's own properties,
   * which hasProperty reads.
   */
  public BaseAdapter(final LocalMetadata local_meta, final DataAdapter adapter, final PropertyMap props) {
    this.localMetadata = local_meta;
    this.dataAdapter = adapter;
    this.props = props;
  }

  public abstract String getBuildId();

  public abstract int getMajorVersion();

  public abstract String getVersion();

  public abstract String getDescription();

  /**
   * Makes an empty table of the subclass's kind for readSchema to fill.
   */
  protected abstract Table createTable();

  /** Loads the schema from the connection's service. */
  protected abstract void initialize(DataSource ds);

  protected abstract void load(DataSource ds, boolean debug);

  /** Keeps the loaded schema where the connection's settings say; this one keeps nothing. */
  public void save(final DataSource ds) {
  }

  public DataAdapter getDataAdapter() {
    return dataAdapter;
  }

  public PropertyMap getProperties() {
    return props;
  }

  /**
   * Binds the schema to its connection and loads it, as the schema map's mode says.
   */
  public void open(final DataSource ds) {
    connection = ds;
    // The connection's package-private schema field is set here, so send can find this schema's
    // "#http" rules.
    ds.schema = this;
    localMetadata.load(this, ds);
  }

  /** Loads the schema from the service and keeps it as the connection's settings say. */
  public void loadAndSave(final DataSource ds) {
    // The order matters: save keeps what initialize has just loaded. In this class save does
    // nothing unless a subclass overrides it.
    initialize(ds);
    save(ds);
  }

  /**
   * Runs right after the schema start tag and before any child element, because an XMLStreamWriter
   * accepts attributes only at that point.
   */
  protected void writeXml(final XMLStreamWriter xmlw) throws XMLStreamException {
    if (hostname != null) {
      xmlw.writeAttribute("hostname", hostname);
    }
  }

  public void readXml(final XMLStreamReader r) throws XMLStreamException {
    hostname = r.getAttributeValue(null, "hostname");
  }

  /**
   * Writes the schema as an element of the schema map: its attributes, "#http" rules, tables,
   * operations and columns.
   */
  public void writeSchema(final XMLStreamWriter w) throws XMLStreamException {
    w.writeStartElement("schema");
    writeXml(w);
    if (httpActions != null) {
      for (final Map.Entry<Integer, List<HttpAction>> e : httpActions.entrySet()) {
        for (final HttpAction a : e.getValue()) {
          w.writeEmptyElement("http");
          // The key is split back into its parts: key 2404 gives type ordinal 2 and code 404.
          w.writeAttribute("operation", OperationType.values()[e.getKey() / 1000].toString());
          w.writeAttribute("code", Integer.toString(e.getKey() % 1000));
          w.writeAttribute("action", a.getAction().toString());
          if (a.getMatch() != null) {
            w.writeAttribute("match", a.getMatch());
          }
          if (a.getMessage() != null) {
            w.writeAttribute("message", a.getMessage());
          }
        }
      }
    }
    for (final Table t : tables) {
      w.writeStartElement("table");
      w.writeAttribute("name", t.getName());
      w.writeAttribute("default", Boolean.toString(t.isDefault()));
      for (int i = 0; i < t.getOperationCount(); i++) {
        final Operation op = t.getOperation(i);
        w.writeStartElement("operation");
        w.writeAttribute("name", op.getName());
        if (op.getTableAlias() != null) {
          w.writeAttribute("alias", op.getTableAlias());
        }
        // Attributes specific to the operation are written after name and alias and before the
        // first column element, the same order in which readSchema reads them.
        op.writeXml(w);
        for (final ColumnMetadata col : op.getColumns()) {
          LocalMetadata.writeElement(w, col);
        }
        w.writeEndElement();
      }
      w.writeEndElement();
    }
    w.writeEndElement();
  }

  /** Reads the schema element the reader is at, as writeSchema wrote it. */
  public void readSchema(final XMLStreamReader r) throws XMLStreamException {
    readXml(r);
    // Both the tables and the rules are cleared first, so reading replaces the schema instead of
    // merging into it.
    tables.clear();
    httpActions = null;
    // nextTag skips whitespace, and the loop ends at the schema's end tag. Children are told apart
    // only by name: an "http" element is a rule and any other element is a table.
    while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
      if (r.getLocalName().equals("http")) {
        // valueOf throws on an unknown operation or action name, and parseInt throws on a code
        // that is not a number.
        addHttpAction(OperationType.valueOf(r.getAttributeValue(null, "operation")),
            Integer.parseInt(r.getAttributeValue(null, "code")),
            new HttpAction(HttpAction.Action.valueOf(r.getAttributeValue(null, "action")),
                r.getAttributeValue(null, "match"), r.getAttributeValue(null, "message")));
        // Moves past the empty rule element's end tag before reading the next child.
        r.nextTag();
        continue;
      }
      final Table t = createTable();
      t.setName(r.getAttributeValue(null, "name"));
      t.setDefault(Boolean.parseBoolean(r.getAttributeValue(null, "default")));
      // Every child of a table is read as an operation, and every child of an operation is read as
      // a column.
      while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
        final Operation op = t.createOperation();
        op.setName(r.getAttributeValue(null, "name"));
        op.setTableAlias(r.getAttributeValue(null, "alias"));
        op.readXml(r);
        final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
          // The loop relies on readElement leaving the reader at the column's end tag.
          columns.add((ColumnMetadata) LocalMetadata.readElement(r, op));
        }
        op.setColumns(columns);
        t.addOperation(op);
      }
      tables.add(t);
    }
  }

  /** The SQL tables: every operation with columns, named by the connection's name mapper. */
  public void loadTables(final DataSource child, final ArrayList<SchemaEntry> entries) {
    // The schema name comes from the in-memory table and the SQL table name from the connection's
    // name mapper.
    final NameMapper mapper = child.getAdapterBinding().getNameMapper();
    for (final Table t : tables) {
      for (int i = 0; i < t.getOperationCount(); i++) {
        final Operation op = t.getOperation(i);
        // Only operations that have at least one attribute become SQL tables.
        if (op.getAttributeCount() > 0) {
          entries.add(new SchemaEntry(t.getName(), mapper.getTableName(op), op));
        }
      }
    }
  }

  public int getTableCount() {
    return tables.size();
  }

  public Table getTable(final int i) {
    return tables.get(i);
  }

  /**
   * The match is exact and case-sensitive; the first table with that name is returned, or null if
   * there is none.
   */
  public Table findTable(final String name) {
    for (final Table t : tables) {
      if (t.getName().equals(name)) {
        return t;
      }
    }
    return null;
  }

  public void addTable(final Table t) {
    tables.add(t);
  }

  /**
   * The caller's elements are copied into this schema's own list; the caller's list itself is not
   * kept.
   */
  public void setTables(final List<? extends Table> list) {
    tables.clear();
    tables.addAll(list);
  }

  /** The URL operation paths are relative to. */
  public void setBaseUrl(final String url) {
    hostname = url;
  }

  public String getBaseUrl() {
    return hostname;
  }

  /** Adds a "#http" rule for responses with this code to operations of this type. */
  public void addHttpAction(final OperationType type, final int code, final HttpAction action) {
    // The map is created on first use. A TreeMap keeps the rules ordered by operation type and
    // then by code when writeSchema walks them.
    if (httpActions == null) {
      httpActions = new TreeMap<Integer, List<HttpAction>>();
    }
    // The key is ordinal * 1000 + code, so ordinal 1 with code 404 gives 1404; codes must stay
    // below 1000 for the key to split back. Rules under one key keep the order in which they were
    // added, and send tries them in that order.
    httpActions.computeIfAbsent(type.ordinal() * 1000 + code, k -> new ArrayList<HttpAction>()).add(action);
  }

  /**
   * True only if this schema's own properties hold a non-null value for the key.
   */
  public boolean hasProperty(final String key) {
    return props.get(key) != null;
  }
}
