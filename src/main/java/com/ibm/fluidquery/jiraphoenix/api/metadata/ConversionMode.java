/*
 * A null mode means unset; getConversion(true) then takes the parent's.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

/**
 * How a composite value reaches SQL: as its own columns, or as one JSON text (JSONIFY).
 */
public enum ConversionMode {
  JSONIFY
}
