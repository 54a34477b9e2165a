package com.ibm.fluidquery.jiraphoenix.api.metadata;

/**
 * Kinds of composite column types.
 */
public enum TypeKind {
  LIST, MAP, UDT
}
