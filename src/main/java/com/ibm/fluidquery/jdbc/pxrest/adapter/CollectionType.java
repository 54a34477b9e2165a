/*
 * Describes a composite metadata type of kind LIST, MAP or UDT that carries four integer counters
 * and renders itself as one JSON schema entry. The counters survive the copy constructor and can
 * be set directly. They are also read from and written to XML attributes, and a counter at its
 * default is left out, so defaults round-trip by omission. writeTo first builds a key from the
 * name, the qualifier and a suffix for the kind. It then writes either a type name, the literal
 * "JSON", or a nested object that the children fill through their own writeTo calls.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jdbc.pxrest.scanner.NameEscaper;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.metadata.CompositeType;
import com.ibm.fluidquery.jiraphoenix.api.metadata.ConversionMode;
import com.ibm.fluidquery.jiraphoenix.api.metadata.MetadataElement;
import com.ibm.fluidquery.jiraphoenix.api.QueryException;
import com.ibm.fluidquery.jiraphoenix.api.Operation;
import com.ibm.fluidquery.jiraphoenix.api.metadata.MetadataUtil;
import com.ibm.fluidquery.jiraphoenix.api.metadata.TypeKind;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class CollectionType extends CompositeType implements JsonContributor, RestTypeInfo {
    /**
     * lower starts at Integer.MAX_VALUE and upper at 0, an empty range; these defaults mark the
     * bounds as unset.
     */
    private int lower = Integer.MAX_VALUE;
    private int upper = 0;
    private int arrays = 0;
    private int objects = 0;

    CollectionType(Operation table, TypeKind kind, int size) throws QueryException {
        super(table, kind, size);

        switch (kind) {
            case LIST:
                // A list with a fixed size has lower and upper both set to it. A size of 0 or
                // less leaves them unset.
                if (size > 0) {
                    this.lower = size;
                    this.upper = size;
                }
                // LIST sets arrays to 5 and UDT sets objects to 5; any other kind, such as MAP,
                // keeps both at 0.
                this.arrays = 5;
                break;
            case UDT:
                this.objects = 5;
                break;
        }
    }

    protected CollectionType(CompositeType base) {
        super(base);
        // The base must be a CollectionType, otherwise the cast throws ClassCastException.
        this.lower = ((CollectionType) base).lower;
        this.upper = ((CollectionType) base).upper;
        this.arrays = ((CollectionType) base).arrays;
        this.objects = ((CollectionType) base).objects;
    }

    @Override
    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        // Missing attributes fall back to the same defaults as the field initializers, so a type
        // written by writeAttributes reads back with equal values.
        this.lower = readIntAttribute(reader, null, "lower", Integer.MAX_VALUE);
        this.upper = readIntAttribute(reader, null, "upper", 0);
        this.arrays = readIntAttribute(reader, null, "arrays", 0);
        this.objects = readIntAttribute(reader, null, "objects", 0);
    }

    public void setBounds(int lower, int upper, int arrays) {
        this.lower = lower;
        this.upper = upper;
        this.arrays = arrays;
    }

    public void setObjects(int objects) {
        this.objects = objects;
    }

    public int getLower() {
        return lower;
    }

    public int getUpper() {
        return upper;
    }

    public int getArrays() {
        return arrays;
    }

    public int getObjects() {
        return objects;
    }

    @Override
    protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {

        // Each attribute is written only when it differs from the fallback readAttributes uses for
        // it.
        if (lower != Integer.MAX_VALUE) {
            writer.writeAttribute("lower", Integer.toString(lower));
        }

        if (upper != 0) {
            writer.writeAttribute("upper", Integer.toString(upper));
        }

        if (arrays != 0) {
            writer.writeAttribute("arrays", Integer.toString(arrays));
        }

        if (objects != 0) {
            writer.writeAttribute("objects", Integer.toString(objects));
        }

    }

    @Override
    public void writeTo(ObjectNode targetObject,
            Scanner document) {

        StringBuilder builder = new StringBuilder();
        // Anonymous types and the name "~" add no name, so the key can start with the qualifier or
        // suffix, or be empty.
        if (!MetadataUtil.isAnonymous(this.flags) && !getName().equals("~")) {
            builder.append(NameEscaper.escape(getName()));
        }
        if (getQualifier() != null) {
            builder.append('<').append(NameEscaper.escape(getQualifier())).append('>');
        }
        boolean mapKey = false;
        switch (this.kind) {
            case LIST:
                // A LIST gets "[n]", or "[]" when its size is 0 or less; for example, size 3 on
                // name tags gives "tags[3]". A JSONIFY list gets no suffix.
                if (this.getConversion(false) != ConversionMode.JSONIFY) {
                    builder.append('[');
                    int s = getSize();
                    if (s > 0)
                        builder.append(s);
                    builder.append(']');
                }
                break;

            case MAP:
                // A MAP key appends "{type<qualifier>}" taken from child 0, which must be an
                // AtomicType. mapKey makes the final branch skip that child.
                mapKey = true;
                builder.append('{');
                AtomicType col = (AtomicType) this.getChild(0);
                builder.append(col.getTypeName(false));
                if (!Utils.isEmpty(col.getQualifier())) {
                    builder.append('<').append(
                            NameEscaper.escape(col.getQualifier())).append('>');
                }
                builder.append('}');
                break;
        }
        // Branches are tested in order. A list with a single atomic child maps the key to that
        // child's type name, e.g. "ids[]": "int".
        if (this.kind == TypeKind.LIST && this.getChildCount() == 1 && this.getChild(0).isAtomic()) {

            AtomicType atom = (AtomicType) this.getChild(0);
            targetObject.put(builder.toString(), atom.getTypeName(false));
        } else if (this.kind == TypeKind.LIST && this.getChildCount() == 1
                && ((CollectionType) this.getChild(0)).kind == TypeKind.UDT) {

            // A single-child list whose child is a UDT writes that UDT's fields straight into the
            // list's object, with no level for the UDT itself.
            ObjectNode newObject = Utils.MAPPER.createObjectNode();
            targetObject.set(builder.toString(), newObject);

            CollectionType col = (CollectionType) this.getChild(0);
            for (int x = 0; x < col.getChildCount(); x++)
                ((JsonContributor) col.getChild(x)).writeTo(newObject, document);
        } else if (this.kind == TypeKind.MAP && this.getChild(1).isComposite()
                && ((CollectionType) this.getChild(1)).getKind() == TypeKind.UDT) {

            // A MAP whose value child, index 1, is a UDT likewise writes that UDT's fields
            // directly under the map key.
            ObjectNode newObject = Utils.MAPPER.createObjectNode();
            targetObject.set(builder.toString(), newObject);

            CollectionType col = (CollectionType) this.getChild(1);

            for (MetadataElement attr : col.getChildren()) {
                ((JsonContributor) attr).writeTo(newObject, document);
            }
        } else if (this.getConversion(false) == ConversionMode.JSONIFY) {

            // Any remaining JSONIFY type writes the string "JSON" in place of its children.
            targetObject.put(builder.toString(), "JSON");
        } else {

            ObjectNode newObject = Utils.MAPPER.createObjectNode();
            targetObject.set(builder.toString(), newObject);
            // Otherwise every child is written into a nested object. For a MAP this starts at
            // index 1, because the key type already appears in the key string.
            int start = 0;

            if (mapKey)
                start = 1;

            for (int x = start; x < getChildCount(); x++)
                ((JsonContributor) getChild(x)).writeTo(newObject, document);
        }
    }
}
