/*
 * Decides, from the createmap and schemamap properties, whether a connection's schema is read back
 * from an XML file or loaded from the service and then saved there. writeElement and readElement
 * are a matched pair: a column becomes one element with its metadata as attributes, and a
 * composite's parts become nested elements in list order, so the tree reads back as it was
 * written.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.Operation;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.sql.lib.FileStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The schema map: where a connection's schema is kept (the schemamap folder) and, by createmap,
 * whether it is read back from there or written there. NotExist reads "<name>.xml" when it
 * exists and otherwise loads and writes it; ForceNew always loads and writes; No and Session
 * (the default) write nothing.
 */
public class LocalMetadata {
  private final PropertyMap settings;
  private final FileStore fileStore;

  public LocalMetadata(final PropertyMap settings) {
    this.settings = settings;
    final String mode = settings.getSchemaMode();
    final String folder = settings.get("schemamap");
    // The folder defaults to the working directory when schemamap is unset. The store is writable
    // only for NotExist or ForceNew, compared ignoring case, so any other mode never writes.
    fileStore = new FileStore(new File(folder == null ? "." : folder),
        "NotExist".equalsIgnoreCase(mode) || "ForceNew".equalsIgnoreCase(mode));
  }

  public PropertyMap getSettings() {
    return settings;
  }

  public FileStore getFileStore() {
    return fileStore;
  }

  /**
   * Gives the schema its tables for the connection: read back from "<name>.xml" with NotExist
   * when it exists, else loaded from the service and, when the store is writable, written there.
   */
  public void load(final BaseAdapter schema, final DataSource ds) {
    // Each data source has its own file, its name plus .xml, inside the store's folder.
    final String file = ds.getName() + ".xml";
    try {
      // Only NotExist reads back; ForceNew reaches the load below even when the file exists, and
      // so rewrites it.
      if ("NotExist".equalsIgnoreCase(settings.getSchemaMode()) && fileStore.exists(file)) {
        try (InputStream in = fileStore.open(file)) {
          final XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(in);
          // Moves past the prolog so that readSchema is called positioned at the root element's
          // start.
          r.nextTag();
          schema.readSchema(r);
        }
        return;
      }
      schema.loadAndSave(ds);
      // The freshly loaded schema is saved, replacing any earlier file because create is called
      // without append.
      if (fileStore.isWritable()) {
        try (OutputStream out = fileStore.create(file, false)) {
          final XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
          w.writeStartDocument("UTF-8", "1.0");
          schema.writeSchema(w);
          w.writeEndDocument();
          // The writer is closed while its stream is still open, so its output is complete before
          // try-with-resources closes the file.
          w.close();
        }
      }
    } catch (IOException | XMLStreamException e) {
      // IO and XML failures are rethrown unchecked through ErrorFactory.wrap, since load declares
      // no checked exceptions.
      throw ErrorFactory.wrap(e);
    }
  }

  /** Writes a column, or a part of a composite one, as an element of the schema map. */
  public static void writeElement(final XMLStreamWriter w, final MetadataElement e) throws XMLStreamException {
    // isAtomic is tested first, so an element that is both atomic and composite is written as
    // atomic; an element that is neither is written as a column.
    w.writeStartElement(e.isAtomic() ? "atomic" : e.isComposite() ? "collection" : "column");
    w.writeAttribute("name", e.getName());
    // Optional attributes are written only when set, and readElement's defaults restore them when
    // they are absent.
    if (e.getFlags() != 0) {
      w.writeAttribute("flags", Integer.toString(e.getFlags()));
    }
    if (e.getQualifier() != null) {
      w.writeAttribute("qualifier", e.getQualifier());
    }
    if (e.getConversion(false) != null) {
      w.writeAttribute("conversion", e.getConversion(false).toString());
    }
    if (e instanceof ColumnMetadata) {
      final ColumnMetadata c = (ColumnMetadata) e;
      w.writeAttribute("type", c.getTypeName());
      w.writeAttribute("size", Integer.toString(c.getSize()));
      w.writeAttribute("scale", Integer.toString(c.getScale()));
      w.writeAttribute("nullable", Boolean.toString(c.isNullable()));
      w.writeAttribute("key", Integer.toString(c.getKeySequence()));
      if (c.getColumnAlias() != null) {
        w.writeAttribute("alias", c.getColumnAlias());
      }
      if (c.getDefaultValue() != null) {
        w.writeAttribute("default", c.getDefaultValue());
      }
    }
    if (e instanceof CompositeType) {
      w.writeAttribute("kind", ((CompositeType) e).getKind().toString());
    }
    // Subclass attributes come after the common ones and before the nested parts, since StAX needs
    // all attributes written before any child element.
    e.writeAttributes(w);
    if (e instanceof CompositeType) {
      for (final MetadataElement child : ((CompositeType) e).getChildren()) {
        writeElement(w, child);
      }
    }
    w.writeEndElement();
  }

  /** Reads the element the reader is at, as writeElement wrote it; the reader ends at its end. */
  public static MetadataElement readElement(final XMLStreamReader r, final Operation op) throws XMLStreamException {
    final String kind = r.getAttributeValue(null, "kind");
    final MetadataElement e = op.createElement(r.getLocalName(), kind == null ? null : TypeKind.valueOf(kind));
    e.setName(r.getAttributeValue(null, "name"));
    // Absent integer attributes read as 0 (flags, size, scale), and an absent nullable reads as
    // false; a present but non-numeric value throws NumberFormatException.
    e.setFlags(MetadataElement.readIntAttribute(r, null, "flags", 0));
    e.setQualifier(r.getAttributeValue(null, "qualifier"));
    final String conversion = r.getAttributeValue(null, "conversion");
    e.setConversion(conversion == null ? null : ConversionMode.valueOf(conversion));
    if (e instanceof ColumnMetadata) {
      final ColumnMetadata c = (ColumnMetadata) e;
      c.setTypeName(r.getAttributeValue(null, "type"));
      c.setSize(MetadataElement.readIntAttribute(r, null, "size", 0));
      c.setScale(MetadataElement.readIntAttribute(r, null, "scale", 0));
      c.setNullable(Boolean.parseBoolean(r.getAttributeValue(null, "nullable")));
      c.setKeySequence(MetadataElement.readIntAttribute(r, null, "key", -1));
      // The key sequence is -1 when absent, so only a key attribute of 0 or more makes a primary
      // key.
      c.setPrimaryKey(c.getKeySequence() >= 0);
      c.setColumnAlias(r.getAttributeValue(null, "alias"));
      c.setDefaultValue(r.getAttributeValue(null, "default"));
    }
    e.readAttributes(r);
    // nextTag skips whitespace and returns START_ELEMENT for each nested part and END_ELEMENT at
    // this element's end. Nested parts appear only under composite elements, which the cast relies
    // on.
    while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
      ((CompositeType) e).addChild(readElement(r, op));
    }
    return e;
  }
}
