/*
 * Subclasses map codes to their type representation T and map names back to codes.
 */
package com.ibm.fluidquery.jiraphoenix.api.type;

/**
 * The SQL types an adapter knows: a type by its java.sql.Types code, and the code of a type name.
 */
public abstract class TypeSystem<T> {
  public abstract T getType(int typeId);

  /** The java.sql.Types code of a type name such as "VarChar" or "varchar(40)". */
  public abstract int getTypeId(String name);
}
