/*
 * Holds a composite column's kind and its ordered part elements, and makes each part point back to
 * it as parent so that lookups such as an inherited conversion can climb the tree. Every composite
 * reports the JSON type name and scale 0, whatever its kind.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

import com.ibm.fluidquery.jiraphoenix.api.Operation;
import com.ibm.fluidquery.jiraphoenix.api.QueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * A column whose type is made of parts: a list, a map (child 0 the key, child 1 the value) or an
 * object (UDT) of named fields. Its SQL value is its JSON text.
 */
public abstract class CompositeType extends ColumnMetadata {
  /** The SQL type name of a composite value. */
  public static final String JSON_TYPE = "JSON";

  protected final TypeKind kind;
  private final List<MetadataElement> children = new ArrayList<MetadataElement>();

  protected CompositeType(final Operation table, final TypeKind kind, final int size) throws QueryException {
    // No name is passed here, and the scale is always 0.
    super(table, null, JSON_TYPE, size, 0);
    this.kind = kind;
  }

  protected CompositeType(final CompositeType base) {
    super(base.getOperation(), base.getName(), JSON_TYPE, base.getSize(), 0);
    this.kind = base.kind;
    this.flags = base.flags;
    setQualifier(base.getQualifier());
    setConversion(base.getConversion(false));
    // The same child objects are added, not copies, so addChild repoints each child's parent from
    // base to this new type.
    for (final MetadataElement child : base.children) {
      addChild(child);
    }
  }

  public TypeKind getKind() {
    return kind;
  }

  public void addChild(final MetadataElement child) {
    child.setParent(this);
    children.add(child);
  }

  public MetadataElement getChild(final int i) {
    return children.get(i);
  }

  public int getChildCount() {
    return children.size();
  }

  public List<MetadataElement> getChildren() {
    // This is the live list: adding to it directly skips setParent, so new parts go through
    // addChild.
    return children;
  }

  @Override
  public boolean isComposite() {
    return true;
  }

  @Override
  public boolean isCollection() {
    return true;
  }
}
