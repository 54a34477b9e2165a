/*
 * Represents a top-level atomic column of a RestOperation, built from a model entry such as
 * "varchar(40),#key". writeTo rebuilds that same text from the type name, size, scale and key
 * sequence, so a model can be read and written again without change.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.NameEscaper;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.Operation;
import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;

/**
 * An atomic column of a REST operation: the value of the row's member of the same name.
 */
public class RestColumn extends ColumnMetadata implements JsonContributor {

  /**
   * @param alias the column's SQL name when it is not its member's name; may be null
   */
  public RestColumn(final Operation operation, final String name, final String typeName, final int size,
      final int scale, final String alias) {
    super(operation, name, typeName, size, scale);
    // A null alias leaves the member's name as the column's SQL name.
    setColumnAlias(alias);
  }

  /** Writes "name": "type[(size[,scale])][,#key]". */
  @Override
  public void writeTo(final ObjectNode node, final Scanner scan) {
    final StringBuilder type = new StringBuilder(getTypeName().toLowerCase());
    // The size is written only for sized types. VarChar with size 40 gives "varchar(40)", Decimal
    // with size 10 and scale 2 gives "decimal(10,2)", and Integer with size 10 gives "integer".
    if (getSize() > 0 && PhoenixTypes.isSized(PhoenixTypes.instance.getTypeId(getTypeName()))) {
      type.append('(').append(getSize());
      if (getScale() > 0) {
        type.append(',').append(getScale());
      }
      type.append(')');
    }
    // A key sequence of 0 or more, which RestOperation sets when it reads ",#key", writes the flag
    // back.
    if (getKeySequence() >= 0) {
      type.append(",#key");
    }
    node.put(NameEscaper.escape(getName()), type.toString());
  }
}
