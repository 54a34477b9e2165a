/*
 * Carries an engine failure as an unchecked exception with an integer code, which callers read
 * back through getCode.
 */
package com.ibm.fluidquery.jiraphoenix.api;

/**
 * The engine's unchecked error: a message and the error code it was raised with.
 */
public class QueryException extends RuntimeException {
  private final int code;

  public QueryException(final int code, final String message, final Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
